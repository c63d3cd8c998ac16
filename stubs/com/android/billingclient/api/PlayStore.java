// Stand-in for Google Play Billing Library 3 (the served library talks only to the Play Store app, which no machine here has).
// What the stand-in BillingClient's store sells and what this user owns, by product type, both empty,
// and whether a payment goes through: off, so the store answers unpaid. Only tests fill or change it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayStore {
    public static final List<SkuDetails> products = new ArrayList<>();
    public static final Map<String, List<Purchase>> owned = new HashMap<>();
    public static boolean paymentTaken;

    static {
        reset();
    }

    public static void reset() {
        products.clear();
        owned.put(BillingClient.SkuType.INAPP, new ArrayList<>());
        owned.put(BillingClient.SkuType.SUBS, new ArrayList<>());
        paymentTaken = false;
    }

    static Purchase findOwned(String purchaseToken) {
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }
}
