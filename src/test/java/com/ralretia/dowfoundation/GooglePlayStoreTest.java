/*
 * Drives GooglePlayStore and AppStoreItem against IabHelper's in-memory store, which is emptied
 * before each test, with the store created by linkJNI(1). A test first puts product details,
 * purchases or paid SKUs into IabHelper. It then runs retrieveInfo or purchase and reads the
 * native calls that follow. The rateApp test registers activities for the market and web intents
 * with the package manager shadow and checks which intent gets started.
 */
package com.ralretia.dowfoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.ralretia.smallworld2.BuildConfig;
import com.ralretia.smallworld2.GameTestCase;
import com.ralretia.smallworld2.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class GooglePlayStoreTest extends GameTestCase {
    private GooglePlayStore store;

    @Before
    public void emptyStore() {
        IabHelper.clearStore();
        store = GooglePlayStore.linkJNI(1);
    }

    @Test
    public void retrieveInfoPushesDetailsPurchasesAndSubscriberModeToNative() {
        // "Map" is given an explicit SKU. An item without one gets the package name plus its
        // lowercased name, so "Race" becomes "com.ralretia.smallworld2.race".
        store.setStoreData("Map", "map_pack");
        AppStoreItem map = AppStoreItem.newInstance(11, "Map", 0, store);
        AppStoreItem race = AppStoreItem.newInstance(12, "Race", 0, store);
        // No SkuDetails are put for Ghost, so id 13 must not appear in any call.
        AppStoreItem.newInstance(13, "Ghost", 0, store);
        assertEquals("map_pack", map.getSku());
        assertEquals("com.ralretia.smallworld2.race", race.getSku());

        IabHelper.putSkuDetails(new SkuDetails("map_pack", "Map pack", "More maps", "1,99 €", 1.99, "EUR"));
        IabHelper.putSkuDetails(new SkuDetails(race.getSku(), "Race", "A race", "0,99 €", 0.99, "EUR"));
        // Details and a purchase under the subscriber mode name make isSubscriberMode true after
        // retrieveInfo.
        IabHelper.putSkuDetails(new SkuDetails(BuildConfig.NBOSubscriberModeName, "Subscriber", "", "4,99 €", 4.99, "EUR"));
        IabHelper.putPurchase(new Purchase("map_pack"));
        IabHelper.putPurchase(new Purchase(BuildConfig.NBOSubscriberModeName));
        store.retrieveInfo();

        assertTrue(store.isReady());
        assertTrue(store.isSubscriberMode());
        // containsAll ignores order. Status 1 marks the purchased map pack and 0 the race, which
        // is not owned.
        assertTrue(NativeCalls.calls.containsAll(Arrays.asList(
                "updateNativeInfo(11, Map pack, More maps, 1,99 €, true, 1.99, EUR)", "updateNativeStatus(11, 1)",
                "updateNativeInfo(12, Race, A race, 0,99 €, true, 0.99, EUR)", "updateNativeStatus(12, 0)")));
        // A product the store does not know reaches native with nothing.
        assertFalse(NativeCalls.calls.toString().contains("(13"));
        // googlePlayPurchasesUpdated comes last, after every item has been pushed.
        assertEquals("googlePlayPurchasesUpdated()", NativeCalls.calls.get(NativeCalls.calls.size() - 1));

        // dispose clears the static store, so getGooglePlayStore returns null afterwards.
        store.dispose();
        assertNull(GooglePlayStore.getGooglePlayStore());
    }

    @Test
    public void purchaseIsReportedFailedUntilPaidThenOnlyRefreshed() {
        AppStoreItem race = AppStoreItem.newInstance(12, "Race", 0, store);

        // Nothing has been paid, so the purchase is reported as failed and the status is refreshed
        // to 0.
        race.purchase();
        assertEquals(Arrays.asList("reportFailedPurchase(12)", "updateNativeStatus(12, 0)"), NativeCalls.calls);
        assertEquals(AppStoreItem.EStatus.eNotPurchased, race.getStatus());

        NativeCalls.calls.clear();
        // Marking the SKU as paid lets the next purchase succeed. It then reports status 1 and the
        // purchases update.
        IabHelper.setPaid(race.getSku());
        race.purchase();
        assertEquals(Arrays.asList("reportSuccessfulPurchase(12)", "updateNativeStatus(12, 1)", "googlePlayPurchasesUpdated()"),
                NativeCalls.calls);

        // An owned item is not bought again: its status is only refreshed.
        NativeCalls.calls.clear();
        race.purchase();
        assertEquals(Arrays.asList("updateNativeStatus(12, 1)"), NativeCalls.calls);
    }

    @Test
    public void rateAppOpensTheMarketElseTheWebPage() {
        // With checkActivities on, only intents that some registered activity resolves can be
        // started. With just a browser installed, rateApp therefore falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralretia.smallworld2"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ralretia.smallworld2"));
        installAppFor(web, "com.android.browser");
        store.rateApp();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Once a market app also resolves, rateApp opens the market link instead.
        installAppFor(market, "com.android.vending");
        store.rateApp();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Registers a ResolveInfo for exactly this intent, so Robolectric's package manager finds an
     * activity for it.
     */
    private void installAppFor(Intent intent, String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }
}
