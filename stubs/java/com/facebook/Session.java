package com.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the social network's sign-in session, which can't be had here. There is one session;
 * it never signs in, so it handles no activity result.
 */
public class Session {
	private static final Session s_active = new Session();

	public static Session getActiveSession() {
		return s_active;
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
