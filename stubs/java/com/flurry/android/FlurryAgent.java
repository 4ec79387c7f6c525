package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the analytics and ad SDK, which can't be had here. It keeps what it is handed (the
 * session key, the user id, the placements fetched) and answers from that: an ad is available once
 * its placement was fetched. It never shows an ad.
 */
public class FlurryAgent {
	public static String sessionKey;
	public static boolean inSession;
	public static boolean adsInitialized;
	public static String userId;
	public static final Set<String> fetched = new HashSet<String>();

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
		inSession = true;
	}

	public static synchronized void onEndSession(Context context) {
		inSession = false;
	}

	public static void initializeAds(Context context) {
		adsInitialized = true;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static synchronized void fetchAd(Context context, String space, ViewGroup container, FlurryAdSize size) {
		fetched.add(space);
	}

	public static void getAd(Context context, String space, ViewGroup container, FlurryAdSize size, long timeout) {
		// Never shows an ad.
	}

	public static synchronized boolean isAdAvailable(Context context, String space, FlurryAdSize size, long timeout) {
		return fetched.contains(space);
	}
}
