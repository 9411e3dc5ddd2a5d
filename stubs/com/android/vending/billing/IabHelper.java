// Stand-in for the Google Play in-app billing helper and the Play billing service (billing is not
// here). Setup succeeds. The store holds only what a test's own calls put in it (putSkuDetails,
// putPurchase, setPaid), by default nothing: an inventory query answers those details and
// purchases, and a purchase answers unpaid (a failed IabResult, no Purchase) unless its SKU was
// marked paid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final String TAG = "IabHelper";
    private static final Map<String, SkuDetails> sStoreDetails = new HashMap<String, SkuDetails>();
    private static final Set<String> sPaidSkus = new HashSet<String>();
    private static final Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();

    private boolean mDebugLog = false;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    // The store's side, set by a test's own calls only.
    public static void putSkuDetails(SkuDetails details) {
        sStoreDetails.put(details.getSku(), details);
    }

    public static void putPurchase(Purchase purchase) {
        sPurchases.put(purchase.getSku(), purchase);
    }

    public static void setPaid(String sku) {
        sPaidSkus.add(sku);
    }

    public static void clearStore() {
        sStoreDetails.clear();
        sPaidSkus.clear();
        sPurchases.clear();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * This answers before returning, unlike the real helper, which queries on a thread of its own
     * and answers later.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (Purchase purchase : sPurchases.values()) {
            inventory.addPurchase(purchase);
        }
        if (querySkuDetails) {
            Set<String> skus = new HashSet<String>(moreSkus);
            skus.addAll(sPurchases.keySet());
            for (String sku : skus) {
                if (sStoreDetails.containsKey(sku)) {
                    inventory.addSkuDetails(sStoreDetails.get(sku));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    /**
     * This answers at once with no purchase screen, unlike the real helper, which answers through
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("launchPurchaseFlow(" + sku + ", " + requestCode + ")");
        if (sPaidSkus.contains(sku)) {
            Purchase purchase = new Purchase(sku);
            sPurchases.put(sku, purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase of " + sku + " not paid"), null);
        }
    }

    // No purchase flow runs through an activity here, so no result is ever this helper's.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("handleActivityResult(" + requestCode + ", " + resultCode + ")");
        return false;
    }

    public void dispose() {
        logDebug("dispose()");
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
