package com.talveren.marketing.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device ids that the marketing payload carries.
 */
public class DeviceIDFactory {

  private static UUID uuid;

  /**
   * Derives the device UUID from the device's ANDROID_ID, so it is the same across launches.
   */
  public static synchronized void initialize(Context context) {
    if (uuid == null) {
      String androidId = getDeviceIdSecure(context);
      uuid = UUID.nameUUIDFromBytes((androidId == null ? "" : androidId).getBytes(StandardCharsets.UTF_8));
    }
  }

  public static String getDeviceIdSecure(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * The telephony device id, or null where it can't be read.
   */
  public static String getDeviceIdTelephony(Context context) {
    try {
      TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      return telephony.getDeviceId();
    } catch (SecurityException ex) {
      return null;
    }
  }

  public static synchronized UUID getDeviceUuid() {
    return uuid;
  }

  public static String getReleaseVersion() {
    return Build.VERSION.RELEASE;
  }
}
