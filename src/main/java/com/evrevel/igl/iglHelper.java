/*
 * Static bridge between native code and the Android platform: init captures the context, system
 * services, a persisted UUID and the Wi-Fi MAC address, and later static calls read them to answer
 * device, memory, network, clipboard and app queries. init must run before the getters that use
 * these fields, since they are set only there; calling isLowMemory first dereferences a null
 * manager. It also passes the APK and private directory paths to native code and fills AppVer and
 * AppName from the package manager. Dialog results go back to native code through
 * nativeDialogCallback.
 */
package com.evrevel.igl;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.OpenUDID.OpenUDID_manager;

public class iglHelper {
	// ===========================================================
	// Constants
	// ===========================================================
	public static final int DIALOG_BUTTON_ERROR = -1;
	public static final int DIALOG_BUTTON_NONE = 0;
	public static final int DIALOG_BUTTON_OK = 1<<1;
	public static final int DIALOG_BUTTON_CANCEL = 1<<2;
	public static final int DIALOG_BUTTON_YES = 1<<3;
	public static final int DIALOG_BUTTON_NO = 1<<4;
	public static final int DIALOG_BUTTON_RETRY = 1<<5;
	public static final int DIALOG_BUTTON_ABORT = 1<<6;
	public static final int DIALOG_BUTTON_IGNORE = 1<<7;
	public static final int DIALOG_BUTTON_OK_CANCEL = DIALOG_BUTTON_OK |
    												  DIALOG_BUTTON_CANCEL;
	public static final int DIALOG_BUTTON_YES_NO = DIALOG_BUTTON_YES |
	   											   DIALOG_BUTTON_NO;
	public static final int DIALOG_BUTTON_RETRY_CANCEL = DIALOG_BUTTON_RETRY |
		    											 DIALOG_BUTTON_CANCEL;
	public static final int DIALOG_BUTTON_YES_NO_CANCEL = DIALOG_BUTTON_YES |
														  DIALOG_BUTTON_NO |
														  DIALOG_BUTTON_CANCEL;
	public static final int DIALOG_BUTTON_ABORT_IGNORE = DIALOG_BUTTON_ABORT |
														 DIALOG_BUTTON_IGNORE;
	/**
	 * 64|128|32 = 224.
	 */
	public static final int DIALOG_BUTTON_ABORT_RETRY_IGNORE = DIALOG_BUTTON_ABORT_IGNORE |
															   DIALOG_BUTTON_RETRY;


	/**
	 * Return values of getIsInternetConnection.
	 */
	public static final int INTERNET_NO_CONNECTION = 0;
	public static final int INTERNET_WIFI = 1;
	public static final int INTERNET_MOBILE = 2;

    /**
     * Preference file and key holding the UUID generated on the first init.
     */
    public static final String UUID_PREFS_NAME = "knights_UUID";
	public static final String UUID_PREF_KEY   = "UUID_key";

	/**
	 * Defaults that remain if iglActivity.m_activity is null when init runs.
	 */
	public static String AppVer = "1.0.0";
	public static String AppName = "";

	// ===========================================================
	// Fields
	// ===========================================================
	private static String s_PackageName;

	private static Context s_ApplicationContext;
	private static AssetManager s_AssetManager;
	private static ConnectivityManager s_ConnectivityManager;
	private static ActivityManager s_ActivityManager;
	private static ClipboardManager s_ClipboardManager;
	private static AudioManager s_AudioManager;

	private static String s_UUID;
	private static String s_MacAddr;

	private static iglActivity s_iglActivity;

	private static boolean s_AccelerometerEnabled;

	static String deviceId = null;

	public static void init(final Context pContext, final iglActivity pIGLActivity) {
		final ApplicationInfo applicationInfo = pContext.getApplicationInfo();

		s_iglActivity = pIGLActivity;
		s_ApplicationContext = pContext;
		s_AssetManager = pContext.getAssets();
		// Starts OpenUDID's sync, which getUDID later polls for.
		OpenUDID_manager.sync( pContext );
		
		iglHelper.s_PackageName = applicationInfo.packageName;

		// The native library defining these methods must already be loaded, or these calls throw
		// UnsatisfiedLinkError; getDir creates each private directory if it is absent.
		iglHelper.nativeSetApkPath(applicationInfo.sourceDir);

		iglHelper.nativeSetInternalAssetPath(pContext.getDir("assets", Context.MODE_PRIVATE).getAbsolutePath());
		iglHelper.nativeSetInternalDocPath(pContext.getFilesDir().getAbsolutePath());
		iglHelper.nativeSetInternalLibPath(pContext.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath() );
		iglHelper.nativeSetInternalCachePath(pContext.getDir("cache", Context.MODE_PRIVATE).getAbsolutePath() );

		// The UUID is generated once and committed synchronously, so it survives restarts but not
		// a clearing of app data.
		SharedPreferences pref = pContext.getSharedPreferences(UUID_PREFS_NAME, Context.MODE_PRIVATE);
		 
         s_UUID = pref.getString(UUID_PREF_KEY, null);
         if(s_UUID == null){
             s_UUID = UUID.randomUUID().toString();
             SharedPreferences.Editor editor = pref.edit();
             editor.putString(UUID_PREF_KEY, s_UUID);
             editor.commit();
         }

		s_ClipboardManager = (ClipboardManager)s_ApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
		s_AudioManager = (AudioManager)s_ApplicationContext.getSystemService(Context.AUDIO_SERVICE);
		s_ActivityManager = (ActivityManager)s_ApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		s_ConnectivityManager = (ConnectivityManager)s_ApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		final WifiManager wifiMan = (WifiManager) s_ApplicationContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		// With no MAC address reported, Wi-Fi is switched on and the info read again; the second
		// reading is stored without further checks.
		if (wifiInf == null || wifiInf.getMacAddress() == null || wifiInf.getMacAddress().isEmpty() ) {
			wifiMan.setWifiEnabled( true );
			wifiInf = wifiMan.getConnectionInfo();
		}
		iglHelper.s_MacAddr = wifiInf.getMacAddress();

		// Both read iglActivity.m_activity rather than pContext and keep the defaults when it is
		// null.
		_getAppVersion();
		_getAppName();
	}



	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public static String getiglPackageName() {
		return s_PackageName;
	}
	
	public static String getAppVersion(){
		return AppVer;
	}
	
	/**
	 * A missing package leaves AppVer at its previous value.
	 */
	private static String _getAppVersion(){
		final Activity activity = iglActivity.m_activity;

		if(activity != null){
			PackageInfo pinfo = null;
			try {
				pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if(pinfo != null)
				AppVer = pinfo.versionName;
		}
		return AppVer;
	}

	public static String getAppName(){
		return AppName;
	}

	/**
	 * A lookup failure is ignored and AppName keeps its previous value.
	 */
	private static String _getAppName(){
		final Activity activity = iglActivity.m_activity;
		if(activity != null){
			ApplicationInfo ai = null;
			try {
				ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
			} catch (final PackageManager.NameNotFoundException e) { }

			if(ai != null)
				AppName = (String)activity.getPackageManager().getApplicationLabel(ai);
		}
		return AppName;
	}

	public static void showRate(){
		final String AppPKGName = iglActivity.m_activity.getPackageName();
		final String marketUrl = "market://details?id="+AppPKGName;			
		iglActivity.m_activity.startActivity(new Intent( "android.intent.action.VIEW", Uri.parse(marketUrl) ));
	}

	/**
	 * Each memory query fetches a fresh MemoryInfo, so the three values may come from different
	 * moments.
	 */
	public static boolean isLowMemory(){
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		s_ActivityManager.getMemoryInfo(mi); 
		return mi.lowMemory;
	}
	
	public static long getLowMemoryThreshold(){
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		s_ActivityManager.getMemoryInfo(mi); 
		return mi.threshold;
	}

	public static long getAvailableMemory(){
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		s_ActivityManager.getMemoryInfo(mi); 
		return mi.availMem;
	}

	
	public static String getDataDirectory(){
	        return Environment.getDataDirectory().getPath();
	}

	public static String getMacAddress(){
		return s_MacAddr;
	}
	
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}


	/**
	 * false asks for the standard-time name, so a zone observing daylight time still reports its
	 * standard name, in English.
	 */
	public static String getShortTimeZone(){
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
	}

	public static String getLongTimeZone(){
		return TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.ENGLISH);
	}

	/**
	 * A new random value on each call, unlike getUUID, which returns the persisted one.
	 */
	public static String createUUID(){
		return UUID.randomUUID().toString();
	}

    public static String getUUID() {
        return s_UUID;
    }

    /**
     * Blocks the caller, polling every 10 ms with no upper bound, until OpenUDID returns a value;
     * an interrupt is printed and polling continues.
     */
    public static String getUDID() {
    	String udid = null;
    	
        // wait until OpenUDID has finished syncing
        while(true) {
        	udid = OpenUDID_manager.getOpenUDID();
        	if (udid != null)
        		break;
        	else {
        		try {
					Thread.sleep(10);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
        	}
        }
        
        return udid;
    }

	// ===========================================================
	// Methods
	// ===========================================================
	
	public static AssetManager getAssetManager(){
		return  s_AssetManager;
	}

	public interface iglHelperListener {
		public void runOnGLThread(final Runnable pRunnable);
		public void showDialog(final String pTitle, final String pMessage, int DialogButtons);
		public void showDialogOnUiThread(final String pTitle, final String pMessage, int DialogButtons);
	}
	
	public static boolean getIsMusicActive() {
		
		return s_AudioManager.isMusicActive();
	}

	/**
	 * Wi-Fi is checked first, so with both networks up the result is INTERNET_WIFI; CONNECTING
	 * counts like CONNECTED for both.
	 */
	public static int getIsInternetConnection() {
		if (s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
			(s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING ||
			 s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED))
			return INTERNET_WIFI;

		else if (s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
				(s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
				 s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTING))
			return INTERNET_MOBILE;

		else
			return 	INTERNET_NO_CONNECTION;
	}

	public static void terminateProcess(){
		// Ends the process at once, without activity lifecycle callbacks.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void moveTaskToBackground(){

		
		// Posted to the UI thread so it can be called from any thread; true moves the task back
		// even when this activity is not its root.
		iglActivity.m_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				iglActivity.m_activity.moveTaskToBack(true);	
			}
		});
		
		

	}


	/**
	 * Uses the activity stored by init.
	 */
	private static void showDialog(final String pTitle, final String pMessage, int DialogButtons) {
		s_iglActivity.showDialogOnUiThread(pTitle, pMessage, DialogButtons);
	}


	/**
	 * Passes dialogResults unchanged to native code.
	 */
	public static void sendDialogResults(int dialogResults) {
		nativeDialogCallback(dialogResults);
	}

	// ===========================================================
	// Methods
	// ===========================================================
	private static String getAbsolutePathOnExternalStorage(final ApplicationInfo pApplicationInfo, final String pPath) {
		// For package a.b and pPath x.dat the result is <external
		// storage>/Android/data/a.b/files/x.dat.
		return Environment.getExternalStorageDirectory() + "/Android/data/" + pApplicationInfo.packageName + "/files/" + pPath;
	}

	public static boolean clipboardHasText(){
		return s_ClipboardManager.hasText();
	}

	public static String clipboardGetText(){
		CharSequence text = s_ClipboardManager.getText();
		// A null clipboard text becomes an empty string.
		return text == null ? "" : text.toString();
	}

	public static void clipboardSetText(String pText){
		s_ClipboardManager.setText(pText);
	}



	static native void nativeSetApkPath(final String pApkPath);

	static native void nativeSetInternalAssetPath(final String pInternalAssetPath);
	static native void nativeSetInternalDocPath(final String pInternalPath);
	static native void nativeSetInternalLibPath(final String pInternalPath);
	static native void nativeSetInternalCachePath(final String pInternalPath);

	private static native void nativeSetEditTextDialogResult(final byte[] pBytes);


	private static native void nativeDialogCallback(int dialogResults);
}
