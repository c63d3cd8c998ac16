// Stand-in for Google Play Billing Library 3 (the served library talks only to the Play Store app, which no machine here has).
// The client answers from PlayStore, which it reads and changes when a request is carried out. As in
// the real library, listeners are called back later on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        // This stub always reports OK and never calls onBillingServiceDisconnected, unlike the
        // real client, which binds to the Play Store service and can report failure or
        // disconnection.
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * The body is empty in this stub, while the real client releases its service connection here.
     */
    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : PlayStore.products) {
            if (product.getType().equals(params.getSkuType()) && params.getSkusList().contains(product.getSku())) {
                found.add(product);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /**
     * With payment taken, the product becomes owned: purchased, not acknowledged, with a new token.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The real flow opens the Play Store purchase screen in the given activity; this stub
        // ignores the activity and settles at once from PlayStore.paymentTaken.
        if (!PlayStore.paymentTaken) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        SkuDetails skuDetails = params.getSkuDetails();
        final List<Purchase> bought = new ArrayList<>();
        try {
            bought.add(new Purchase(new JSONObject()
                    .put("productId", skuDetails.getSku())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", params.getObfuscatedAccountId())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED).toString(), ""));
        } catch (JSONException e) {
            return new BillingResult(BillingResponseCode.ERROR);
        }
        PlayStore.owned.get(skuDetails.getType()).addAll(bought);
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(PlayStore.owned.get(skuType)));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        mainHandler.post(() -> {
            Purchase purchase = PlayStore.findOwned(token);
            for (List<Purchase> purchases : PlayStore.owned.values()) {
                purchases.remove(purchase);
            }
            listener.onConsumeResponse(new BillingResult(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK), token);
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> {
            Purchase purchase = PlayStore.findOwned(params.getPurchaseToken());
            if (purchase != null) {
                purchase.acknowledge();
            }
            listener.onAcknowledgePurchaseResponse(new BillingResult(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK));
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This stub builds without checks, unlike the real builder, which throws when no listener
         * was set or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }
}
