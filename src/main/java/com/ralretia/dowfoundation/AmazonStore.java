/*
 * Bridges the Amazon in-app purchasing service to native code through one shared instance that
 * registers itself as the PurchasingService listener. Items are indexed by SKU at registration, so
 * setStoreData mappings must come first. A user lookup authenticates the shared AmazonUser,
 * retrieveInfo requests product data (deferred until authentication), and the product data
 * response fills the items and then requests purchase updates, which mark owned items and are
 * fetched page by page. buyProduct starts a purchase whose outcome arrives in onPurchaseResponse,
 * and each response pushes item status back to native code.
 */
package com.ralretia.dowfoundation;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

//===============================================================================================
// AmazonStore
//===============================================================================================
public class AmazonStore implements PurchasingListener, AppStoreInterface {
    //-------------------------------------------------------------------------------------------
    // JNI Callbacks
    //-------------------------------------------------------------------------------------------
    public native void nativeInAppPurchasesUpdatedFromStore();

    //-------------------------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------------------------
    private static AmazonStore s_AmazonStore = null;
    private String              AppKey = "YOUR_AMAZON_APP_KEY";
    /**
     * Keyed by the SKU computed at registration; a second item with the same SKU replaces the
     * first.
     */
    private Map<String, AppStoreItem> skuToStoreItemDictionary;
    /**
     * Identifier-to-SKU overrides from setStoreData, consulted only when an item is registered.
     */
    private Map<String, String> inAppIdentifierToSKU;
    /**
     * Set on the first successful product data response and never cleared.
     */
    private boolean             isReady = false;
    private String              appPackageName;
    private long                fCounterpart = 0;
    /**
     * Set when retrieveInfo runs before authentication and never reset, so every later successful
     * user response requests product data again.
     */
    private boolean             shouldRetrieveInfoAfterAuthentication = false;
    private Context             fContext;

    public AmazonStore(Context context) {
        fContext = context;
        skuToStoreItemDictionary = new HashMap<String, AppStoreItem>();
        inAppIdentifierToSKU = new HashMap<String, String>();
        appPackageName = context.getPackageName();

        // All purchasing responses are delivered to the instance registered here.
        PurchasingService.registerListener(fContext, this);
    }

    public static AmazonStore  linkJNI(long     iCounterpart) {
        // createAmazonStore must have run first; otherwise s_AmazonStore is null.
        assert(s_AmazonStore != null);
        s_AmazonStore.setCounterpart(iCounterpart);
        return s_AmazonStore;
    }

    public static AmazonStore  getAmazonStore() {
        return s_AmazonStore;
    }

    private void setCounterpart(long iCounterpart) {
        fCounterpart = iCounterpart;
    }

    public static AmazonStore createAmazonStore(Context context) {
        // Only the first context is used; later calls return the existing instance unchanged.
        if (s_AmazonStore == null) {
            s_AmazonStore = new AmazonStore(context);
        }

        return s_AmazonStore;
    }

    //-------------------------------------------------------------------------------------------
    // User management
    //-------------------------------------------------------------------------------------------

    public static void retrieveCurrentUserDigital() {
        // Relies on AmazonUser.createAmazonUser having run, because the user singleton is used
        // directly.
        AmazonUser user = AmazonUser.getAmazonUser();

        // Unauthenticate
        user.setPlatformUserId("");
        // Clearing the flag also fires any pending native authentication callback from
        // AmazonUser.setAuthenticated, before the user data arrives.
        user.setAuthenticated(false);

        // This method initiates the get user process and returns immediately.
        // onUserDataResponse() will be called when the user data has been retrieved.
        PurchasingService.getUserData();
    }

    // Called once we have received data form Amazon's backend about the user
    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // On success the user is marked authenticated and a deferred retrieveInfo is resumed;
        // otherwise the flag stays false.
        AmazonUser user = AmazonUser.getAmazonUser();

        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            // Authenticate
            String currentUser = response.getUserData().getUserId();
            user.setPlatformUserId(currentUser);
            user.setAuthenticated(true);
            android.util.Log.d("AmazonStore", "onGetUserIdResponse - User = " + currentUser);

            // Pick up where we left
            if (shouldRetrieveInfoAfterAuthentication) {
                retrieveInfo();
            }
        } else {
            android.util.Log.e("AmazonStore", "onGetUserIdResponse: Unable to get user ID");
            user.setAuthenticated(false);
        }
    }

    //-------------------------------------------------------------------------------------------
    // Storage preferences
    //-------------------------------------------------------------------------------------------

    @Override
    public void registerAppStoreItem(AppStoreItem item) {
        // Change the SKU if we have the corresponding information
        computeSkuOfItem(item);

        // The SKU must be computed before the put because it is the map key.
        skuToStoreItemDictionary.put(item.getSku(), item);
    }

    private SharedPreferences getPreferences(Context context) {
        // One private preferences file named after the class, "AmazonStore".
        return context.getSharedPreferences(AmazonStore.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private String prefKeyForItem(AppStoreItem item) {
        // Stored flags are per item and per user: identifier "Gold" with user id "u1" gives
        // "Is_Gold_Purchased_u1"; a null user id is concatenated as "null".
        return "Is_" + item.getIdentifier() + "_Purchased_" + AmazonUser.getAmazonUser().getPlatformUserId();
    }

    private void computeSkuOfItem(AppStoreItem item) {
        // Use the SKU mapped to the identifier, otherwise derive one from the package name
        String sku = inAppIdentifierToSKU.get(item.getIdentifier());
        // With package "app.pkg" and identifier "Gold" and no mapping, the SKU is "app.pkg.gold".
        if (sku == null) sku = appPackageName + "." + item.getIdentifier().toLowerCase();
        item.setSku(sku);
    }

    public void retrieveInfo() {
        // Product data is only requested once the user is authenticated.
        if (AmazonUser.getAmazonUser().authenticated()) {
            android.util.Log.d("AmazonStore","retrieveInfo");
            Set<String> skuSet = skuToStoreItemDictionary.keySet();
            // Requests every registered SKU at once; results arrive in onProductDataResponse.
            PurchasingService.getProductData(skuSet);
        } else {
            android.util.Log.d("AmazonStore","retrieveInfo delayed: store authentication is not finished");
            shouldRetrieveInfoAfterAuthentication = true;
        }
    }

    public void setStoreData(String identifier, String sku) {
        android.util.Log.d("AmazonStore","map " + identifier + " with sku " + sku);
        // Affects only items registered after this call; an item that is already registered keeps
        // its SKU.
        inAppIdentifierToSKU.put(identifier, sku);
    }

    //-------------------------------------------------------------------------------------------
    // Callbacks
    //-------------------------------------------------------------------------------------------

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                isReady = true;

                final Map<String, Product> productData = response.getProductData();

                // Loops over the registered SKUs, so a registered SKU that the store did not
                // return is logged as unknown and keeps its previous info.
                for (final String sku : skuToStoreItemDictionary.keySet()) {
                    final Product product = productData.get(sku);
                    if (product != null) {
                        android.util.Log.i("AmazonStore", "Retrieved Product: " + sku + " - " + product.getPrice());

                        AppStoreItem appStoreItem = skuToStoreItemDictionary.get(sku);
                        appStoreItem.setTitle(product.getTitle());
                        appStoreItem.setDescription(product.getDescription());
                        appStoreItem.setLocalizedPrice(product.getPrice());
                        appStoreItem.setClearedForSale(true);

                        // Restore purchased status from preferences

                        boolean restoreStatus = getPurchasedStatusInPref(appStoreItem);
                        // A stored purchased flag is applied once and then deleted, so it only
                        // covers the first successful product load.
                        if (restoreStatus) {
                            appStoreItem.setStatus(AppStoreItem.EStatus.ePurchased);
                            removePurchasedStatusInPref(appStoreItem);
                        }

                        appStoreItem.updateNativeInfo();
                        appStoreItem.updateNativeStatus();
                    } else {
                        android.util.Log.e("AmazonStore", "retrieveAppStoreDigitalProducts - Unknown sku: " + sku);
                    }
                }

                break;
            case NOT_SUPPORTED:
                android.util.Log.e("AmazonStore", "onProductDataResponse: Not Supported");
                break;
            case FAILED:
                android.util.Log.e("AmazonStore", "onProductDataResponse: Failed");
                break;
            default:
                break;
        }

        // Verify that there are no pending receipts that need to be fulfilled.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                AmazonUser user = AmazonUser.getAmazonUser();

                // Update the current user to reflect any unlocked receipts
                String currentUser = response.getUserData().getUserId();
                // The user id follows whichever account the receipts belong to.
                user.setPlatformUserId(currentUser);

                for (final Receipt receipt : response.getReceipts()) {
                    // Only entitlement receipts are considered; a cancelled one is only logged,
                    // and the item's status is left as it was.
                    if (receipt.getProductType() == ProductType.ENTITLED) {
                        final String sku = receipt.getSku();

                        if (receipt.isCanceled()) {
                            android.util.Log.d("AmazonStore", "onPurchaseUpdatesResponse - Canceled order for Sku "+sku);
                        } else {
                            android.util.Log.d("AmazonStore", "onPurchaseUpdatesResponse - Owned Sku "+sku);

                            AppStoreItem appStoreItem = skuToStoreItemDictionary.get(sku);
                            if (appStoreItem != null) {
                                appStoreItem.setStatus(AppStoreItem.EStatus.ePurchased);
                                // Owned known SKUs are fulfilled; unknown SKUs are reported
                                // UNAVAILABLE so the store does not expect fulfillment.
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                            } else {
                                // Unknown sku: report the receipt as unavailable
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                            }
                        }
                    }
                }
                // Further pages are requested with false so the next page follows this one; native
                // code is notified only after the last page.
                if(response.hasMore()){
                    android.util.Log.d("AmazonStore", "onPurchaseUpdatesResponse - more data to retrieve");
                    PurchasingService.getPurchaseUpdates(false);
                } else {
                    nativeInAppPurchasesUpdatedFromStore();
                }

                break;
            case NOT_SUPPORTED:
                android.util.Log.e("AmazonStore", "onPurchaseUpdatesResponse: Not Supported");
                break;
            case FAILED:
                android.util.Log.e("AmazonStore", "onItemDataResponse: Failed");
                break;
            default:
                break;
        }

        // Push the status of every item to native code
        for (AppStoreItem appStoreItem : skuToStoreItemDictionary.values()) {
            appStoreItem.updateNativeStatus();
        }
    }

    @Override
    public void buyProduct(AppStoreItem item) {
        // A null item is ignored; the purchase result arrives asynchronously in
        // onPurchaseResponse.
        if (item != null) {
            android.util.Log.i("AmazonStore", "Buy " + item.getSku());
            PurchasingService.purchase(item.getSku());
        }
    }

    private boolean getPurchasedStatusInPref(AppStoreItem item) {
        boolean restoredStatus = false;
        SharedPreferences settings = getPreferences(fContext);
        if (settings != null) {
            // Defaults to false when no flag is stored for this item and user.
            restoredStatus = settings.getBoolean(prefKeyForItem(item), false);
            android.util.Log.d("AmazonStore", "Retrieve status of " + item.getSku() + " in preferences - purchased = " + restoredStatus);
        }
        return restoredStatus;
    }

    private void removePurchasedStatusInPref(AppStoreItem item) {
        SharedPreferences settings = getPreferences(fContext);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.remove(prefKeyForItem(item));
            // apply() writes in the background; the in-memory preferences already lack the key.
            prefsEditor.apply();
            android.util.Log.d("AmazonStore", "Remove status of " + item.getSku() + " from preferences");
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final Receipt receipt = response.getReceipt();
        // The item is looked up by the receipt's SKU before the status is examined, and every
        // branch except default uses it.
        AppStoreItem appStoreItem = skuToStoreItemDictionary.get(receipt.getSku());
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                AmazonUser user = AmazonUser.getAmazonUser();

                // Update the current user to reflect any unlocked receipts
                String currentUser = response.getUserData().getUserId();
                user.setPlatformUserId(currentUser);

                android.util.Log.d("AmazonStore", "onPurchaseResponse: Purchased Item " + receipt.getSku());

                appStoreItem.setStatus(AppStoreItem.EStatus.ePurchased);
                appStoreItem.updateNativeStatus();
                // Fulfillment is notified after the native status update and before
                // reportSuccessfulPurchase.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

                appStoreItem.reportSuccessfulPurchase();

                break;
            case ALREADY_PURCHASED:
                android.util.Log.e("AmazonStore", "onPurchaseResponse: Item already purchased");
                appStoreItem.reportFailedPurchase();
                break;
            case FAILED:
                android.util.Log.e("AmazonStore", "onPurchaseResponse: Failed purchase");
                appStoreItem.reportFailedPurchase();
                break;
            case INVALID_SKU:
                android.util.Log.e("AmazonStore", "onPurchaseResponse: Invalid Sku");
                appStoreItem.reportFailedPurchase();
                break;
            case NOT_SUPPORTED:
                android.util.Log.e("AmazonStore", "onPurchaseResponse: Not Supported");
                appStoreItem.reportFailedPurchase();
                break;
            default:
                break;
        }

        // Mark every item that isn't purchased as not purchased and push it to native code
        for (AppStoreItem item : skuToStoreItemDictionary.values()) {
            // This also turns any intermediate status, anything other than purchased, into
            // eNotPurchased.
            if (item.getStatus() != AppStoreItem.EStatus.ePurchased) {
                item.setStatus(AppStoreItem.EStatus.eNotPurchased);
                item.updateNativeStatus();
            }
        }

        nativeInAppPurchasesUpdatedFromStore();
    }

    public boolean isReady() { return isReady; }
}
//===============================================================================================
