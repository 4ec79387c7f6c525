/*
 * Opens the one private preferences file, under a fixed name, that holds the marketing SDK's
 * referrer and conversion flag.
 */
package com.talveren.marketing.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The marketing SDK's own preferences file.
 */
public class PreferencesManager {

  private static final String PREFS_NAME = "talveren_marketing";

  public static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }
}
