/*
 * Receives the setup result and the loss of the service.
 */
package com.android.billingclient.api;

/** Stand-in for the Play Billing library (see BillingClient): only what the plug-in calls. */
public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
