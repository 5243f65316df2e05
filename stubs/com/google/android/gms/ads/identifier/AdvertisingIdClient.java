package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising ID client (the ad service is not here): the ID
 * is a random UUID, made once.
 */
public class AdvertisingIdClient {
	private static final Info info = new Info(UUID.randomUUID().toString());

	/**
	 * Ignores the context and never throws, unlike Play services.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return info;
	}

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
