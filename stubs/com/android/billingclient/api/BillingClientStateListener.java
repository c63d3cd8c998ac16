// Stand-in for Google Play Billing Library 3 (the served library talks only to the Play Store app, which no machine here has).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
