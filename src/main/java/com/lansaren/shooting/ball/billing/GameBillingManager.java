/*
 * Bridges Google Play Billing to a Unity game by keeping static maps of SKU details, per-SKU
 * purchase state and in-flight purchase tokens, and sending JSON strings to the Unity object
 * "BillingController". setup must run first, because it creates those maps and the BillingManager
 * that carries every billing call. When the client reports setup finished, in-app and subscription
 * details are queried, and one update is pushed once both answers are in. Each purchase refresh
 * rebuilds the purchase state, pushes it, then consumes or acknowledges unfinished purchases. A
 * loading dialog stays up until both token maps are empty.
 */
package com.lansaren.shooting.ball.billing;

import android.app.Activity;
import android.util.Log;

import ca.fuzzlesoft.JsonCompose;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lansaren.opensdk.ad.base.LoadingDialog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A singleton in name only: all state is static and most entry points are static, so getInstance
 * matters only for setup, onResume and onDestroy.
 */
public class GameBillingManager {

    private static final String TAG = "GameBillingManager";

    private static final String OnSkuDetailsUpdate = "OnSkuDetailsUpdate";

    private static final String OnPurchasesInfoUpdate = "OnPurchasesInfoUpdate";

    private static final String OnPurchaseConsumed = "OnPurchaseConsumed";

    private static final String OnPurchaseAcknowledge = "OnPurchaseAcknowledge";

    /**
     * Counts outstanding SKU detail queries for the current round. querySkuDetails sets it to 2,
     * and each successful response lowers it by one.
     */
    private static int queryCnt = 0;

    private static Activity sActivity;

    private static BillingManager sBillingManager;

    /**
     * Created lazily on the first getInstance call.
     */
    private static GameBillingManager sInstance;
    private static UpdateListener sUpdateListener;
    //保存正在进行消耗操作的sku信息（purchase token -> sku）
    private static Map<String, String> sConsumingMap;
    //保存正在进行承认操作的sku信息（purchase token -> sku）
    private static Map<String, String> sAcknowledgeMap;
    /**
     * Maps a SKU id to the SkuDetails last returned by Play. purchase refuses any SKU not present
     * here.
     */
    private static Map<String, SkuDetails> sSkuDetailMap;
    /**
     * Maps a SKU id to a HashMap of isPurchased, isPending and isAcknowledged, each stored as 1 or
     * 0. onPurchasesUpdated rebuilds it, and it is serialised as is for Unity.
     */
    private static Map<String, Object> sPurchaseInfoMap;

    /**
     * Non-null while a dialog is shown, so null means no dialog is up.
     */
    private static LoadingDialog sLoadingDialog;

    public static GameBillingManager getInstance() {
        if (sInstance == null) {
            sInstance = new GameBillingManager();
        }
        return sInstance;
    }

    /**
     * Replaces every map and the listener. purchase and querySkuDetails read the maps without null
     * checks, so this must run before them.
     */
    public void setup(Activity activity) {
        sActivity = activity;
        sConsumingMap = new HashMap<>();
        sAcknowledgeMap = new HashMap<>();
        sSkuDetailMap = new HashMap<>();
        sPurchaseInfoMap = new HashMap<>();
        sUpdateListener = new UpdateListener();
        sBillingManager = new BillingManager(sActivity, sUpdateListener);
    }

    /**
     * Delegates to queryPurchases, which does nothing until setup has created sBillingManager.
     */
    public void onResume() {
        queryPurchases();
    }

    public void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        if (sBillingManager != null) {
            sBillingManager.destroy();
        }
    }

    /**
     * Three guards return silently after logging. For example, a SKU whose purchase is still
     * pending or not yet consumed stays in sPurchaseInfoMap and is refused.
     */
    public static void purchase(String sku, String payload) {
        if (!sSkuDetailMap.containsKey(sku)) {
            Log.d(TAG, "SkuDetail not found for sku = " + sku);
            return;
        }
        if (sPurchaseInfoMap.containsKey(sku)) {
            Log.d(TAG, "same purchase exist for sku = " + sku);
            return;
        }
        // A null type means BillingConstants does not list the SKU, so no flow is started.
        String skuType = BillingConstants.getSkuType(sku);
        if (skuType == null) {
            Log.d(TAG, "unknown skuType for sku = " + sku);
            return;
        }
        sBillingManager.initiatePurchaseFlow(sSkuDetailMap.get(sku), payload, skuType);
    }

    /**
     * Returns null when serialisation throws. Callers treat null as "nothing to send".
     */
    public static String getPurchaseInfo() {
        try {
            return JsonCompose.compose(sPurchaseInfoMap);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a JSON object keyed by SKU, where each value holds seven price and period fields. Any
     * exception, such as calling this before setup, yields null.
     */
    public static String getSkuDetails() {
        try {
            Map<String, Object> map = new HashMap<>();
            Iterator<String> iterator = sSkuDetailMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                SkuDetails value = sSkuDetailMap.get(key);
                Map<String, Object> skuInfo = new HashMap<>();
                //关于正在试用期的商品，SkuDetail与商品最原始的有不同，主要包括以下参数不同，freeTrialPeriod, introductoryPrice, introductoryPriceCycles, introductoryPricePeriod
                skuInfo.put("price", value.getPrice());
                skuInfo.put("originalPrice", value.getOriginalPrice());
                skuInfo.put("subscriptionPeriod", value.getSubscriptionPeriod());
                skuInfo.put("freeTrialPeriod", value.getFreeTrialPeriod());
                skuInfo.put("introductoryPrice", value.getIntroductoryPrice());
                skuInfo.put("introductoryPriceCycles", value.getIntroductoryPriceCycles());
                skuInfo.put("introductoryPricePeriod", value.getIntroductoryPricePeriod());
                map.put(key, skuInfo);

            }
            return JsonCompose.compose(map);
        } catch (Exception e) {
            return null;
        }
    }

    public static void queryPurchases() {
        if (sBillingManager != null) {
            sBillingManager.queryPurchases();
        }
    }

    /**
     * 获取所有配置的sku的当前信息，和getPurchaseInfo不同的是，不是获取知道用户是否购买了这个商品，而是获取该商品在googleplay中当前的信息
     */
    public static void querySkuDetails() {
        // Clearing first drops SKUs no longer returned by Play. Until responses arrive, purchase
        // rejects every SKU.
        sSkuDetailMap.clear();
        // The count is set before either query starts, because both share one callback. If INAPP
        // answers first the count goes 2 to 1, and when SUBS then answers it goes 1 to 0 and the
        // update is sent.
        queryCnt = 2;
        // 两种类型的查询都返回后才通知更新
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                queryCnt--;
                if (queryCnt == 0) {
                    Log.d(TAG, "querySkuDetails finished, notifySkuDetailsUpdate");
                    notifySkuDetailsUpdate();
                }
            }
        };
        querySomeSkuDetails(BillingConstants.getSkuList(BillingClient.SkuType.INAPP)
                , BillingClient.SkuType.INAPP, callback);
        querySomeSkuDetails(BillingConstants.getSkuList(BillingClient.SkuType.SUBS)
                , BillingClient.SkuType.SUBS, callback);
    }

    /**
     * Without a BillingManager nothing is requested and the callback never runs, so that round
     * sends no update.
     */
    private static void querySomeSkuDetails(List<String> skuList, String skuType, Runnable callback) {
        if (sBillingManager != null) {
            SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    // A failed response returns before the callback runs, so the count never
                    // reaches zero and no update is sent for that round.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.w(TAG, "querySomeSkuDetails fail, responseCode = " + responseCode);
                        return;
                    }
                    // An empty or null list still falls through to the callback, so a type with no
                    // SKUs does not block the update.
                    if (skuDetailsList == null || skuDetailsList.size() <= 0) {
                        Log.d(TAG, "you have no skus for type = " + skuType);
                    } else {
                        // Add SkuDetails for all acquired SKUs.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            Log.d(TAG, "querySomeSkuDetails, sku = " + skuDetails.getSku() + ", price = " + skuDetails.getPrice());
                            sSkuDetailMap.put(skuDetails.getSku(), skuDetails);
                        }
                    }
                    if (callback != null) {
                        callback.run();
                    }
                }
            };
            sBillingManager.querySkuDetailsAsync(skuType, skuList, skuDetailsResponseListener);
        }
    }

    /**
     * An inner class, but it only touches the outer class's static state.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            querySkuDetails();
        }

        @Override
        public void onConsumeFinished(String token, BillingResult result) {
            // Removing the token both clears the in-flight entry and recovers the SKU. An unknown
            // token gives a null SKU, which HashMap accepts as a key.
            String sku = sConsumingMap.remove(token);
            Log.d(TAG, "Consumption finished. Purchase token: " + token + ", SKU: " + sku + ", result: " + result);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consumption successful.");
                // Dropping the SKU's state after a successful consume lets purchase accept that
                // SKU again.
                sPurchaseInfoMap.remove(sku);
                notifyPurchasesInfoUpdate();

            } else {
                Log.d(TAG, "Consumption fail.");
            }

            // The dialog is hidden only when no consume or acknowledge is left. With one of each
            // outstanding, the first to finish leaves the dialog up and the second hides it.
            if (sConsumingMap.size() == 0 && sAcknowledgeMap.size() == 0) {
                hideLoadingDialog();
            }
        }

        @Override
        public void onAcknowledgeFinished(String token, BillingResult result) {
            String sku = sAcknowledgeMap.remove(token);
            Log.d(TAG, "Acknowledge finished. Purchase token: " + token + ", SKU: " + sku + ", result: " + result);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "AcknowledgePurchase successful.");
                // The cast holds because onPurchasesUpdated stores HashMap values. A SKU missing
                // after a later refresh gives null, and then no update is sent.
                Map<String, Object> purchaseInfo = (Map<String, Object>) sPurchaseInfoMap.get(sku);
                if (purchaseInfo != null) {
                    purchaseInfo.put("isAcknowledged", 1);
                    notifyPurchasesInfoUpdate();
                }
            } else {
                Log.d(TAG, "AcknowledgePurchase fail.");
            }

            if (sConsumingMap.size() == 0 && sAcknowledgeMap.size() == 0) {
                hideLoadingDialog();
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            final List<Purchase> consumables = new ArrayList<>();
            final List<Purchase> toAcknowledge = new ArrayList<>();
            // Clearing first means a purchase absent from the new list disappears from the state
            // sent to Unity.
            sPurchaseInfoMap.clear();
            //刷新后需要对未处理的情况进行处理，比如nonconsumable型的未处理，直接承认即可
            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();
                int state = purchase.getPurchaseState();
                boolean isPurchased = state == Purchase.PurchaseState.PURCHASED;
                boolean isPending = state == Purchase.PurchaseState.PENDING;
                boolean isAcknowledged = purchase.isAcknowledged();
                Map<String, Object> purchaseInfo = new HashMap<>();
                purchaseInfo.put("isPurchased", isPurchased ? 1 : 0);
                purchaseInfo.put("isPending", isPending ? 1 : 0);
                purchaseInfo.put("isAcknowledged", isAcknowledged ? 1 : 0);
                sPurchaseInfoMap.put(sku, purchaseInfo);
                Log.d(TAG, "onPurchasesUpdated, sku = " + sku + ", isPurchased = " + isPurchased
                        + ", isAcknowledged = " + isAcknowledged);
                // Only completed, unacknowledged purchases need work. Consumable SKUs are consumed
                // and all others acknowledged, while pending purchases are only logged.
                if (isPurchased && !isAcknowledged) {
                    if (BillingConstants.isConsumableSku(sku)) {
                        consumables.add(purchase);
                    } else {
                        toAcknowledge.add(purchase);
                    }
                } else {
                    if (isPending) {
                        //购买状态是未决，需要等到家长或者正式购买人同意后才能处理
                        Log.d(TAG, "Received a pending purchase of SKU: " + sku);
                    }
                }
            }

            // Unity receives the state before any consume or acknowledge finishes, and later
            // receives a second update from the finish callbacks.
            notifyPurchasesInfoUpdate();

            for (final Purchase purchase : consumables) {
                // The token is registered before the async call so onConsumeFinished can map it
                // back to the SKU.
                sConsumingMap.put(purchase.getPurchaseToken(), purchase.getSku());
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                sBillingManager.consumeAsync(consumeParams);
            }

            for (final Purchase purchase : toAcknowledge) {
                // Registered before the call for the same reason, so onAcknowledgeFinished can
                // find the SKU.
                sAcknowledgeMap.put(purchase.getPurchaseToken(), purchase.getSku());
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                sBillingManager.acknowledgePurchase(acknowledgePurchaseParams);
            }

            // The dialog is shown only when at least one consume or acknowledge was started.
            if (consumables.size() > 0 || toAcknowledge.size() > 0) {
                showLoadingDialog();
            }
        }
    }

    private static void notifyPurchasesInfoUpdate() {
        try {
            String purchaseInfo = getPurchaseInfo();
            if (purchaseInfo != null) {
                dispatchEvent(OnPurchasesInfoUpdate, purchaseInfo);
            }
        } catch (Exception e) {
            Log.w(TAG, "notifyPurchasesInfoUpdate, error = ", e);
        }
    }

    private static void notifySkuDetailsUpdate() {
        try {
            String skuDetail = getSkuDetails();
            if (skuDetail != null) {
                dispatchEvent(OnSkuDetailsUpdate, skuDetail);
            }
        } catch (Exception e) {
            Log.w(TAG, "notifySkuDetailsUpdate, error = ", e);
        }
    }

    /**
     * The first argument is the Unity GameObject name and the second is the method Unity invokes
     * with the JSON string.
     */
    private static void dispatchEvent(String methodName, String data) {
        UnityPlayer.UnitySendMessage("BillingController", methodName, data);
    }

    public static void showLoadingDialog() {
        if (sActivity == null) {
            Log.e(TAG, "activity is null");
            return;
        }
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checking on the UI thread keeps repeated calls from stacking dialogs, and skips
                // showing on a finishing activity.
                if (sLoadingDialog == null && !sActivity.isFinishing()) {
                    sLoadingDialog = new LoadingDialog(sActivity);
                    sLoadingDialog.show();
                }
            }
        });
    }

    public static void hideLoadingDialog() {
        if (sActivity == null) {
            Log.e(TAG, "activity is null");
            return;
        }
        // The field is reset even if dismiss throws, so the next showLoadingDialog can create a
        // fresh dialog.
        if (sLoadingDialog != null) {
            try {
                sLoadingDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "hideLoadingDialog Exception", e);
            }
            sLoadingDialog = null;
        }
    }
}
