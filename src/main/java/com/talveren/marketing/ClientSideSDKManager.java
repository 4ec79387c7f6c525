package com.talveren.marketing;

import android.content.Context;

import com.aarki.AarkiContact;
import com.flurry.android.FlurryAgent;
import com.talveren.marketing.util.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the install through the client-side SDKs that the app ships, with the ids that the
 * marketing server sent for each.
 */
public class ClientSideSDKManager {

  private static final String TAG = ClientSideSDKManager.class.getSimpleName();

  private static final ClientSideSDKManager instance = new ClientSideSDKManager();

  public static ClientSideSDKManager getInstance() {
    return instance;
  }

  /**
   * keys maps each ad network's name to its ids: flurry {api_key}, aarki {security_key, app_id}.
   * Networks whose SDK the app does not ship are logged and passed over.
   */
  public void conversionTrackAllNetworks(Context context, JSONObject keys) throws JSONException {
    Iterator<String> networks = keys.keys();
    while (networks.hasNext()) {
      String network = networks.next();
      JSONObject ids = keys.getJSONObject(network);
      if ("flurry".equals(network)) {
        FlurryAgent.onStartSession(context, ids.getString("api_key"));
        FlurryAgent.onEndSession(context);
      } else if ("aarki".equals(network)) {
        AarkiContact.registerApp(context, ids.getString("security_key"), ids.optString("app_id", null));
      } else {
        Logger.i(TAG, "no client SDK for " + network);
      }
    }
  }
}
