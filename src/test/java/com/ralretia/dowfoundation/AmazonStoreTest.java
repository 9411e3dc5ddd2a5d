/*
 * Feeds AmazonStore and AmazonUser hand-built Amazon SDK responses and checks item status, logged
 * steps and the calls made to native code. Each test links a store with native id 1 and a user
 * with id 42 and registers AppStoreItem entries with their own ids. It then calls the store's
 * response callbacks directly. Native calls are read from NativeCalls.calls and cleared between
 * phases, so each list starts fresh.
 */
package com.ralretia.dowfoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.ralretia.smallworld2.GameTestCase;
import com.ralretia.smallworld2.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** No Amazon Appstore is here: the tests give its answers, built with the SDK's own builders. */
public class AmazonStoreTest extends GameTestCase {
    private AmazonStore store;
    private AmazonUser user;

    @Before
    public void linkStore() {
        // 42 is the id that reappears in nativeAuthenticationCallback(42).
        store = AmazonStore.linkJNI(1);
        user = AmazonUser.linkJNI(42);
    }

    private static boolean storeLogged(String message) {
        // True if any log line under the AmazonStore tag is exactly this message.
        return ShadowLog.getLogsForTag("AmazonStore").stream().anyMatch(log -> log.msg.equals(message));
    }

    private static UserData userData(String userId) {
        return new UserDataBuilder().setUserId(userId).setMarketplace("US").build();
    }

    private static UserDataResponse userAnswer(UserDataResponse.RequestStatus status) {
        // User data is attached only to a successful answer, with user id u1, which the preference
        // key uses later.
        return new UserDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
                .setUserData(status == UserDataResponse.RequestStatus.SUCCESSFUL ? userData("u1") : null).build();
    }

    private static Receipt receipt(String id, String sku) {
        return new ReceiptBuilder().setReceiptId(id).setSku(sku).setProductType(ProductType.ENTITLED)
                .setPurchaseDate(new Date()).build();
    }

    private static PurchaseUpdatesResponse updates(boolean hasMore, Receipt... receipts) {
        // hasMore marks a page that more pages follow; every page carries user u1.
        return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(userData("u1"))
                .setReceipts(Arrays.asList(receipts)).setHasMore(hasMore).build();
    }

    private static PurchaseResponse purchaseAnswer(PurchaseResponse.RequestStatus status, String sku) {
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
                .setUserData(userData("u1")).setReceipt(receipt("r-" + sku, sku)).build();
    }

    private void answerProducts(String... skus) {
        // Each sku becomes an entitled product titled "Title <sku>" and described as "About <sku>"
        // at $0.99; no sku is listed as unavailable.
        Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            products.put(sku, new ProductBuilder().setSku(sku).setProductType(ProductType.ENTITLED)
                    .setTitle("Title " + sku).setDescription("About " + sku).setPrice("$0.99").setSmallIconUrl("").build());
        }
        store.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products)
                .setUnavailableSkus(Collections.<String>emptySet()).build());
    }

    @Test
    public void userAnswerResumesRetrieveInfoThenProductsAndPurchasesReachNative() {
        // Maps the item name Map to the sku amazon.map; Race has no mapping and gets the
        // package-prefixed lower-case sku asserted below.
        store.setStoreData("Map", "amazon.map");
        AppStoreItem map = AppStoreItem.newInstance(11, "Map", 0, store);
        AppStoreItem race = AppStoreItem.newInstance(12, "Race", 0, store);
        assertEquals("com.ralretia.smallworld2.race", race.getSku());

        // retrieveInfo is held until the user answer arrives, so its log line appears only after
        // onUserDataResponse.
        AmazonStore.retrieveCurrentUserDigital();
        user.setCounterpartRequiredAuthenticationCallback();
        store.retrieveInfo();
        assertFalse(storeLogged("retrieveInfo"));
        store.onUserDataResponse(userAnswer(UserDataResponse.RequestStatus.SUCCESSFUL));
        assertTrue(storeLogged("retrieveInfo"));
        assertTrue(user.authenticated());
        assertEquals("u1", user.getPlatformUserId());
        // The authentication callback fires once, with the user's native id.
        assertEquals(Arrays.asList("nativeAuthenticationCallback(42)"), NativeCalls.calls);

        answerProducts("amazon.map", race.getSku());
        // Answering products makes the store ready, pushes item 11's info, and pushes status 0 for
        // both items.
        assertTrue(store.isReady());
        assertTrue(NativeCalls.calls.containsAll(Arrays.asList(
                "updateNativeInfo(11, Title amazon.map, About amazon.map, $0.99, true, -1.0, not_available)",
                "updateNativeStatus(11, 0)", "updateNativeStatus(12, 0)")));

        NativeCalls.calls.clear();
        // A final page holding a receipt for amazon.map marks Map purchased (status 1), while Race
        // stays at 0.
        store.onPurchaseUpdatesResponse(updates(false, receipt("r1", "amazon.map")));
        assertEquals(AppStoreItem.EStatus.ePurchased, map.getStatus());
        assertTrue(NativeCalls.calls.containsAll(Arrays.asList(
                "amazonPurchasesUpdated()", "updateNativeStatus(11, 1)", "updateNativeStatus(12, 0)")));

        NativeCalls.calls.clear();
        race.purchase();
        store.onPurchaseResponse(purchaseAnswer(PurchaseResponse.RequestStatus.SUCCESSFUL, race.getSku()));
        // The exact order after a successful purchase is status 1, then the success report, then
        // the purchases-updated notice.
        assertEquals(Arrays.asList("updateNativeStatus(12, 1)", "reportSuccessfulPurchase(12)", "amazonPurchasesUpdated()"),
                NativeCalls.calls);
    }

    @Test
    public void failedPurchaseAnswersAreReportedAndPendingItemsReset() {
        // Every failing status, ALREADY_PURCHASED included, gets the same three calls: a failure
        // report, a status reset from ePurchasing to 0, then the purchases-updated notice.
        AppStoreItem race = AppStoreItem.newInstance(12, "Race", 0, store);
        for (PurchaseResponse.RequestStatus status : Arrays.asList(PurchaseResponse.RequestStatus.FAILED,
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED, PurchaseResponse.RequestStatus.INVALID_SKU,
                PurchaseResponse.RequestStatus.NOT_SUPPORTED)) {
            NativeCalls.calls.clear();
            race.purchase();
            assertEquals(AppStoreItem.EStatus.ePurchasing, race.getStatus());
            store.onPurchaseResponse(purchaseAnswer(status, race.getSku()));
            // The status name is the assertion message, so a failure names its case.
            assertEquals(status.toString(), Arrays.asList("reportFailedPurchase(12)", "updateNativeStatus(12, 0)",
                    "amazonPurchasesUpdated()"), NativeCalls.calls);
        }
    }

    @Test
    public void failedUserAnswerLeavesTheUserOutAndProductsUnasked() {
        AppStoreItem.newInstance(12, "Race", 0, store);
        user.setCounterpartRequiredAuthenticationCallback();
        store.retrieveInfo();
        // A failed answer leaves the user unauthenticated and retrieveInfo never runs, yet native
        // code still gets the authentication callback.
        store.onUserDataResponse(userAnswer(UserDataResponse.RequestStatus.FAILED));
        assertFalse(user.authenticated());
        assertFalse(storeLogged("retrieveInfo"));
        assertEquals(Arrays.asList("nativeAuthenticationCallback(42)"), NativeCalls.calls);
    }

    @Test
    public void purchasedFlagInPreferencesIsRestoredOnce() {
        AmazonStore.retrieveCurrentUserDigital();
        // The preference key below ends in u1, the user id given by this answer.
        store.onUserDataResponse(userAnswer(UserDataResponse.RequestStatus.SUCCESSFUL));
        AppStoreItem race = AppStoreItem.newInstance(12, "Race", 0, store);
        SharedPreferences prefs = activity.getSharedPreferences("AmazonStore", Context.MODE_PRIVATE);
        // The key has the form Is_<name>_Purchased_<user id>, here for item Race and user u1.
        prefs.edit().putBoolean("Is_Race_Purchased_u1", true).commit();

        answerProducts(race.getSku());
        assertEquals(AppStoreItem.EStatus.ePurchased, race.getStatus());
        // The product answer turns the flag into ePurchased and removes the key, so the flag is
        // restored only once.
        assertFalse(prefs.contains("Is_Race_Purchased_u1"));
    }

    @Test
    public void pagedUpdatesReachNativeAfterTheLastPageAndUnknownReceiptsAreSkipped() {
        AppStoreItem race = AppStoreItem.newInstance(12, "Race", 0, store);
        // A page with more to come pushes statuses but holds back amazonPurchasesUpdated, and its
        // receipt for an unregistered sku changes nothing.
        store.onPurchaseUpdatesResponse(updates(true, receipt("r0", "not.registered")));
        assertEquals(Arrays.asList("updateNativeStatus(12, 0)"), NativeCalls.calls);

        NativeCalls.calls.clear();
        store.onPurchaseUpdatesResponse(updates(false, receipt("r1", race.getSku())));
        // The last page sends amazonPurchasesUpdated before the statuses, with Race now at 1.
        assertEquals(Arrays.asList("amazonPurchasesUpdated()", "updateNativeStatus(12, 1)"), NativeCalls.calls);
    }
}
