package com.evrevel.igl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the local notification alarms and the push service's broadcasts to iglNotificationService.
 */
public class iglNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		iglNotificationService.runIntentInService(context, intent);
	}

	/** The same receiver, declared apart for the push service's broadcasts, which its permission guards. */
	public static class Push extends iglNotificationReceiver
	{
	}
}
