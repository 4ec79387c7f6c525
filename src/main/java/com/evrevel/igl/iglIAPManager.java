/*
 * Wraps the store's in-app billing service so native game code can list products, buy them,
 * consume them and recover purchases it never received. StartIInAppBillingService binds the
 * service and records the activity, and the connection callback fills s_Service later, so every
 * request method relies on that bind having completed. Each request runs its binder calls on a
 * fresh thread and reports back through the static native callbacks at the end of the class. A
 * purchase either finishes in onActivityResult once the store's purchase screen returns, or in the
 * already-owned lookup inside purchaseProduct.
 */
package com.evrevel.igl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class iglIAPManager {

	/**
	 * Passed as the request code when the purchase screen is launched. onActivityResult ignores
	 * any result that carries a different code.
	 */
	public static final int iapRequestCode = 10051005;
	/**
	 * Binder proxy to the billing service. It is null until onServiceConnected runs after the
	 * asynchronous bind, and it is set back to null on disconnect. Every request method
	 * dereferences it on its worker thread.
	 */
	public static IInAppBillingService s_Service = null;	 
	/**
	 * Set only by StartIInAppBillingService. It supplies the package name for each billing call,
	 * launches the purchase screen and owns the service binding.
	 */
	public static iglActivity s_activity = null;
	private static Handler s_Handler = null;

    static ServiceConnection s_ServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            s_Service = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            s_Service = IInAppBillingService.Stub.asInterface(service);
        }
    };
    
	/**
	 * Call this before any request method. The intent is restricted to the store package, and
	 * BIND_AUTO_CREATE starts the service if it is not already running. bindService returns at
	 * once, so s_Service stays null until the connection callback fires.
	 */
	public static void StartIInAppBillingService(iglActivity activity)
	{
		s_activity = activity;
		s_Handler = new Handler();
		s_activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                s_ServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	public static void StopIInAppBillingService()
	{
		// Unbinds only after a start has recorded an activity. s_Service is not cleared here.
		if (s_ServiceConn != null && s_activity != null) {
			s_activity.unbindService(s_ServiceConn);
		}
	}
	
	/**
	 * Sends the SKU ids in one getSkuDetails call on a background thread. It fills four parallel
	 * arrays in the order of DETAILS_LIST, so two returned entries give arrays of length 2,
	 * index-aligned. A non-zero response code, a RemoteException or a malformed detail entry
	 * triggers requestProductsFailed instead.
	 */
	public void requestProducts(String[] sku_array)
    {
    	final ArrayList<String> skuList = new ArrayList<String> (Arrays.asList(sku_array));
    	final Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

    	Thread t = new Thread(new Runnable() {
    		public void run() {
    			try {
    				// Uses billing API version 3 and the "inapp" item type, which covers managed
    				// one-time products.
    				Bundle skuDetails = s_Service.getSkuDetails(3, s_activity.getPackageName(), "inapp", querySkus);
    				int response = skuDetails.getInt("RESPONSE_CODE");
    				if (response == 0) {
    					ArrayList <String>responseList = skuDetails.getStringArrayList("DETAILS_LIST");
    					int numResponses = responseList.size();
    					
    					String[] productIDs = new String[numResponses];
    					String[] productPrices = new String[numResponses];
    					String[] productNames = new String[numResponses];
    					String[] productDescriptions = new String[numResponses];
    					
    					int i = 0;
    					for (String thisResponse : responseList) {
    						JSONObject object = new JSONObject(thisResponse);
    						productIDs[i] 			= object.getString("productId");
    						productPrices[i] 		= object.getString("price");
    						productNames[i] 		= object.getString("title");
    						productDescriptions[i] 	= object.getString("description");
    						i++;
    					}
    					// The callback takes names and descriptions before prices, which is not
    					// the order the arrays were filled. An empty DETAILS_LIST still reports
    					// success, with zero-length arrays.
    					requestProductsRecived(productIDs,productNames,productDescriptions,productPrices);
    					
    					return;
    				}
    				requestProductsFailed();
					return;
    			}
    			catch (RemoteException e) {
    				e.printStackTrace();
    				requestProductsFailed();
    			}
    			catch (JSONException e) {
    				e.printStackTrace();
    				requestProductsFailed();
    			}
    		}
    	});
    	t.start();
    }
	
	/**
	 * Asks for a buy intent on a background thread. The five ints are packed into the developer
	 * payload, for example {"type":2,"gem":50,"gold":0,"sale":0,"cost":99}.
	 * checkForUnConsumedProducts reads them back later from the stored purchase.
	 */
	public void purchaseProduct(final String product, final int type, final int gem_amount, final int gold_amount, final int sale_amount, final int iCost)
	{
    	Thread t = new Thread(new Runnable() {
    		public void run() {
    			try {
    				JSONObject dev_json = new JSONObject();
    				dev_json.put("type", 	type);
    				dev_json.put("gem", 	gem_amount);
    				dev_json.put("gold", 	gold_amount);
    				dev_json.put("sale", 	sale_amount);
    				dev_json.put("cost", 	iCost);
					String developerPayload = dev_json.toString();
					
    				Bundle buyIntentBundle = s_Service.getBuyIntent(3, s_activity.getPackageName(), product, "inapp", developerPayload);
					// Response 0 launches the purchase screen and response 7 means the item is
					// already owned. Any other code, or an exception, reports failure.
					switch(buyIntentBundle.getInt("RESPONSE_CODE")) {
						case(0):
							PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
							// The result comes back with iapRequestCode, which onActivityResult
							// matches. The fill-in intent is empty and the flag masks and values
							// are zero.
							s_activity.startIntentSenderForResult(pendingIntent.getIntentSender(), iapRequestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

							return;
						case(7):
							// Already owned: look the purchase up so it can still be delivered
							String continuationToken = null;
							// Walks through every page of owned items. The loop stops when a page
							// returns no continuation token.
							do {
								Bundle ownedItems = s_Service.getPurchases(3, s_activity.getPackageName(), "inapp", continuationToken);
								int response = ownedItems.getInt("RESPONSE_CODE");
								if (response == 0) {
									ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
									ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
									ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
									continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
									
									// The SKU, data and signature lists are index-aligned, so
									// index i describes one purchase.
									for (int i = 0; i < purchaseDataList.size(); ++i) {
										if (ownedSkus.get(i).equals(product)) {
											String purchaseData = purchaseDataList.get(i);
											String signature;
						    				// If the service returns no signature list, the
						    				// success callback receives an empty signature.
						    				if(signatureList == null)
						    					signature = "";
						    				else
						    					signature = signatureList.get(i);
											try {
												JSONObject jo = new JSONObject(purchaseData);
												String prod_id = jo.getString("productId");
												String orderId = jo.getString("orderId");
												long purchaseTime = Long.parseLong(jo.getString("purchaseTime"));
												int pur_state = Integer.parseInt(jo.getString("purchaseState"));
												String pur_token = jo.getString("purchaseToken");
												  
												// Only purchaseState 0 (purchased) counts. The first
												// match reports success and ends the thread. A
												// malformed entry or any other state keeps the
												// search going.
												if(pur_state == 0)
												{
													purchaseProductSucceeded(prod_id,orderId,purchaseTime,pur_token,signature,purchaseData);
													return;
												}
											}
											catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
							while (continuationToken != null);
						// Also reached by fall-through from case 7 when no owned entry matched, so
						// an unresolved already-owned response ends in failure.
						default:
							purchaseProductFailed();
							return;
					}
    			}
    			catch (RemoteException e) {
    				e.printStackTrace();
					purchaseProductFailed();
				}
    			catch (IntentSender.SendIntentException e) {
    				e.printStackTrace();
					purchaseProductFailed();
				}
				catch (JSONException e) {
					e.printStackTrace();
					purchaseProductFailed();
				}
    		}
    	});
    	t.start();
	}
	
	/**
	 * Consumes the purchase with the given token on a background thread. Response 0 reports
	 * success and echoes the token back; any other code or a RemoteException reports failure.
	 */
	public void consumeProduct(String pur_token)
	{
		final String token = pur_token;
		
    	Thread t = new Thread(new Runnable() {
    		public void run() {
    			try {
    				int response = s_Service.consumePurchase(3, s_activity.getPackageName(), token);
    				if (response == 0) {
    					consumeProductSucceeded(token);
    				}
    				else
    				{
    					consumeProductFailed();
    				}
    			}
    			catch (RemoteException e) {
    				e.printStackTrace();
					consumeProductFailed();
    			}            	
    		}
    	});
    	t.start();
	}
	
    /**
     * Looks through owned items for one still in the purchased state and reports the first one
     * whose payload parses, through claimUnconsume, then returns. A single call therefore reports
     * at most one item. Errors are only printed, so nothing is reported when none is found.
     */
    public void checkForUnConsumedProducts()
    {
    	Thread t = new Thread(new Runnable() {
    		public void run() {
    			try {
    				String continuationToken = null;
    				do {
    					Bundle ownedItems = s_Service.getPurchases(3, s_activity.getPackageName(), "inapp", continuationToken);
    					int response = ownedItems.getInt("RESPONSE_CODE");
    					if (response == 0) {
    						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    						ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
    						continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
    						
    						for (int i = 0; i < purchaseDataList.size(); ++i) {
    							String purchaseData = purchaseDataList.get(i);
    		    				String signature;
    		    				if(signatureList == null)
    		    					signature = "";
    		    				else
    		    					signature = signatureList.get(i);
    							try {
    								JSONObject jo = new JSONObject(purchaseData);
									String prod_id = jo.getString("productId");
									String orderId = jo.getString("orderId");
									long purchaseTime = Long.parseLong(jo.getString("purchaseTime"));
									int pur_state = Integer.parseInt(jo.getString("purchaseState"));
									String pur_token = jo.getString("purchaseToken");
    								// The payload is the JSON written by purchaseProduct. A
    								// missing key or non-JSON payload throws JSONException, and
    								// that entry is skipped.
    								String developerPayload = jo.getString("developerPayload");
    								if(pur_state == 0)
    								{
    									JSONObject dev_json = new JSONObject(developerPayload);
    									
    									int type 			= dev_json.getInt("type");
        								int gem_amount 		= dev_json.getInt("gem");
        								int gold_amount 	= dev_json.getInt("gold");
        								int sale_amount 	= dev_json.getInt("sale");
        								int iCost 			= dev_json.getInt("cost");
        								
    									claimUnconsume(prod_id,orderId,purchaseTime,pur_token,signature,purchaseData,type,gem_amount,gold_amount,sale_amount,iCost);
    									return;
    								}
    							}
    							catch (JSONException e) {
    								e.printStackTrace();
    							}
    						}
    					}
    				}
    				while (continuationToken != null);
    			}
    			catch (RemoteException e) {
    				e.printStackTrace();
    			}
    		}
    	});
    	t.start();
    }

    /**
     * Handles only results tagged with iapRequestCode. Every other path reports through
     * purchaseProductSucceeded or purchaseProductFailed.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		if (requestCode == iapRequestCode) {
			
        	// Set for every billing result, before the outcome is examined.
        	s_activity.m_blockSplashScreen = true;
			
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// A missing RESPONSE_CODE extra defaults to 0 and is treated as success.
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				switch(responseCode)
				{
					case(0):
						break;
					// An already-owned result goes on to parse the returned purchase data, the
					// same as a success.
					case(7):
						Log.d("iglIAP","Item already owned - tring to reconsume");
						break;
					default:
						purchaseProductFailed();
						return;
				}
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String orderId = jo.getString("orderId");
					String packageName = jo.getString("packageName");
					String prod_id = jo.getString("productId");
					long purchaseTime = Long.parseLong(jo.getString("purchaseTime"));
					int pur_state = Integer.parseInt(jo.getString("purchaseState"));
					String pur_token = jo.getString("purchaseToken");
					// Purchase data naming another package counts as a failure.
					if(!packageName.equals(s_activity.getPackageName()))
					{
						purchaseProductFailed();
					}
					else
					{
						switch(pur_state)
						{
							case(0):
								purchaseProductSucceeded(prod_id,orderId,purchaseTime,pur_token,signature,purchaseData);
								break;
							default:
								purchaseProductFailed();
								break;
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					purchaseProductFailed();
				}
				
			}
			else
			{
				purchaseProductFailed();
			}
		}
    }
    
    /**
     * Implemented in native code through JNI. Calls from the request methods arrive on their
     * worker threads.
     */
    private static native void purchaseProductSucceeded(String product,String orderID,long pur_time,String pur_token,String pur_sig,String pur_data);
    private static native void purchaseProductFailed();
    private static native void consumeProductSucceeded(String pur_token);
    private static native void consumeProductFailed();
    private static native void requestProductsRecived(String[] productIDs, String[] productNames, String[] productDescriptions, String[] productPrices);
    private static native void requestProductsFailed();
    private static native void claimUnconsume(String product,String orderID,long pur_time,String pur_token,String pur_sig,String pur_data,int type, int gem, int gold, int sale, int cost);
}
