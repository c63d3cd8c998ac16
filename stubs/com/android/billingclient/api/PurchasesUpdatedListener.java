// Stand-in for Google Play Billing Library 3 (the served library talks only to the Play Store app, which no machine here has).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
