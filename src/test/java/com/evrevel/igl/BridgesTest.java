/*
 * Drives the bridges the engine calls on a started Knights and checks what each leaves behind:
 * views, started intents, Robolectric shadows, or the static fields of the SDK classes. Every test
 * except the tracking one starts the game first through Game.start. Bridges that post work to the
 * main thread are followed by Game.idle, so the posted work has run before the asserts read
 * anything.
 */
package com.evrevel.igl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;

import com.aarki.AarkiContact;
import com.aarki.AarkiOfferActivity;
import com.evrevel.Knights.Knights;
import com.evrevel.Knights.R;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

/** The bridges that the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

	@Test
	public void theBrowserShowsPagesGoesBackThroughHistoryThenCloses() throws Exception {
		Knights knights = Game.start().get();
		WebView web = (WebView) knights.findViewById(R.id.gree_webview);
		// The web view's parent is the browser panel, and the test follows that panel's
		// visibility.
		View browser = (View) web.getParent();
		ShadowWebView shadow = shadowOf(web);
		iglGLSurfaceView.hideSplashScreen(); // back is swallowed while the splash shows

		iglBrowser.showBrowser("http://127.0.0.1/news");
		// The panel is checked only after the main looper idles, because showBrowser's effect has
		// to run there first.
		Game.idle();
		assertEquals(View.VISIBLE, browser.getVisibility());
		assertEquals("http://127.0.0.1/news", shadow.getLastLoadedUrl());

		View progress = knights.findViewById(R.id.web_loading_progress);
		// Calling the client's callbacks by hand simulates a page load. The progress view is shown
		// on start and made invisible, not gone, on finish.
		shadow.getWebViewClient().onPageStarted(web, "http://127.0.0.1/news/1", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadow.getWebViewClient().onPageFinished(web, "http://127.0.0.1/news/1");
		assertEquals(View.INVISIBLE, progress.getVisibility());

		// the page and two links followed from it
		shadow.pushEntryToHistory("http://127.0.0.1/news");
		shadow.pushEntryToHistory("http://127.0.0.1/news/1");
		shadow.pushEntryToHistory("http://127.0.0.1/news/2");
		// With three history entries, the back button and then the back key each go back one step,
		// so the count reads 1 and then 2 and the panel stays shown.
		knights.findViewById(R.id.gree_back).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		knights.onBackPressed();
		assertEquals(2, shadow.getGoBackInvocations());
		assertEquals(View.VISIBLE, browser.getVisibility());
		// After two steps back only the first page is left, so this back closes the panel instead
		// of going back.
		knights.onBackPressed();
		assertEquals(View.INVISIBLE, browser.getVisibility());

		// A second page is opened so the close button can be checked by itself; a single click
		// hides the panel.
		iglBrowser.showBrowser("http://127.0.0.1/help");
		Game.idle();
		knights.findViewById(R.id.gree_close).performClick();
		assertEquals(View.INVISIBLE, browser.getVisibility());
	}

	@Test
	public void mailOpensAChooserWithTheSendIntent() throws Exception {
		Knights knights = Game.start().get();
		// The message is built the way the engine builds it: two recipients, one CC, and a BCC
		// that is cleared before sending.
		iglEmailMessage mail = new iglEmailMessage();
		mail.AddRecipient("a@127.0.0.1");
		mail.AddRecipient("b@127.0.0.1");
		mail.SetCC("c@127.0.0.1");
		mail.AddBCC("d@127.0.0.1");
		mail.ClearBCCs();
		mail.SetSubject("Join me");
		mail.SetMessage(false, "Hi");
		mail.SendMessage();

		// SendMessage wraps the ACTION_SEND intent in a chooser titled from the app's strings, and
		// the send intent is carried in EXTRA_INTENT.
		Intent chooser = shadowOf(knights).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(knights.getString(R.string.email_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "a@127.0.0.1", "b@127.0.0.1" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "c@127.0.0.1" }, send.getStringArrayExtra(Intent.EXTRA_CC));
		assertFalse("an empty list is left out", send.hasExtra(Intent.EXTRA_BCC));
		assertEquals("Join me", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text/plain", send.getType());
		assertEquals("Hi", send.getStringExtra(Intent.EXTRA_TEXT));

		// Clearing the recipients removes EXTRA_EMAIL entirely, just as the empty BCC list was
		// left out. With the HTML flag the type becomes text/html and the body is a Spanned whose
		// text has the tags stripped, so "<b>Hi</b> there" reads "Hi there".
		mail.ClearRecipients();
		mail.SetMessage(true, "<b>Hi</b> there");
		mail.SendMessage();
		send = shadowOf(knights).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(send.hasExtra(Intent.EXTRA_EMAIL));
		assertEquals("text/html", send.getType());
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);
		assertEquals("Hi there", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void deviceAndAppInfoAreReported() throws Exception {
		Knights knights = Game.start().get();
		// The memory figures are set on the activity manager's shadow so the iglHelper getters can
		// be checked against known numbers: low memory on, threshold 1000, available 5000.
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.lowMemory = true;
		memory.threshold = 1000;
		memory.availMem = 5000;
		shadowOf((ActivityManager) knights.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

		assertEquals("com.evrevel.Knights", iglHelper.getiglPackageName());
		assertEquals("1.0.0", iglHelper.getAppVersion());
		assertEquals("Knights", iglHelper.getAppName());
		assertTrue(iglHelper.isLowMemory());
		assertEquals(1000, iglHelper.getLowMemoryThreshold());
		assertEquals(5000, iglHelper.getAvailableMemory());
		assertNotNull(iglHelper.getDataDirectory());
		assertNotNull(iglHelper.getMacAddress());
		assertNotNull(iglHelper.getCurrentLanguage());
		assertNotNull(iglHelper.getDeviceModel());
		assertNotNull(iglHelper.getSystemVersion());
		assertNotNull(iglHelper.getShortTimeZone());
		assertNotNull(iglHelper.getLongTimeZone());
		assertNotNull(iglHelper.getAssetManager());
		assertFalse(iglHelper.getIsMusicActive());
		// createUUID makes a new id on every call, while getUUID and getUDID must keep their
		// values across a second launch in the same process.
		assertNotEquals(iglHelper.createUUID(), iglHelper.createUUID());

		String uuid = iglHelper.getUUID(), udid = iglHelper.getUDID();
		assertNotNull(uuid);
		assertNotNull(udid);
		Game.start(); // a later launch keeps both
		assertEquals(uuid, iglHelper.getUUID());
		assertEquals(udid, iglHelper.getUDID());
	}

	@Test
	public void wifiWinsOverMobileAndConnectingCountsAsConnected() throws Exception {
		Knights knights = Game.start().get();
		ConnectivityManager connectivity = (ConnectivityManager) knights.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State[][] cases = {
				// Wi-Fi, mobile -> expected
				{ NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTED },
				{ NetworkInfo.State.CONNECTING, NetworkInfo.State.DISCONNECTED },
				{ NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTING },
				{ NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED },
				{ NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED },
		};
		// The expected values line up with the cases by index. Wi-Fi wins while it is connected or
		// connecting (cases 0 and 1, even with mobile connected). Mobile counts only when Wi-Fi is
		// down (cases 2 and 3, connecting included). Both down gives no connection.
		int[] expected = { iglHelper.INTERNET_WIFI, iglHelper.INTERNET_WIFI, iglHelper.INTERNET_MOBILE,
				iglHelper.INTERNET_MOBILE, iglHelper.INTERNET_NO_CONNECTION };
		for (int i = 0; i < cases.length; i++) {
			// Both network infos are replaced on every round, so no case inherits state from the
			// one before, and the case index in the message names the failing row.
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					null, ConnectivityManager.TYPE_WIFI, 0, true, cases[i][0]));
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
					null, ConnectivityManager.TYPE_MOBILE, 0, true, cases[i][1]));
			assertEquals("case " + i, expected[i], iglHelper.getIsInternetConnection());
		}
	}

	@Test
	public void clipboardAndAppControl() throws Exception {
		Knights knights = Game.start().get();
		((android.content.ClipboardManager) knights.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
		// With the clip cleared, the text getter returns an empty string, not null.
		assertFalse(iglHelper.clipboardHasText());
		assertEquals("", iglHelper.clipboardGetText());
		iglHelper.clipboardSetText("FRIEND42");
		assertTrue(iglHelper.clipboardHasText());
		assertEquals("FRIEND42", iglHelper.clipboardGetText());

		iglHelper.showRate();
		Intent rate = shadowOf(knights).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate intent opens the store's details page for the app's own package.
		assertEquals("market://details?id=com.evrevel.Knights", rate.getDataString());

		iglHelper.moveTaskToBackground();
		// Moving the task to the back is posted to the main thread, so the looper must idle before
		// the shadow is checked.
		Game.idle();
		assertTrue(shadowOf(knights).isTaskMovedToBack());

		iglHelper.terminateProcess();
		// ShadowProcess records the kill for this process id, and the test reads that record
		// afterward.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void adsKeepWhatTheEngineHandsThem() throws Exception {
		Game.start();
		knAdsManagerHelper.AarkiRegisterAppWithClientSecurityKey("AARKI-KEY");
		knAdsManagerHelper.setAarkiUserId("player-1");
		knAdsManagerHelper.showAarki("wall");
		knAdsManagerHelper.FlurryStartSession("FLURRY-KEY");
		knAdsManagerHelper.setFlurryUserId("player-1");
		knAdsManagerHelper.FlurryInitializeAds();
		// One idle runs all the posted ad calls; the asserts then read the static fields the SDK
		// classes keep.
		Game.idle();
		assertEquals("AARKI-KEY", AarkiContact.securityKey);
		// Registering with only a security key leaves the app id null.
		assertNull(AarkiContact.appId);
		assertEquals("player-1", AarkiContact.userId);
		assertEquals("wall", AarkiOfferActivity.launchedPlacement);
		assertEquals("FLURRY-KEY", FlurryAgent.sessionKey);
		assertTrue(FlurryAgent.inSession && FlurryAgent.adsInitialized);
		assertEquals("player-1", FlurryAgent.userId);

		// A placement is not ready until fetchFlurry's work has run on the main looper. Ending the
		// session after a show clears inSession.
		assertFalse(knAdsManagerHelper.isFlurryReady("gems"));
		knAdsManagerHelper.fetchFlurry("gems");
		Game.idle();
		assertTrue(knAdsManagerHelper.isFlurryReady("gems"));
		knAdsManagerHelper.showFlurry("gems");
		knAdsManagerHelper.FlurryEndSession("FLURRY-KEY");
		Game.idle();
		assertFalse(FlurryAgent.inSession);
	}

	@Test
	public void trackingHandlesOpenUrlsAndKeepsTheUpgradeFlag() {
		// Needs no started game. The upgrade flag follows each isUpgrade call both ways, and the
		// report and event calls only have to return without throwing.
		assertTrue(TrackingHelper.handleOpenURL("knights://open"));
		TrackingHelper.isUpgrade(true);
		assertTrue(TrackingHelper.upgrade);
		TrackingHelper.reportAppOpen();
		TrackingHelper.reportAppOpenToAdXNow();
		TrackingHelper.sendEvent("level", "3", "map");
		TrackingHelper.isUpgrade(false);
		assertFalse(TrackingHelper.upgrade);
	}
}
