/*
 * Drives iglIAPManager against the billing store the game starts with. Products added in start are
 * requested, bought through the buy screen's result, found as owned, claimed and consumed. Each
 * step is checked by the engine line it produces, read after a mark taken just before the step.
 * The buy screen's answer is played by calling the activity's onActivityResult with the intent the
 * store would return.
 */
package com.evrevel.igl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evrevel.Knights.Knights;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** In-app purchases through the store's billing service. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
	private Knights knights;
	private final iglIAPManager iap = new iglIAPManager();

	@Before
	public void start() throws Exception {
		knights = Game.start().get();
		// Products are added after the game starts, so every test sees both ids in the store.
		Game.store.addProduct("gems_100", "100 Gems", "A pile of gems", "$0.99");
		Game.store.addProduct("gold_50", "50 Gold", "A bag of gold", "$1.99");
	}

	/**
	 * Builds purchase data JSON: the order id is the token prefixed with order-, and the developer
	 * payload's type 1, 100 gems, 0 gold, sale 5 and cost 99 come back in the claim line as 1 100
	 * 0 5 99.
	 */
	private static String purchase(String product, String packageName, int state, String token) throws Exception {
		return new JSONObject().put("orderId", "order-" + token).put("packageName", packageName).put("productId", product)
				.put("purchaseTime", 1700000000000L).put("purchaseState", state).put("purchaseToken", token)
				.put("developerPayload", "{\"type\":1,\"gem\":100,\"gold\":0,\"sale\":5,\"cost\":99}").toString();
	}

	@Test
	public void requestedProductsReachTheEngine() throws Exception {
		long mark = Game.mark();
		iap.requestProducts(new String[] { "gems_100", "gold_50" });
		// Ids, titles, descriptions and prices arrive as four bracketed lists in the order the ids
		// were asked for.
		assertEquals("requestProductsRecived [ \"gems_100\" \"gold_50\" ] [ \"100 Gems\" \"50 Gold\" ]"
				+ " [ \"A pile of gems\" \"A bag of gold\" ] [ \"$0.99\" \"$1.99\" ]", Game.await(mark, "requestProductsRecived"));
	}

	@Test
	public void theBuyScreensResultGivesSuccessOrFailure() throws Exception {
		iap.purchaseProduct("gems_100", 1, 100, 0, 0, 99);
		// The buy request may be launched later, so the test polls until the activity's shadow
		// records it.
		Game.waitFor(() -> shadowOf(knights).getLastIntentSenderRequest() != null);
		ShadowActivity.IntentSenderRequest buy = shadowOf(knights).getLastIntentSenderRequest();
		assertEquals(iglIAPManager.iapRequestCode, buy.requestCode);

		String bought = purchase("gems_100", "com.evrevel.Knights", 0, "tok1");
		long mark = Game.mark();
		// Response code 0, the game's own package and purchase state 0 make the success case; the
		// signature and the raw data string reach the engine unchanged.
		knights.onActivityResult(buy.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", bought).putExtra("INAPP_DATA_SIGNATURE", "sig1"));
		assertEquals("purchaseProductSucceeded \"gems_100\" \"order-tok1\" 1700000000000 \"tok1\" \"sig1\" \"" + bought + "\"",
				Game.await(mark, "purchaseProductSucceeded"));
		assertTrue("the splash stays away on return", knights.m_blockSplashScreen);

		// There are four failures: a cancelled result with no data, a purchase for another
		// package, purchase state 1, and data that isn't JSON.
		Intent[] failures = {
				null, // cancelled
				new Intent().putExtra("INAPP_PURCHASE_DATA", purchase("gems_100", "com.other.game", 0, "tok2")),
				new Intent().putExtra("INAPP_PURCHASE_DATA", purchase("gems_100", "com.evrevel.Knights", 1, "tok3")),
				new Intent().putExtra("INAPP_PURCHASE_DATA", "{not json"),
		};
		for (Intent data : failures) {
			mark = Game.mark();
			// Only the null entry is sent as RESULT_CANCELED; the rest come back OK and must be
			// rejected by their content.
			knights.onActivityResult(buy.requestCode, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
			// Exactly one purchase line, the failure, must follow each result; a success or a
			// second report would change the list.
			assertEquals(String.valueOf(data), List.of("purchaseProductFailed"),
					Game.since(mark).stream().filter(l -> l.startsWith("purchase")).collect(Collectors.toList()));
		}
	}

	@Test
	public void ownedPurchasesAreDeliveredConsumedAndClaimed() throws Exception {
		String owned = purchase("gold_50", "com.evrevel.Knights", 0, "tok9");
		// Owning gold_50 before buying makes the store answer the buy request with already owned.
		Game.store.addPurchase(owned, "sig9");

		long mark = Game.mark();
		// No buy screen takes part: the owned purchase is reported as a success with its stored
		// data and signature.
		iap.purchaseProduct("gold_50", 1, 0, 50, 0, 199);
		assertEquals("purchaseProductSucceeded \"gold_50\" \"order-tok9\" 1700000000000 \"tok9\" \"sig9\" \"" + owned + "\"",
				Game.await(mark, "purchaseProductSucceeded"));

		mark = Game.mark();
		// The unconsumed purchase is claimed with the developer payload's five numbers appended.
		iap.checkForUnConsumedProducts();
		assertEquals("claimUnconsume \"gold_50\" \"order-tok9\" 1700000000000 \"tok9\" \"sig9\" \"" + owned + "\" 1 100 0 5 99",
				Game.await(mark, "claimUnconsume"));

		mark = Game.mark();
		iap.consumeProduct("tok9");
		assertEquals("consumeProductSucceeded \"tok9\"", Game.await(mark, "consumeProductSucceeded"));
		mark = Game.mark();
		// The first consume removed the token, so the second finds nothing owned and fails.
		iap.consumeProduct("tok9");
		Game.await(mark, "consumeProductFailed");
	}
}
