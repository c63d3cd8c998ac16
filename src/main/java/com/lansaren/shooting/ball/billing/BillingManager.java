/*
 * Wraps one BillingClient built for the given activity. The constructor starts the connection, and
 * once setup succeeds it tells the listener and queries owned purchases. A finished purchase flow
 * also triggers a fresh query instead of passing on the flow's own list. Consume and acknowledge
 * results return through the same listener, keyed by purchase token, and destroy ends the
 * connection.
 */
package com.lansaren.shooting.ball.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Billing client for GameBillingManager and hands every result to its
 * BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    /**
     * The token given to the consume and acknowledge callbacks is the purchase token that the
     * request named.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, BillingResult result);

        void onAcknowledgeFinished(String token, BillingResult result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // This object is registered as the purchase listener so that flow results reach
        // onPurchasesUpdated, and enablePendingPurchases lets the client report purchases still
        // awaiting payment.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // When setup fails the listener hears nothing and no purchases are queried.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Billing setup fail, responseCode = " + billingResult.getResponseCode());
                    return;
                }
                mBillingUpdatesListener.onBillingClientSetupFinished();
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected.");
            }
        });
    }

    /**
     * The end of a purchase flow. After a good one the owned purchases are queried again, so the
     * listener always gets the full list.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        } else {
            Log.w(TAG, "onPurchasesUpdated, responseCode = " + billingResult.getResponseCode());
        }
    }

    /**
     * Hands the owned in-app products and subscriptions to the listener in one list, or nothing
     * when a query fails.
     */
    public void queryPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        // In-app purchases are queried first. If that query fails the subscription query is
        // skipped, and if the subscription query fails the in-app results already gathered are
        // dropped.
        for (String skuType : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "queryPurchases fail, skuType = " + skuType + ", responseCode = " + result.getResponseCode());
                return;
            }
            // Results are appended in query order, so the listener sees in-app purchases before
            // subscriptions.
            purchases.addAll(result.getPurchasesList());
        }
        mBillingUpdatesListener.onPurchasesUpdated(purchases);
    }

    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        // The answer goes straight to the caller's listener, not to BillingUpdatesListener.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails, String payload, String skuType) {
        Log.d(TAG, "initiatePurchaseFlow, sku = " + skuDetails.getSku() + ", skuType = " + skuType);
        // The payload is set as the account id in the flow params, and skuType is used only in the
        // log line. The outcome arrives later through onPurchasesUpdated.
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(payload)
                .build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    public void consumeAsync(ConsumeParams consumeParams) {
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params) {
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // The acknowledge response carries no token, so the token is read from the
                // captured params, which is why params is final.
                mBillingUpdatesListener.onAcknowledgeFinished(params.getPurchaseToken(), billingResult);
            }
        });
    }

    public void destroy() {
        mBillingClient.endConnection();
    }
}
