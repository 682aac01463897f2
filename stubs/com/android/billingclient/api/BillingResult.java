/*
 * Carries only a response code.
 */
package com.android.billingclient.api;

/** Stand-in for the Play Billing library (see BillingClient): only what the plug-in calls. */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
