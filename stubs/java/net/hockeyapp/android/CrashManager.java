package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's client, which can't be had here. It keeps the app id
 * it was registered with and reports nothing.
 */
public class CrashManager {
	static String appId;

	public static void register(Context context, String appIdentifier) {
		appId = appIdentifier;
	}
}
