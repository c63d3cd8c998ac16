/*
 * Maps each store product id to its Play Billing type and marks which ids are consumed after
 * purchase. The BillingClient.SkuType strings choose between the lists.
 */
package com.lansaren.shooting.ball.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

/**
 * The product ids sold in the store, by type.
 */
public class BillingConstants {
    public static final String SKU_COINS = "coins_pack";
    public static final String SKU_NO_ADS = "no_ads";
    public static final String SKU_VIP_MONTHLY = "vip_monthly";

    private static final String[] IN_APP_SKUS = {SKU_COINS, SKU_NO_ADS};
    private static final String[] SUBSCRIPTIONS_SKUS = {SKU_VIP_MONTHLY};
    private static final String[] CONSUMABLE_SKUS = {SKU_COINS};

    /**
     * Any type other than SUBS, null included, gets the in-app list. The list returned is a
     * fixed-size view over the array.
     */
    public static List<String> getSkuList(String skuType) {
        return Arrays.asList(BillingClient.SkuType.SUBS.equals(skuType) ? SUBSCRIPTIONS_SKUS : IN_APP_SKUS);
    }

    /**
     * Returns null for an id that is not listed here.
     */
    public static String getSkuType(String sku) {
        if (Arrays.asList(IN_APP_SKUS).contains(sku)) {
            return BillingClient.SkuType.INAPP;
        }
        if (Arrays.asList(SUBSCRIPTIONS_SKUS).contains(sku)) {
            return BillingClient.SkuType.SUBS;
        }
        return null;
    }

    /**
     * Only coins_pack counts as consumable, so no_ads and the subscription are kept once bought.
     */
    public static boolean isConsumableSku(String sku) {
        return Arrays.asList(CONSUMABLE_SKUS).contains(sku);
    }
}
