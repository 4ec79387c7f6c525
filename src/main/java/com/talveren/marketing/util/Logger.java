package com.talveren.marketing.util;

import android.util.Log;

/**
 * The marketing SDK's logging.
 */
public class Logger {

  public static void i(String tag, String message) {
    Log.i(tag, message);
  }
}
