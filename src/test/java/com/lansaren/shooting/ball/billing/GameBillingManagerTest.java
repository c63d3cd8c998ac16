/*
 * Robolectric tests of GameBillingManager against the fake PlayStore, whose products, owned
 * purchases and paymentTaken flag each test sets. Results are read from the BillingController
 * messages logged under the Unity tag. Setup lists the coins product and the monthly subscription,
 * queries their details, idles the looper and clears the log, so each test starts with known
 * prices and an empty log.
 */
package com.lansaren.shooting.ball.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import ca.fuzzlesoft.JsonParse;

import com.lansaren.shooting.ball.App;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameBillingManagerTest {
    private static final String COINS = BillingConstants.SKU_COINS;
    private static final String NO_ADS = BillingConstants.SKU_NO_ADS;
    private static final String VIP = BillingConstants.SKU_VIP_MONTHLY;

    @Before
    public void launch() throws Exception {
        App.launch();
        PlayStore.products.add(new SkuDetails("{\"productId\":\"" + COINS + "\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        PlayStore.products.add(new SkuDetails("{\"productId\":\"" + VIP + "\",\"type\":\"subs\",\"price\":\"$4.99\",\"subscriptionPeriod\":\"P1M\"}"));
        GameBillingManager.querySkuDetails();
        ShadowLooper.idleMainLooper();
        ShadowLog.clear();
    }

    /**
     * Strips the method prefix and the closing parenthesis from each matching message, so
     * OnSkuDetailsUpdate({}) yields {}.
     */
    private static List<String> sent(String method) {
        List<String> messages = new ArrayList<>();
        for (String message : App.unity()) {
            String prefix = "BillingController." + method + "(";
            if (message.startsWith(prefix)) {
                messages.add(message.substring(prefix.length(), message.length() - 1));
            }
        }
        return messages;
    }

    /**
     * Adds an owned purchase of the given type, built from JSON with product id, token and state,
     * and an empty signature.
     */
    private static void own(String type, String sku, String token, int state) throws Exception {
        PlayStore.owned.get(type).add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + "}", ""));
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void productsReachUnityOnceBothQueriesAnswered() {
        GameBillingManager.querySkuDetails();
        // A single looper task is not enough, because nothing reaches Unity until both the in-app
        // and subscription answers are in, and then it arrives exactly once.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(sent("OnSkuDetailsUpdate").isEmpty());
        ShadowLooper.idleMainLooper();
        List<String> updates = sent("OnSkuDetailsUpdate");
        assertEquals(1, updates.size());
        Map<String, Object> details = JsonParse.map(updates.get(0));
        assertEquals("$0.99", ((Map<?, ?>) details.get(COINS)).get("price"));
        assertEquals("P1M", ((Map<?, ?>) details.get(VIP)).get("subscriptionPeriod"));
        // Only the two listed products come back, keyed by product id, and getSkuDetails returns
        // the same JSON that was sent.
        assertEquals(2, details.size());
        assertEquals(updates.get(0), GameBillingManager.getSkuDetails());
    }

    @Test
    public void aPaidConsumableIsBoughtThenConsumed() {
        // Without paymentTaken the flow ends with nothing owned and no coins in the purchase info.
        GameBillingManager.purchase(COINS, "payload");
        ShadowLooper.idleMainLooper();
        assertTrue(PlayStore.owned.get(BillingClient.SkuType.INAPP).isEmpty());
        assertFalse(String.join("", sent("OnPurchasesInfoUpdate")).contains(COINS));

        PlayStore.paymentTaken = true;
        GameBillingManager.purchase(COINS, "payload");
        ShadowLooper.idleMainLooper();
        List<String> updates = sent("OnPurchasesInfoUpdate");
        // Once paid, the second-to-last update lists the coins and the last is empty, because the
        // consumable was consumed and left the store.
        assertTrue(updates.get(updates.size() - 2).contains(COINS));
        assertEquals("{}", updates.get(updates.size() - 1));
        assertTrue(PlayStore.owned.get(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void purchaseIsRefusedWithoutDetailsWhenOwnedOrUnlisted() throws Exception {
        PlayStore.paymentTaken = true;
        PlayStore.products.add(new SkuDetails("{\"productId\":\"unlisted\",\"type\":\"inapp\",\"price\":\"$1\"}"));
        // The VIP is owned while pending, no_ads has no details, and unlisted is missing from
        // BillingConstants, so all three purchases are refused. The empty BillingManager log shows
        // initiatePurchaseFlow was never reached.
        own(BillingClient.SkuType.SUBS, VIP, "pending", Purchase.PurchaseState.PENDING);
        GameBillingManager.querySkuDetails();
        GameBillingManager.queryPurchases();
        ShadowLooper.idleMainLooper();
        GameBillingManager.purchase(NO_ADS, "payload");
        GameBillingManager.purchase(VIP, "payload");
        GameBillingManager.purchase("unlisted", "payload");
        ShadowLooper.idleMainLooper();
        assertTrue(PlayStore.owned.get(BillingClient.SkuType.INAPP).isEmpty());
        assertEquals(1, PlayStore.owned.get(BillingClient.SkuType.SUBS).size());
        assertTrue(App.logs("BillingManager").isEmpty());
    }

    @Test
    public void ownedPurchasesAreConsumedOrAcknowledgedBehindTheDialog() throws Exception {
        own(BillingClient.SkuType.INAPP, COINS, "t1", Purchase.PurchaseState.PURCHASED);
        own(BillingClient.SkuType.INAPP, NO_ADS, "t2", Purchase.PurchaseState.PURCHASED);
        own(BillingClient.SkuType.SUBS, VIP, "t3", Purchase.PurchaseState.PENDING);
        // onResume queries again, and the first update reports coins and no_ads as purchased but
        // unacknowledged and the VIP as pending.
        GameBillingManager.getInstance().onResume();
        assertEquals(JsonParse.map("{\"" + COINS + "\":{\"isPurchased\":1,\"isPending\":0,\"isAcknowledged\":0},"
                + "\"" + NO_ADS + "\":{\"isPurchased\":1,\"isPending\":0,\"isAcknowledged\":0},"
                + "\"" + VIP + "\":{\"isPurchased\":0,\"isPending\":1,\"isAcknowledged\":0}}"),
                JsonParse.map(sent("OnPurchasesInfoUpdate").get(0)));
        // A dialog stays up while owned purchases are consumed or acknowledged, and it closes once
        // the looper has run those calls.
        assertTrue(dialogShowing());
        ShadowLooper.idleMainLooper();
        assertFalse(dialogShowing());
        // Afterwards coins is gone because it was consumed, no_ads is acknowledged, and the
        // pending VIP is left untouched. The last update sent matches getPurchaseInfo.
        Map<String, Object> info = JsonParse.map(GameBillingManager.getPurchaseInfo());
        assertEquals(JsonParse.map("{\"" + NO_ADS + "\":{\"isPurchased\":1,\"isPending\":0,\"isAcknowledged\":1},"
                + "\"" + VIP + "\":{\"isPurchased\":0,\"isPending\":1,\"isAcknowledged\":0}}"), info);
        List<String> updates = sent("OnPurchasesInfoUpdate");
        assertEquals(info, JsonParse.map(updates.get(updates.size() - 1)));
    }

    @Test
    public void aFailedConsumeOrAcknowledgeKeepsThePurchase() throws Exception {
        own(BillingClient.SkuType.INAPP, COINS, "t1", Purchase.PurchaseState.PURCHASED);
        own(BillingClient.SkuType.INAPP, NO_ADS, "t2", Purchase.PurchaseState.PURCHASED);
        GameBillingManager.queryPurchases();
        // Emptying the store before the looper runs makes the consume and acknowledge fail, so no
        // dialog stays open and both purchases remain unacknowledged.
        PlayStore.owned.get(BillingClient.SkuType.INAPP).clear();
        ShadowLooper.idleMainLooper();
        assertFalse(dialogShowing());
        assertEquals(JsonParse.map("{\"" + COINS + "\":{\"isPurchased\":1,\"isPending\":0,\"isAcknowledged\":0},"
                + "\"" + NO_ADS + "\":{\"isPurchased\":1,\"isPending\":0,\"isAcknowledged\":0}}"),
                JsonParse.map(GameBillingManager.getPurchaseInfo()));
    }
}
