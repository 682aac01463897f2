/*
 * Receives the owned purchases of one type.
 */
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library (see BillingClient): only what the plug-in calls. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
