/*
 * Receives a consume's result and its token.
 */
package com.android.billingclient.api;

/** Stand-in for the Play Billing library (see BillingClient): only what the plug-in calls. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
