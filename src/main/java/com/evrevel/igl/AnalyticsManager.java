package com.evrevel.igl;

import android.app.Activity;

/**
 * Tracks the analytics state that iglActivity reads: whether the SDK is initialised and whether a
 * session is running.
 */
public class AnalyticsManager
{
	public static boolean hasInitialized = false;
	public static boolean hasStarted = false;

	public static void initializeSDK(Activity activity)
	{
		hasInitialized = true;
	}

	public static void startSession(Activity activity, String userId)
	{
		hasStarted = true;
	}

	public static void endSession(Activity activity)
	{
		hasStarted = false;
	}
}
