/*
 * Tests conversion tracking end to end against a local HTTP server started on a free port. Each
 * test points MarketingController at that server, triggers a conversion, advances the main looper
 * past the wait timer and reads the request the server logged. The server's answer holds ad
 * network keys, which the controller stores and hands to the ad SDK classes. Static controller
 * state (first run, wait timer, server URL) is reset in start before every test.
 */
package com.talveren.marketing.controller;

import static org.junit.Assert.assertEquals;
import static com.evrevel.igl.Game.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.aarki.AarkiContact;
import com.flurry.android.FlurryAgent;
import com.talveren.marketing.util.Utils;

import conversion.ConversionServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Conversion tracking against the conversion server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MarketingControllerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
	private ConversionServer server;

	private ConversionServer serve(byte[] answer) throws Exception {
		// Port 0 lets the server take a free port, which getPort reads back for the URL.
		server = new ConversionServer(0, answer, new PrintStream(requests, true, "UTF-8"));
		// A null target with an explicit URL makes the controller use that URL, as the URL test's
		// first case shows.
		MarketingController.getMarketingInstance().setServerUrl(null, "http://127.0.0.1:" + server.getPort() + "/api/conversion");
		return server;
	}

	@Before
	public void start() throws Exception {
		// Every test begins as a first run with a one-second wait.
		MarketingController.setIsAppFirstRun(true);
		MarketingController.setWaitTmer(1);
		serve(Files.readAllBytes(Paths.get("stubs/conversion/ad_network_ids.json")));
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The data field of each request that the server got. */
	private String[] received() {
		String all = requests.toString(StandardCharsets.UTF_8);
		// An empty log gives no entries, where splitting an empty string would give one empty
		// entry.
		return all.isEmpty() ? new String[0] : all.split("\n");
	}

	@Test
	public void aSignedPayloadIsPostedAndTheServersIdsStored() throws Exception {
		MarketingController.setReferrer(app, "utm_source=friends");
		MarketingController.conversionTrackAllNetworks(app, "GAME-KEY", "SECRET");
		// The wait timer is in seconds; advancing the main looper by it lets the delayed send go.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MarketingController.getWaitTmer()));
		// Polls until the controller no longer reports a pending registration.
		waitFor(() -> !Utils.hasRegisterConversionTracking(app));
		JSONObject data = new JSONObject(received()[0]);
		String payloadText = data.getString("payload");
		// The token is SHA-256 of the payload text followed by the secret, so any change to the
		// payload text, even spacing, changes the token.
		assertEquals(Utils.SHA("SHA-256", payloadText + "SECRET"), data.getString("token"));
		JSONObject payload = new JSONObject(payloadText);
		assertEquals("GAME-KEY", payload.getString("game_public_key"));
		assertEquals("com.evrevel.Knights", payload.getString("packagename"));
		assertEquals("1", payload.getString("is_first_run"));
		// The referrer arrives URL-encoded: = becomes %3D.
		assertEquals("utm_source%3Dfriends", payload.getString("referrer"));
		assertEquals("android", payload.getString("sdk_os"));

		// These values come from the ad_network_ids.json answer served in start.
		Map<String, String> flurry = Map.of("api_key", "FLURRY-KEY-1");
		Map<String, String> aarki = Map.of("security_key", "AARKI-SECRET-1", "app_id", "AARKI-APP-1");
		assertEquals(flurry, MarketingController.getsKeysForAdNetwork(app, "flurry"));
		assertEquals(Map.of("flurry", flurry, "aarki", aarki), MarketingController.getAllKeysFromAdNetworks(app));
		// The stored keys have also been handed to the ad SDK classes' static fields.
		assertEquals("FLURRY-KEY-1", FlurryAgent.sessionKey);
		assertEquals("AARKI-SECRET-1", AarkiContact.securityKey);
		assertEquals("AARKI-APP-1", AarkiContact.appId);
	}

	@Test
	public void theServerUrlIsTheOneGivenElseTheTargets() {
		MarketingController controller = MarketingController.getMarketingInstance();
		// The columns are target, given URL and expected URI: a non-empty URL wins for any target;
		// an empty or null one falls back, to http only for exactly development, since Development
		// and null both get https.
		String[][] cases = {
				{ "development", "http://127.0.0.1:1/x", "http://127.0.0.1:1/x" },
				{ "development", "", "http://tracking.example/api/conversion" },
				{ "production", null, "https://tracking.example/api/conversion" },
				{ "Development", null, "https://tracking.example/api/conversion" },
				{ null, null, "https://tracking.example/api/conversion" },
		};
		for (String[] c : cases) {
			controller.setServerUrl(c[0], c[1]);
			assertEquals(c[0] + " " + c[1], c[2], controller.createUri());
		}
	}

	@Test
	public void theFirstRunWaitsLaterRunsSendAtOnceWithExtraPairsOverridingAndIdsKept() throws Exception {
		// A two-second wait lets the test look in between.
		MarketingController.setWaitTmer(2);
		// The extra name-value pairs appear in the payload under their own names.
		MarketingController.conversionTrackAllNetworks(app, "GAME-KEY", "SECRET",
				List.of(new BasicNameValuePair("carrier", "Knights Mobile"), new BasicNameValuePair("campaign", "winter")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// This gives any background send time to reach the server before the check that nothing
		// arrived.
		Thread.sleep(300);
		assertEquals("nothing is sent before the wait is over", 0, received().length);
		// The second second completes the wait and lets the send go.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> !Utils.hasRegisterConversionTracking(app));
		JSONObject payload = new JSONObject(new JSONObject(received()[0]).getString("payload"));
		assertEquals("Knights Mobile", payload.getString("carrier"));
		assertEquals("winter", payload.getString("campaign"));

		// registered now: the next conversion is sent at once, and its answer's ids are not stored
		server.stop();
		// The new server answers with a different flurry key, OTHER, which must not replace the
		// stored one.
		serve("{\"ad_networks\":{\"flurry\":{\"api_key\":\"OTHER\"}},\"client_sdk_keys\":{}}".getBytes("UTF-8"));
		MarketingController.conversionTrackAllNetworks(app, "GAME-KEY", "SECRET");
		// No wait now: running the queued main-looper work is enough for the send.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> received().length == 2);
		// is_first_run is 0 once the first conversion has registered.
		assertEquals("0", new JSONObject(new JSONObject(received()[1]).getString("payload")).getString("is_first_run"));
		// This gives the answer time to be handled before the check that the stored key is still
		// FLURRY-KEY-1.
		Thread.sleep(300);
		assertEquals(Map.of("api_key", "FLURRY-KEY-1"), MarketingController.getsKeysForAdNetwork(app, "flurry"));
	}
}
