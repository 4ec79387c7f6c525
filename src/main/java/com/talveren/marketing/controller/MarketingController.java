/*
 * Builds a device and app report as JSON, signs it and posts it to a tracking server, then stores
 * the ad network ids that come back. conversionTrackAllNetworks queues a SleeperHandler message,
 * either delayed by WAIT_TIMER seconds or at once. When the message runs, it copies the keys and
 * Context onto the singleton, builds the signed payload in getDeviceInfo and hands it to
 * HttpRequestHandler as a form field. The response must be stored with setEntityResponse before
 * onConversionSuccess parses it. That method relies on the static Context set by an earlier
 * handled message to write ids into SharedPreferences and forward client SDK keys.
 */
package com.talveren.marketing.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talveren.marketing.ClientSideSDKManager;
import com.talveren.marketing.Constants;
import com.talveren.marketing.exception.GreeMarketingApiException;
import com.talveren.marketing.http.HttpRequestHandler;
import com.talveren.marketing.util.DeviceIDFactory;
import com.talveren.marketing.util.Logger;
import com.talveren.marketing.util.PreferencesManager;
import com.talveren.marketing.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the controller for the Marketing Partners.
 */
public class MarketingController {

  protected static final int HTTP_GET = 0;

  protected static final int HTTP_POST = 1;

  /**
   * Static and only set by setBaseContext when a SleeperHandler message is handled, so
   * onConversionSuccess and the persist methods see null until one tracking message has run in
   * this process.
   */
  private static Context mContext;

  private static Activity mActivity;

  /**
   * Written by setReferrer, but getDeviceInfo overwrites it from Utils.getReferrer on every build,
   * so the persisted referrer is what is sent.
   */
  private static String mReferrer;

  protected boolean serviceToggle = false;

  /**
   * Name of a separate SharedPreferences file with one entry per ad network name, each holding
   * that network's ids in the "k, v#" text format.
   */
  private static String sharedprefName = MarketingController.class
      .getSimpleName() + "adNetworkStore";

  private static final String TAG = MarketingController.class.getSimpleName();

  /**
   * Default timertime is 5 Sec
   */
  protected static int WAIT_TIMER = 5;

  /**
   * Lazily created by getMarketingInstance; every static entry point works through this one
   * instance, so key, list and response fields are shared by all callers.
   */
  private static MarketingController marketingInstance = null;

  /**
   * Returned by createUri; replaced for all callers by setServerUrl because it is static.
   */
  private static String mServerUrl = "https://tracking.example/api/conversion";

  /**
   * Defaults to true. It is sent as is_app_first_run unless the cached flag is set, and it also
   * decides whether onConversionSuccess parses the response.
   */
  private static boolean isAppFirstRun = true;

  /**
   * Concatenated into the payload with "" + playerID, so an unset id is sent as the text "null";
   * deviceID below behaves the same.
   */
  private static String playerID;

  private static String deviceID;

  /**
   * setServerUrl matches these names with valueOf, which is case-sensitive, so "Production" does
   * not match.
   */
  public enum DeployTarget {
    development, production
  }

  /**
   * Set the app first run state
   */

  public static void setIsAppFirstRun(boolean toggle) {
    isAppFirstRun = toggle;
  }

  /**
   * Set timer time
   */

  public static void setWaitTmer(int timer) {
    // The value is in seconds and is multiplied by 1000 in int arithmetic, so the delay is exact
    // only up to 2147483 seconds.
    WAIT_TIMER = timer;
  }

  public static int getWaitTmer() {
    return WAIT_TIMER;
  }

  /**
   * Determine startup state (first run or not)
   * 
   * @return startup state
   */
  public static boolean getIsAppFirstRun() {
    return isAppFirstRun;
  }

  public static void setPlayerId(String playerId) {
    playerID = playerId;
  }

  public static void setDeviceId(String deviceId) {
    deviceID = deviceId;
  }

  /**
   * Key in the PreferencesManager store. When true, getDeviceInfo sends the stored appFirstRun
   * boolean instead of isAppFirstRun, and onConversionSuccess parses the response even when
   * isAppFirstRun is false.
   */
  public static final String readCacheAppFirstRun = MarketingController.class
      .getSimpleName() + "ReadCacheAPPFirstRun";

  public static final String appFirstRun = MarketingController.class
      .getSimpleName() + "appFirstRun";

  /**
   * Refreshed from Utils.hasRegisterConversionTracking on every getDeviceInfo call;
   * onConversionSuccess only logs it.
   */
  private static boolean isFirstRun;

  /**
   * Saves the referrer through Utils.saveReferrer as well as the static field, since payload
   * building reads it back from Utils rather than from mReferrer.
   */
  public static void setReferrer(Context context, String referrer) {
    mReferrer = referrer;

    Utils.saveReferrer(context, mReferrer);
  }

  /**
   * A non-empty serverRequestUrl wins. Otherwise deployTarget picks an endpoint by enum name. A
   * null or unknown name makes valueOf throw, and the catch selects the production endpoint:
   * ("production", null) and ("Production", "") both end there.
   */
  public void setServerUrl(String deployTarget, String serverRequestUrl) {
    String url = null;

    try {

      // check if a server url was passed in, if yes, use it instead
      if (!TextUtils.isEmpty(serverRequestUrl)) {
        url = serverRequestUrl;
      } else {
        // try to use string representation of the enum instead
        DeployTarget deploy = DeployTarget.valueOf(deployTarget);
        switch (deploy) {
          case development:
            url = "http://tracking.example/api/conversion";
            break;

          case production:
            url = "https://tracking.example/api/conversion";
            break;
        }
      }
    } catch (Exception ex) {
      // if any exception occurs here, use prod
      url = "https://tracking.example/api/conversion";
    }

    mServerUrl = url;
  }

  /**
   * Sends the conversion tracking request. While conversion tracking is still
   * to be registered, the request is delayed by WAIT_TIMER seconds.
   * 
   * @throws GreeMarketingApiException
   */
  public static void conversionTrackAllNetworks(final Context context,
      String gameKey, String secretKey)
      throws GreeMarketingApiException {

    // This overload does not touch the singleton's list, so pairs stored by an earlier call of the
    // four-argument overload are still added to this payload.
    MarketingController marketingInstance = MarketingController
        .getMarketingInstance();
    // An install still to be registered waits before sending. Otherwise the request is posted to
    // run as soon as the Looper handles it.
    if (Utils.hasRegisterConversionTracking(context)) {

      // Handler's no-argument constructor binds to the calling thread's Looper, so this must be
      // called on a thread that has one; the message later runs on that thread.
      SleeperHandler handler = new SleeperHandler(
          marketingInstance, context, gameKey, secretKey);
      // With the default WAIT_TIMER of 5 the message runs after 5 * 1000 = 5000 ms.
      handler.sendMessageDelayed(new Message(), WAIT_TIMER * 1000);
    } else {

      SleeperHandler handler = new SleeperHandler(
          marketingInstance, context, gameKey, secretKey);
      handler.sendMessage(new Message());
    }

  }

  public static void conversionTrackAllNetworks(final Context context,
      String gameKey, String secretKey, List<NameValuePair> nameValueArray)
      throws GreeMarketingApiException {

    MarketingController marketingInstance = MarketingController
        .getMarketingInstance();
    // The list is read only when the message runs in getDeviceInfo, so a later call that replaces
    // it before the delay ends changes what this request sends.
    marketingInstance.setNameValuePair(nameValueArray);
    if (Utils.hasRegisterConversionTracking(context)) {
      SleeperHandler handler = new SleeperHandler(
          marketingInstance, context, gameKey, secretKey);
      Log.i(TAG, "Curent time======= = " + System.currentTimeMillis());
      handler.sendMessageDelayed(new Message(), WAIT_TIMER * 1000);
    } else {
      SleeperHandler handler = new SleeperHandler(
          marketingInstance, context, gameKey, secretKey);
      Log.i(TAG, "Curent time" + System.currentTimeMillis());
      handler.sendMessage(new Message());
    }

  }

  /**
   * Extra pairs merged into the payload after all standard fields, so a pair named "language"
   * replaces the locale value. Pairs with a null name or value are skipped, and values are not
   * URL-encoded.
   */
  private List<NameValuePair> list;

  public void setNameValuePair(List<NameValuePair> nameValueArray) {
    list = nameValueArray;

  }

  public void setSecretKey(String secretKey) {
    gamesecretkey = secretKey;
  }

  public void setPublicKey(String publicKey) {
    gamepublickey = publicKey;
  }

  /**
   * Holds the raw response text; onConversionSuccess parses it as JSON, so it must be set before
   * that call.
   */
  public void setEntityResponse(String response) {
    responseEntity = response;
  }

  public String getEntityResponse() {
    return responseEntity;
  }

  /**
   * Set from the handler's key just before each payload build and sent as game_public_key.
   */
  private String gamepublickey;

  /**
   * Appended to the payload text before hashing; a null key is appended as the text "null".
   */
  private String gamesecretkey;

  private String responseEntity;

  // data
  private String imei, carrier, country, os, timezone, ip;

  // appInfo
  private String androidid, mac, udid, packagename, language, oem, device,
      platformversion, serial;

  private String releaseversion;

  private String deviceidpayload, playeridpayload;

  private long timestamp;

  private String clientVersion;

  /**
   * Singleton constructor
   * 
   */
  private MarketingController() {

  }

  /**
   * Writes the static field, so the Context of the most recently handled message is the one all
   * later reads use.
   */
  private void setBaseContext(Context baseContext) {
    mContext = baseContext;

  }

  public Context getBaseContext() {
    return mContext;
  }

  /**
   * Returns the singleton instance, creating it on first use.
   * Synchronized to make it thread safe.
   * 
   * @return MarketingController instance
   */
  public static synchronized MarketingController getMarketingInstance() {
    // Synchronized on the class, so concurrent first calls still create only one instance.
    if (marketingInstance == null) {
      marketingInstance = new MarketingController();
    }
    return marketingInstance;
  }

  /**
   * Retrieve map of ids keyed by ad network names taken from the marketing
   * sharedPreference store.
   * 
   * 
   * @param context
   * @return a Map containing a map of ids keyed by the ad network name. The ids
   *         map is the sets of secretkey -> id taken from the http response.
   */
  public static Map<String, Map<String, String>> getAllKeysFromAdNetworks(
      Context context) {
    // Mode 0 is Context.MODE_PRIVATE; the entries read here are those written by
    // persistAdNetworkMap.
    SharedPreferences sharedPref = context.getSharedPreferences(
        sharedprefName, 0);
    Map<String, ?> prefsMap = sharedPref.getAll();
    Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
    for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {

      // Each stored value is a serialized "k, v#" string, which is turned back into a map per
      // network name.
      String allkeysvaluesStr = entry.getValue().toString();

      // tokenize the string
      map.put(entry.getKey(), getTokenizedkeyId(allkeysvaluesStr));

    }
    return map;

  }

  /**
   * Get all keys values for a specific ad network from the marketing sharedPreference store.
   * 
   * @param context
   * @param adNetworkName
   * @return A map of ids keyed by the secretkey, obtained from the http
   *         response.
   */
  public static Map<String, String> getsKeysForAdNetwork(Context context,
      String adNetworkName) {
    SharedPreferences idsPref = context.getSharedPreferences(sharedprefName, 0);
    // A network with no entry gives "", which tokenizes to an empty map.
    String allkeyvalueStr = idsPref.getString(adNetworkName, "");

    return getTokenizedkeyId(allkeyvalueStr);
  }

  /**
   * Reads the format written by persistAdNetworkMap: "k, v#" segments, split on '#' and then ", ".
   * For "a, 1#b, 2#" the result is a→"1" and b→"2". Keys or values containing '#' or ", " split
   * wrongly. An empty string yields an empty map.
   */
  private static Map<String, String> getTokenizedkeyId(String allkeysvaluesStr) {

    // tokenize the string
    String key = null;
    String val = null;
    Map<String, String> map = new HashMap<String, String>();
    String[] all = allkeysvaluesStr.split("#");
    for (String str : all) {
      // Only the first two parts of a segment are used; for "a, 1, 2" the result is a→"1".
      String[] keyval = str.split(", ");

      int i = 0;
      for (String ids : keyval) {
        if (i == 0)
          key = ids;

        if (i == 1)
          val = ids;
        i++;
      }

      // String.split drops trailing empty strings, so the final '#' in "a, 1#b, 2#" yields two
      // segments, not three.
      if (key != null && val != null) {
        map.put(key, val);
      }
    }

    return map;
  }

  /**
   * Does nothing when the client SDK key is absent. If that key holds a non-object, getJSONObject
   * throws JSONException, which onConversionSuccess catches and logs.
   */
  private static void conversionTrackForClientSideSDK(JSONObject jsonObject)

      throws JSONException {

    Log.i("conversionTrackForClientSideSDK",
        " ids.getJSONObject(Marketing.CLIENT_SDK_KEYS = "
            + jsonObject
                .optJSONObject(Constants.Marketing.CLIENT_SDK_KEYS));

    if (jsonObject.has(Constants.Marketing.CLIENT_SDK_KEYS)) {
      Log.i(TAG, "conversionTrackForClientSideSDK()" + "Activity"
          + mActivity);
      // Passes the static mContext, so this works only after a SleeperHandler message has set it.
      ClientSideSDKManager
          .getInstance().conversionTrackAllNetworks(
              mContext,
              jsonObject
                  .getJSONObject(Constants.Marketing.CLIENT_SDK_KEYS));

    }

  }

  /**
   * Creates a JSON Payload with an SHA-256 token
   * 
   * @param context
   *          the android context
   * 
   * @return a JSON Payload with token, or an empty JSONObject if an error
   *         occurs.
   * @throws JSONException
   */
  private JSONObject getDeviceInfo(final Context context) throws JSONException {

    // Initialized before the id getters below, which read from it.
    DeviceIDFactory.initialize(context);
    // Each missing id falls back to "0" so that URLEncoder.encode below always receives a non-null
    // value for these fields.
    if (DeviceIDFactory.getDeviceIdSecure(context) != null) {
      androidid = DeviceIDFactory.getDeviceIdSecure(context);
    } else {
      androidid = "0";
    }
    if (DeviceIDFactory.getDeviceIdTelephony(context) != null) {
      imei = DeviceIDFactory.getDeviceIdTelephony(context);
    } else {
      imei = "0";
    }
    if (Utils.getMacAddress(context) != null) {
      mac = Utils.getMacAddress(context);
    } else {
      mac = "0";
    }
    ip = Utils.getLocalIpAddress();
    if (ip == null) {
      ip = "0";
    }
    udid = DeviceIDFactory.getDeviceUuid().toString();
    packagename = context.getPackageName();

    language = Locale.getDefault().getLanguage();
    oem = Build.MANUFACTURER;
    device = Build.MODEL;
    serial = getSerial();
    carrier = Utils.getCarrier(context);
    // Sent as the API level in text, such as "19"; os below joins "android" with the release
    // version, giving "android4.4" for release "4.4".
    platformversion = "" + Build.VERSION.SDK_INT;
    country = Locale.getDefault().getCountry();
    releaseversion = DeviceIDFactory.getReleaseVersion();
    os = "android" + releaseversion;

    playeridpayload = "" + playerID;

    deviceidpayload = "" + deviceID;

    timestamp = Calendar.getInstance().getTimeInMillis();
    // The long display name in the default locale, not a zone ID.
    timezone = TimeZone.getDefault().getDisplayName();

    // Sent twice: as the string "1" or "0" in is_first_run and as a boolean in is_sdk_first_run.
    isFirstRun = Utils.hasRegisterConversionTracking(context);

    Log.i("======isFirstRun=====", " " + isFirstRun);

    JSONObject payload = new JSONObject();

    payload.put("game_public_key", gamepublickey);
    payload.put("datetime_stamp", timestamp);
    payload.put("client_version", "1.2.1");
    String versionName = null;
    payload.put("sdk_version", versionName);
    payload.put("is_first_run", isFirstRun ? "1" : "0");
    payload.put("is_sdk_first_run", isFirstRun);
    SharedPreferences sharedPref = PreferencesManager
        .getSharedPreferences(context);
    // use the cached app first run value when requested
    if (sharedPref.getBoolean(readCacheAppFirstRun, false)) {
      boolean overwriteAppFirstRun = sharedPref.getBoolean(appFirstRun, false);
      payload.put("is_app_first_run", overwriteAppFirstRun);

    } else {

      payload.put("is_app_first_run", isAppFirstRun);
    }

    // If any value here is null, encode throws and the fields after it are left out, but the
    // payload is still signed and sent.
    try {

      payload.put("player_id", URLEncoder.encode(playeridpayload, "UTF8"));
      payload
          .put("gree_device_id", URLEncoder.encode(deviceidpayload, "UTF8"));

      payload.put("androidid", URLEncoder.encode(androidid, "UTF8"));
      payload.put("imei", URLEncoder.encode(imei, "UTF8"));
      payload.put("ip", URLEncoder.encode(ip, "UTF8"));
      payload.put("mac", URLEncoder.encode(mac, "UTF8"));
      payload.put("udid", URLEncoder.encode(udid, "UTF8"));
      payload.put("packagename", URLEncoder.encode(packagename, "UTF8"));
      payload.put("language", URLEncoder.encode(language, "UTF8"));
      payload.put("oem", URLEncoder.encode(oem, "UTF8"));
      payload.put("device_type", URLEncoder.encode(device, "UTF8"));
      payload.put("serial", URLEncoder.encode(serial, "UTF8"));
      payload.put("os_version", URLEncoder.encode(os, "UTF8"));
      payload.put("carrier", URLEncoder.encode(carrier, "UTF8"));
      payload.put("platformversion",
          URLEncoder.encode(platformversion, "UTF8"));
      payload.put("orig_country", URLEncoder.encode(country, "UTF8"));
      payload.put("timezone", URLEncoder.encode(timezone, "UTF8"));
      // openudid carries the same value as androidid.
      payload.put("openudid", URLEncoder.encode(androidid, "UTF8"));
      payload.put("sdk_os", "android");
    } catch (Exception ex) {
      Log.e(DeviceIDFactory.class.getName(),
          "Url encoding exception:" + ex.getMessage());
    }

    // Re-read on every build and added only when non-null.
    mReferrer = Utils.getReferrer(context);
    if (mReferrer != null) {
      try {
        payload
            .put("referrer", URLEncoder.encode(mReferrer, "UTF8"));
      } catch (UnsupportedEncodingException ex) {
        Log.e(DeviceIDFactory.class.getName(),
            "Url encoding exception:" + ex.getMessage());
      }
    }

    // Runs last, so these pairs overwrite any standard field with the same name.
    if (list != null) {
      for (NameValuePair nvp : list) {
        if (nvp.getName() != null && nvp.getValue() != null) {
          payload.put(nvp.getName(), nvp.getValue());
        }
      }
    }

    // The token is SHA-256 over the exact payload text followed by the secret key. The payload is
    // then stored as that same string rather than as a nested object, so the receiver can hash
    // identical text.
    final StringBuilder tokenHolder = new StringBuilder(payload.toString());

    tokenHolder.append(gamesecretkey);
    // If hashing fails, result stays an empty object and "{}" is what gets posted.
    JSONObject result = new JSONObject();
    String shaString;
    try {
      shaString = Utils.SHA("SHA-256", tokenHolder.toString());

      result.put("token", shaString);
      result.put("payload", payload.toString());

    } catch (NoSuchAlgorithmException e) {

      Log.w("Error Encrypting value", e.getMessage(), e);
    } catch (UnsupportedEncodingException e) {

      Log.w("Error Encrypting value", e.getMessage(), e);
    }

    return result;
  }

  /**
   * Helper for getting the serial number of the device.
   * 
   * @return the serial number or an empty string if the platform version is
   *         older than Gingerbread (API version 9)
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private String getSerial() {
    // Build.SERIAL exists from API level 9, so older platforms get "".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
      return "";
    }
    return Build.SERIAL;
  }

  /**
   * Carries the keys and Context from the scheduling call until the message runs on the Looper
   * thread; each conversionTrackAllNetworks call creates its own handler.
   */
  private static class SleeperHandler extends Handler {
    MarketingController mMarketingRef;

    Context mContext;

    /**
     * Used only to log how long the message waited.
     */
    Long creationTime;

    String gamepublicKey;

    String gameSecretKey;

    Activity mActivity;

    public SleeperHandler(MarketingController marketingController,
        Context context, String publicKey, String secretKey) {
      mMarketingRef = marketingController;
      mContext = context;
      gamepublicKey = publicKey;
      gameSecretKey = secretKey;
      creationTime = System.currentTimeMillis();

    }

    @Override
    public void handleMessage(Message m) {

      // GreeMarketingApiException from building or encoding is logged here and does not reach the
      // code that queued the message.
      try {
        onWaitTimeExpire();
      } catch (GreeMarketingApiException e) {
        Log.w(TAG, e.getMessage());
      }
    }

    private void onWaitTimeExpire() throws GreeMarketingApiException {
      Log.i(TAG, "Delta = " + (System.currentTimeMillis() - creationTime)
          + " ms");

      // getDeviceInfo reads the keys and Context from the singleton's fields, so they must be
      // copied there before it runs. This also sets the static Context that onConversionSuccess
      // later uses.
      mMarketingRef.setPublicKey(gamepublicKey);
      mMarketingRef.setSecretKey(gameSecretKey);

      mMarketingRef.setBaseContext(mContext);

      JSONObject json;
      try {
        json = mMarketingRef.getDeviceInfo(mContext);
      } catch (JSONException e1) {
        Log.w(TAG, e1.getMessage());
        Log.w(TAG, "Device info will be null");
        throw new GreeMarketingApiException(e1);
      }

      // A local list, separate from the singleton's extra-pairs field; it holds the single form
      // field sent.
      List<NameValuePair> list = new ArrayList<NameValuePair>();
      String data = json.toString();

      Logger.i(TAG, data);

      // The body becomes data=<URL-encoded JSON>, where the JSON holds token and payload.
      list.add(new BasicNameValuePair("data", data));
      try {
        new HttpRequestHandler().execute(new UrlEncodedFormEntity(
            list));
      } catch (UnsupportedEncodingException e) {
        Log.w(TAG, e.getMessage());
        Log.w(TAG, "error in encoding Http request");
        throw new GreeMarketingApiException(e);
      }
    }
  }

  /**
   * Handles the response from the marketing server
   * 
   * @throws GreeMarketingApiException
   */
  public void onConversionSuccess() throws GreeMarketingApiException {

    JSONObject idsJSONObject = null;

    try {
      MarketingController marketingInstance = MarketingController
          .getMarketingInstance();
      // Parses the text stored by setEntityResponse.
      idsJSONObject = new JSONObject(marketingInstance.getEntityResponse());

      Log.i("@@@@onConversionSuccess", "JSONObject\t = "
          + idsJSONObject.toString());
      Log.i(TAG, "Context" + mContext + "Activity" + mActivity);

      SharedPreferences sharedPref = PreferencesManager
          .getSharedPreferences(mContext);

      // Ad network ids are parsed only while conversion tracking is still to be registered and
      // either isAppFirstRun or the cached-first-run flag is set. Otherwise the response is
      // ignored.
      if (Utils.hasRegisterConversionTracking(mContext)) {
      // Parsing happens only when tracking is still to be registered and either isAppFirstRun or
      // the cached flag is true.
      if (isAppFirstRun) {

         Log.i(TAG,
         "isfirstrun = "+Utils.hasRegisterConversionTracking(mContext)+"\tisAppFirstRun = "
         +isAppFirstRun);

        // The raw object is parsed first, so stored ids keep the response's key case, while the
        // client SDK lookup uses the lower-cased copy.
        parseAdNetworkJSON(idsJSONObject);
        idsJSONObject = Utils.getJSONWithLowerCaseKeys(idsJSONObject);
        conversionTrackForClientSideSDK(idsJSONObject);

        }
      else {
        if (sharedPref.getBoolean(readCacheAppFirstRun, false)) {
          Log.i(TAG, "isfirstrun = " + isFirstRun
              + "\tisAppFirstRun value ignored");

          parseAdNetworkJSON(idsJSONObject);
          idsJSONObject = Utils.getJSONWithLowerCaseKeys(idsJSONObject);
          conversionTrackForClientSideSDK(idsJSONObject);
        }
      }

      }
    } catch (JSONException e) {
      // Only JSON parse errors are caught; GreeMarketingApiException from parseAdNetworkJSON
      // passes to the caller.
      Log.e("Error parsing response", e.getMessage(), e);
    }

    // reset any state as needed.
    getMarketingInstance().clear();
  }

  private void clear() {

  }

  /**
   * Expects top-level keys mapping to objects of ad network names, each mapping to an object of
   * ids. Non-object values are skipped, and each id is read as a string, numbers included.
   */
  private static Map<String, Map> parseAdNetworkJSON(JSONObject idsJSONObject)
      throws GreeMarketingApiException {

    // Walks three levels, group to network to ids, and drops group names. {"g":{"netA":{"k":"1"}}}
    // gives netA→{k→"1"}, and a network named in two groups keeps whichever is iterated last.
    String groupName = "";

    String adNetworkName = "";

    String idName = "";

    JSONObject adNetworkIds;

    JSONObject adNetworks;

    Iterator<?> it = idsJSONObject.keys();
    Map<String, Map> adNetworkMap = new HashMap<String, Map>();

    while (it.hasNext()) {

      groupName = (String) it.next();

      try {
        if (idsJSONObject.get(groupName) instanceof JSONObject) {

          adNetworks = (JSONObject) idsJSONObject.get(groupName);

          Iterator<?> itInner1st = adNetworks.keys();

          while (itInner1st.hasNext()) {

            // ad network name
            adNetworkName = (String) itInner1st.next();

            if (adNetworks.get(adNetworkName) instanceof JSONObject) {

              // ids of this ad network
              adNetworkIds = (JSONObject) adNetworks.get(adNetworkName);

              Iterator<?> itInner2nd = adNetworkIds.keys();

              Map<String, String> map = new HashMap<String, String>();
              while (itInner2nd.hasNext()) {

                idName = (String) itInner2nd.next();

                map.put(idName,
                    adNetworkIds.getString(idName));
              }

              adNetworkMap.put(adNetworkName, map);

            }

          }

        }
      } catch (JSONException ex) {
        // Any JSON error aborts the whole parse before persistAdNetworkMap, so nothing from this
        // response is stored.
        throw new GreeMarketingApiException(ex);
      }
    }

    // store the ad network ids in the shared preferences
    persistAdNetworkMap(adNetworkMap);

    return adNetworkMap;

  }

  /**
   * Writes each network's ids as "k, v#" text under the network name, so {netA:{k1:"1",k2:"2"}}
   * becomes "k1, 1#k2, 2#" in HashMap order. Entries for networks absent from this response are
   * left as they were.
   */
  private static void persistAdNetworkMap(Map<String, Map> adNetworkMap) {
    MarketingController marketingInstance = MarketingController
        .getMarketingInstance();
    // Uses the static Context set by an earlier handled message, so it is null if none has run.
    Context context = marketingInstance.mContext;

    String key = "";
    String value = "";

    String allkeysvaluesStr = "";

    SharedPreferences idsPref = context.getSharedPreferences(sharedprefName, 0);

    SharedPreferences.Editor editor = idsPref.edit();
    Iterator<?> it = adNetworkMap.entrySet().iterator();

    while (it.hasNext()) {
      Map.Entry<String, Map> networkEntry = (Map.Entry<String, Map>) it.next();
      Map<String, String> map = (Map<String, String>) networkEntry.getValue();

      Iterator<Map.Entry<String, String>> it2 = map.entrySet().iterator();

      // Reset per network so one network's pairs do not carry into the next entry.
      allkeysvaluesStr = "";

      while (it2.hasNext()) {
        Map.Entry<String, String> pairs = it2.next();
        key = pairs.getKey();
        value = pairs.getValue();
        allkeysvaluesStr += key + ", " + value + "#";
      }

      editor.putString(networkEntry.getKey(), allkeysvaluesStr);

    }

    // commit writes the batch synchronously before returning.
    editor.commit();

  }

  private void persistMap(Map<String, String> map) {
    MarketingController marketingInstance = MarketingController
        .getMarketingInstance();
    Context context = marketingInstance.mContext;

    SharedPreferences idsPref = context.getSharedPreferences(sharedprefName, 0);
    SharedPreferences.Editor editor = idsPref.edit();
    Iterator<?> it = map.entrySet().iterator();

    while (it.hasNext()) {
      Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
      editor.putString(pairs.getKey(), pairs.getValue());

    }

    editor.commit();

  }

  /**
   * Get the marketing server url
   * 
   * @return the marketing server url
   */
  public String createUri() {
    // Returns the production endpoint until setServerUrl replaces it.
    return mServerUrl;
  }
}
