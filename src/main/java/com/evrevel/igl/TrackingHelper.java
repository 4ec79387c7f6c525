/*
 * Static tracking entry points: handleOpenURL always reports true, reportAppOpenToAdXNow forwards
 * to reportAppOpenToAdX with true, and isUpgrade only records its flag in the package-visible
 * upgrade field.
 */
package com.evrevel.igl;

public class TrackingHelper
{
	static boolean upgrade;

	public static boolean handleOpenURL(String url)
	{
		return true;
	}

	public static void reportAppOpen()
	{
	}

	public static void reportAppOpenToAdX(boolean fromUrl)
	{
	}
	
	public static void reportAppOpenToAdXNow()
	{
		reportAppOpenToAdX(true);
	}

	public static void isUpgrade(boolean isUpgrade)
	{
		upgrade = isUpgrade;
	}
	
	public static void sendEvent(String summary, String args)
	{
	}
	
	public static void sendEvent(String summary, String args, String screenName)
	{
	}
}
