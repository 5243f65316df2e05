/*
 * Unity player activity that hands its launching intent to Utils.inviteParse on every create and
 * start, so a first launch parses it twice.
 */
package com.dorlavia.unityplugin;

import android.os.Bundle;
import android.os.Handler;

import com.dorlavia.plugin.common.Utils;
import com.unity3d.player.UnityPlayerActivity;

public class DorlaViaUnityPlayerActivity extends UnityPlayerActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.onInvite();
	}

	@Override
	public void onStart() {
		super.onStart();
		this.onInvite();
	}

	private void onInvite() {
		Runnable invite = new Runnable() {
			@Override
			public void run() {
				Utils.inviteParse(getIntent());
			}
		};
		
		// The no-argument Handler binds to the calling thread's Looper, which here is the main
		// thread, so parsing runs only after the current lifecycle callback returns.
		Handler handler = new Handler();
		handler.post(invite);		
	}

}
