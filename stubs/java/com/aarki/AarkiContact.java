package com.aarki;

import android.content.Context;

/**
 * Stand-in for the offer-wall ad SDK, which can't be had here. It keeps the security key, app id
 * and user id it is handed.
 */
public class AarkiContact {
	public static String securityKey;
	public static String appId;
	public static String userId;

	public static synchronized void registerApp(Context context, String clientSecurityKey, String applicationId) {
		securityKey = clientSecurityKey;
		appId = applicationId;
	}

	public static void setUserId(String id) {
		userId = id;
	}
}
