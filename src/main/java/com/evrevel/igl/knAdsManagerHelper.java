/*
 * Static entry points for Aarki and Flurry ad and analytics calls. Every method except
 * isFlurryReady posts its work to the UI thread of iglActivity.m_activity with runOnUiThread.
 * Callers on other threads therefore return at once and do not wait for the SDK call to finish.
 * isFlurryReady queries Flurry on the calling thread instead and keeps the answer in bFlurryReady.
 * Every method reads iglActivity.m_activity, so it must be non-null whenever one is called.
 */
package com.evrevel.igl;

import android.widget.FrameLayout;

import com.aarki.AarkiContact;
import com.aarki.AarkiOfferActivity;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAgent;

public class knAdsManagerHelper
{
    // Aarki Params
    private static final String AARKI_APP_ID = null;

    /**
     * Result of the most recent isFlurryReady check; it stays false until that method is first
     * called.
     */
    static boolean bFlurryReady = false;

    public static iglActivity getMainActivity() {
        return iglActivity.m_activity;
    }

    public  static  void AarkiRegisterAppWithClientSecurityKey(final String securityKey) {
        // Registration runs later on the UI thread, so any call made straight after this one may
        // run before the app is registered.
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            public void run() {
                // Register the app
                AarkiContact.registerApp(knAdsManagerHelper.getMainActivity(), securityKey, AARKI_APP_ID);
            }
        });
    }

    public static void showAarki(final String placement) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            public void run() {
                AarkiOfferActivity.launch(knAdsManagerHelper.getMainActivity(), placement);
            }
        });
    }

    public static void FlurryStartSession(final String flurryKey) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            public void run() {
                FlurryAgent.onStartSession(knAdsManagerHelper.getMainActivity(), flurryKey);
            }
        });
    }

    /**
     * Only the activity is passed to onEndSession; the key argument is not used in the call.
     */
    public static void FlurryEndSession(final String flurryKey) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            public void run() {
                FlurryAgent.onEndSession(knAdsManagerHelper.getMainActivity());
            }
        });
    }

    public static void FlurryInitializeAds() {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            public void run() {
                FlurryAgent.initializeAds(knAdsManagerHelper.getMainActivity());
            }
        });
    }

    public static void showFlurry(final String placement) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            public void run() {
                // A new FrameLayout is created for each request and passed to Flurry as the
                // container for the fullscreen ad.
                FrameLayout container = new FrameLayout(knAdsManagerHelper.getMainActivity());
                FlurryAgent.getAd(knAdsManagerHelper.getMainActivity(), placement, container, FlurryAdSize.FULLSCREEN, 1000);
            }
        });
    }

    public static void setAarkiUserId(final String userId) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            public void run() {
                AarkiContact.setUserId(userId);
            }
        });
    }

    public static void setFlurryUserId(final String userId) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            public void run() {
                FlurryAgent.setUserId(userId);
            }
        });
    }

    public static void fetchFlurry(final String placement) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            public void run() {
                // A fetch also builds its own fresh container, so a fetch and a later show for the
                // same placement do not share one.
                FrameLayout container = new FrameLayout(knAdsManagerHelper.getMainActivity());
                FlurryAgent.fetchAd(knAdsManagerHelper.getMainActivity(), placement, container, FlurryAdSize.FULLSCREEN);
            }
        });
    }

    public static boolean isFlurryReady(final String placement)
    {
        // Runs on the caller's thread, unlike the other methods, so the answer is returned
        // directly and not posted.
        bFlurryReady = FlurryAgent.isAdAvailable(getMainActivity(), placement, FlurryAdSize.FULLSCREEN, 1000);
        return  bFlurryReady;
    }
}
