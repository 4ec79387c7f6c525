package com.talveren.marketing.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device facts and stored state for the marketing SDK.
 */
public class Utils {

  private static final String REFERRER = "referrer";

  /** Set once the server has answered this install's conversion with success. */
  public static final String CONVERSION_REGISTERED = "conversion_registered";

  public static void saveReferrer(Context context, String referrer) {
    PreferencesManager.getSharedPreferences(context).edit()
        .putString(REFERRER, referrer).commit();
  }

  public static String getReferrer(Context context) {
    return PreferencesManager.getSharedPreferences(context).getString(REFERRER, null);
  }

  /**
   * True while this install's conversion is still to be registered with the server: from a fresh
   * install until the server has answered a conversion with success.
   */
  public static boolean hasRegisterConversionTracking(Context context) {
    return !PreferencesManager.getSharedPreferences(context).getBoolean(CONVERSION_REGISTERED, false);
  }

  /**
   * The Wi-Fi MAC address, or null where it can't be read.
   */
  public static String getMacAddress(Context context) {
    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
    return info == null ? null : info.getMacAddress();
  }

  /**
   * The device's first non-loopback IPv4 address, or null.
   */
  public static String getLocalIpAddress() {
    try {
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress address : Collections.list(nif.getInetAddresses())) {
          if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
            return address.getHostAddress();
          }
        }
      }
    } catch (SocketException ex) {
      Logger.i(Utils.class.getSimpleName(), "no network interfaces: " + ex.getMessage());
    }
    return null;
  }

  public static String getCarrier(Context context) {
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return telephony.getNetworkOperatorName();
  }

  /**
   * The lower-case hex digest of the UTF-8 text.
   */
  public static String SHA(String algorithm, String text)
      throws NoSuchAlgorithmException, UnsupportedEncodingException {
    byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) {
      hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString();
  }

  /**
   * A copy of json with every key lower-cased, in nested objects too.
   */
  public static JSONObject getJSONWithLowerCaseKeys(JSONObject json) throws JSONException {
    JSONObject copy = new JSONObject();
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = json.get(key);
      if (value instanceof JSONObject) {
        value = getJSONWithLowerCaseKeys((JSONObject) value);
      }
      copy.put(key.toLowerCase(Locale.ROOT), value);
    }
    return copy;
  }
}
