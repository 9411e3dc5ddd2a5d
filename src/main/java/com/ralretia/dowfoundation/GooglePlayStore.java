/*
 * Implements the app-store interface over Google Play in-app billing through IabHelper. A
 * process-wide instance comes from createGooglePlayStore, and linkJNI later attaches a native
 * counterpart to it. Items register themselves and get a SKU from a setStoreData mapping or from
 * the package name. retrieveInfo sets up billing and queries every registered SKU, plus the
 * subscriber-mode SKU when the build flag is on. The listener then fills in each item, pushes it
 * to native, and calls nativeInAppPurchasesUpdatedFromStore. buyProduct starts the purchase flow,
 * and its result reaches mPurchaseFinishedListener through handleActivityResult.
 */
package com.ralretia.dowfoundation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GooglePlayStore implements AppStoreInterface {
	private Activity activity;
	private boolean isReady = false;
	private IabHelper mHelper;
	private boolean fLogDebug = false;
	private long fCounterpart = 0;
	private boolean mIsSubscriberMode = false;
	/**
	 * Keyed by computed SKU; if two items share a SKU, the later registration replaces the earlier
	 * one.
	 */
	private Map<String, AppStoreItem> skuToStoreItemDictionary;
	/**
	 * Explicit identifier-to-SKU overrides. They must be set before an item is constructed,
	 * because the SKU is computed once at registration.
	 */
	private Map<String, String> inAppIdentifierToSKU;
	private String appPackageName;
	/**
	 * Passed to launchPurchaseFlow so IabHelper can recognise the purchase result in
	 * handleActivityResult.
	 */
	static final int RC_REQUEST = 10002;
	private static GooglePlayStore s_GooglePlayStore = null;

	public GooglePlayStore(Activity iActivity, Context iContext, boolean iLogDebug, String iBase64EncodedPublicKey) {
		fLogDebug = iLogDebug;
		activity = iActivity;
		skuToStoreItemDictionary = new HashMap<String , AppStoreItem>();
		inAppIdentifierToSKU = new HashMap<String , String>();

		appPackageName = iContext.getPackageName();

		mHelper = new IabHelper(iContext, iBase64EncodedPublicKey);
		mHelper.enableDebugLogging(fLogDebug);
	}

	/**
	 * Requires createGooglePlayStore to have run; with assertions disabled, a missing instance
	 * throws NullPointerException here.
	 */
	public static GooglePlayStore linkJNI(long lCounterpart) {

		assert(s_GooglePlayStore != null);
		s_GooglePlayStore.setCounterpart(lCounterpart);

		return s_GooglePlayStore;
	}

	public static GooglePlayStore getGooglePlayStore() {
		return s_GooglePlayStore;
	}

	private void setCounterpart(long iCounterpart) {
		fCounterpart = iCounterpart;
	}

	public static GooglePlayStore createGooglePlayStore(Activity iActivity, Context iContext, boolean iLogDebug, String iBase64EncodedPublicKey) {
		// Returns the existing instance and ignores the new arguments. After dispose, a fresh
		// instance is built.
		if (s_GooglePlayStore == null) {
			s_GooglePlayStore = new GooglePlayStore(iActivity, iContext, iLogDebug, iBase64EncodedPublicKey);
		}

		return s_GooglePlayStore;
	}

	public void registerAppStoreItem(AppStoreItem item) {
		computeSkuOfItem( item );

		skuToStoreItemDictionary.put(item.getSku(), item);
	}

	/**
	 * A mapping wins. Otherwise package "com.example.game" with identifier "Gold_Pack" yields
	 * "com.example.game.gold_pack".
	 */
	private void computeSkuOfItem(AppStoreItem item) {
		String sku = inAppIdentifierToSKU.get(item.getIdentifier());
		// sku in the google play store must be lower case!
		if (sku == null) {
			sku = appPackageName + "." + item.getIdentifier().toLowerCase();
		}

		item.setSku(sku);
	}

	public boolean isSubscriberMode() {
		return mIsSubscriberMode;
	}

	public void retrieveInfo() {

		// Setup is asynchronous, and products are queried only after it succeeds. A failure is
		// only logged, and isReady stays false.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					Log.i("GooglePlayStore", "onIabSetupFinished.");
					retrieveAppStoreProducts();
				}
				else {
					Log.e("GooglePlayStore", "onIabSetupFinished, problem setting up in-app billing: " + result);
				}
			}
		});

	}

	public void setStoreData(String identifier, String sku )
	{
		Log.d("GooglePlayStore", "map " + identifier + " with sku " +  sku );
		inAppIdentifierToSKU.put(identifier, sku);
	}

	private void retrieveAppStoreProducts() {
		// The keys are copied so that adding the subscriber SKU does not touch the dictionary.
		List<String> skuList = new ArrayList<String>(	skuToStoreItemDictionary.keySet() );

		// Both build config values must exist with these types. A missing flag fails when unboxed,
		// and a wrong type throws ClassCastException.
		final boolean nboEnable = (boolean)SystemUtils.getBuildConfigValue("NBOEnable");
		final String nboSubscriberModeName = (String)SystemUtils.getBuildConfigValue("NBOSubscriberModeName");

		if (nboEnable) {
			skuList.add(nboSubscriberModeName);
		}
		// true asks IabHelper to fetch SKU details along with the owned purchases.
		mHelper.queryInventoryAsync(true,
				skuList,
				mRetrieveAppStoreDigitalProductsListener);
	}

	IabHelper.QueryInventoryFinishedListener mRetrieveAppStoreDigitalProductsListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isSuccess()) {
				// Set on any successful query, even if some SKUs turn out unknown.
				isReady = true;

				final boolean nboEnable = (boolean)SystemUtils.getBuildConfigValue("NBOEnable");
				final String nboSubscriberModeName = (String)SystemUtils.getBuildConfigValue("NBOSubscriberModeName");

				// Subscriber mode turns on only when the SKU has details and a purchase exists;
				// nothing here turns it off.
				if (nboEnable && inventory.hasDetails(nboSubscriberModeName)) {
					Purchase purchase = inventory.getPurchase(nboSubscriberModeName);
					if( purchase != null && verifyDeveloperPayload(purchase)) {
						Log.i("GooglePlayStore", "NBO Subscribers Enable "  );
						mIsSubscriberMode = true;
					}
					else
					{
						Log.i("GooglePlayStore", "NBO Subscribers Disable - regular Mode "  );
					}
				}

				Set<String> skuSet = skuToStoreItemDictionary.keySet();
				for ( String sku : skuSet ) {
					if (sku == nboSubscriberModeName)
						continue;

					// A SKU without details is logged and keeps its earlier fields, and nothing is
					// pushed to native for it.
					if ( inventory.hasDetails(sku) ) {
						SkuDetails item = inventory.getSkuDetails(sku);
						Log.i("GooglePlayStore", "Retrieved Item: " + sku + " - " + item.getPrice());
						AppStoreItem appInstoreItem = skuToStoreItemDictionary.get(sku);
						appInstoreItem.setTitle(item.getTitle());
						appInstoreItem.setDescription(item.getDescription());
						appInstoreItem.setLocalizedPrice(item.getPrice());
						appInstoreItem.setClearedForSale(true);
						appInstoreItem.setPriceAmount(item.getPriceAmount());
						appInstoreItem.setCurrencyCode(item.getCurrencyCode());
						// Resetting first replaces any earlier ePurchasing or ePurchased with the
						// store's current view of ownership.
						appInstoreItem.setStatus(AppStoreItem.EStatus.eNotPurchased);

						// check if not already purchased
						Purchase purchase = inventory.getPurchase(sku);
						if( purchase != null && verifyDeveloperPayload(purchase)) {
							Log.i("GooglePlayStore", "already own " + sku );
							appInstoreItem.setStatus(AppStoreItem.EStatus.ePurchased);
						}
						// Info is sent before status. A single summary call follows the loop, even
						// when no SKU matched.
						appInstoreItem.updateNativeInfo();
						appInstoreItem.updateNativeStatus();
					}
					else {
						Log.e("GooglePlayStore", "retrieveAppStoreDigitalProducts - Unkown sku: " + sku);
					}
				}
				nativeInAppPurchasesUpdatedFromStore();
			}
			else {
				Log.e("GooglePlayStore", "retrieveAppStoreDigitalProducts Failed");
				Log.e("GooglePlayStore", result.toString());
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase p)
	{
		return true;
	}

	public void buyProduct(AppStoreItem item) {
		if (item == null) {
			return;
		}

		Log.i("GooglePlayStore", "Buy " + item.getSku());
		// The developer payload is an empty string; the result arrives in
		// mPurchaseFinishedListener once the activity forwards it.
		mHelper.launchPurchaseFlow(activity, item.getSku(), RC_REQUEST, mPurchaseFinishedListener, "");
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isSuccess()) {
				String sku = purchase.getSku();
				AppStoreItem appInstoreItem = skuToStoreItemDictionary.get(sku);
				if( verifyDeveloperPayload(purchase) ) {
					appInstoreItem.setStatus(AppStoreItem.EStatus.ePurchased);
					Log.i("GooglePlayStore", "Purchased Item " + sku );
					// On success the status is set first, then the purchase is reported, the
					// status is pushed, and the summary update runs.
					appInstoreItem.reportSuccessfulPurchase();
					appInstoreItem.updateNativeStatus();
					nativeInAppPurchasesUpdatedFromStore();
				}
				else {
					appInstoreItem.setStatus(AppStoreItem.EStatus.eNotPurchased);
					Log.e("GooglePlayStore", "onIabPurchaseFinished Failed Bad Payload " + result.getMessage() );
					appInstoreItem.reportFailedPurchase();
					appInstoreItem.updateNativeStatus();
				}
			}
			else {
				Log.e("GooglePlayStore", "onIabPurchaseFinished Failed " + result.getMessage() );
				// make sure to get back all purchase items to their real state
				for ( AppStoreItem item : skuToStoreItemDictionary.values() ) {
					if( item.getStatus() == AppStoreItem.EStatus.ePurchasing )
						item.reportFailedPurchase();
					if( item.getStatus() != AppStoreItem.EStatus.ePurchased ) {
						item.setStatus(AppStoreItem.EStatus.eNotPurchased);
						item.updateNativeStatus();
					}
				}
			}
		}
	};

	/**
	 * Clears the singleton so createGooglePlayStore builds a new one. This instance's billing
	 * calls must not be used afterwards.
	 */
	public void dispose() {
		if (mHelper != null) 
			mHelper.dispose();
		mHelper = null;
		s_GooglePlayStore = null;
	}

	public boolean isReady() {
		return isReady;
	}

	/**
	 * Returns whether IabHelper consumed the result. The activity must forward its results here
	 * for purchase callbacks to fire.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void rateApp() {
		String appPackageName = activity.getPackageName();
		try {        	
			// The market: URI opens the Play Store app. If no activity handles it, the web page is
			// opened instead, and that second start is not guarded.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName))); 
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))); 
		}
	}

	public native void nativeInAppPurchasesUpdatedFromStore();
}
