package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Replacement for the OpenUDID library, which can't be had here. sync establishes an id for this
 * device, kept in the app's preferences across launches; getOpenUDID is null until sync has
 * finished.
 */
public class OpenUDID_manager {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	private static volatile String s_openUDID;

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		s_openUDID = id;
	}

	public static String getOpenUDID() {
		return s_openUDID;
	}
}
