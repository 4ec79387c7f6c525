package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store app's billing service, which can't be had here: an in-memory store that
 * answers unpaid. It knows the products that addProduct gives it and the purchases that a test's
 * own addPurchase gives it; it never makes a purchase by itself. The buy screen's result comes from
 * whoever plays the store's screen, through the activity's onActivityResult.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {
	private static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context m_context;
	private final Map<String, JSONObject> m_products = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases by token: product id, purchase data and signature. */
	private final Map<String, String[]> m_owned = new LinkedHashMap<String, String[]>();

	public InAppBillingStandIn(Context context) {
		m_context = context;
	}

	public synchronized void addProduct(String id, String title, String description, String price) throws JSONException {
		m_products.put(id, new JSONObject().put("productId", id).put("type", "inapp")
				.put("title", title).put("description", description).put("price", price));
	}

	/** Makes a purchase owned; only a test's own call does this. */
	public synchronized void addPurchase(String purchaseData, String signature) throws JSONException {
		JSONObject data = new JSONObject(purchaseData);
		m_owned.put(data.getString("purchaseToken"), new String[] { data.getString("productId"), purchaseData, signature });
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (m_products.containsKey(id)) {
				details.add(m_products.get(id).toString());
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (isOwned(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
		} else if (!m_products.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		} else {
			Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
			answer.putInt("RESPONSE_CODE", OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : m_owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return m_owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private boolean isOwned(String sku) {
		for (String[] purchase : m_owned.values()) {
			if (purchase[0].equals(sku)) {
				return true;
			}
		}
		return false;
	}
}
