package com.unity3d.player;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for Unity's UnityPlayer (the engine is not here): prints each message the plugin sends
 * to Unity and keeps it in {@link #messages} as {object, method, text} for tests and the example.
 */
public class UnityPlayer {
	public static final LinkedBlockingQueue<String[]> messages = new LinkedBlockingQueue<>();

	/**
	 * Unlike Unity, no GameObject receives this; it is only printed and queued.
	 */
	public static void UnitySendMessage(String object, String method, String text) {
		System.out.println("Unity <- " + object + "." + method + ": " + text);
		messages.add(new String[] {object, method, text});
	}
}
