package net.hockeyapp.android;

import android.app.Activity;

/**
 * Stand-in for the update service's client, which can't be had here. It keeps the activity it was
 * registered for until unregister, and never offers an update.
 */
public class UpdateManager {
	public static Activity registered;

	public static void register(Activity activity, String appIdentifier) {
		registered = activity;
	}

	public static void unregister() {
		registered = null;
	}
}
