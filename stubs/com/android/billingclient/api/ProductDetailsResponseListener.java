/*
 * Receives a product query's result.
 */
package com.android.billingclient.api;

/** Stand-in for the Play Billing library (see BillingClient): only what the plug-in calls. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
