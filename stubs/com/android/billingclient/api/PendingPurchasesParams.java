/*
 * Every builder call is accepted and ignored.
 */
package com.android.billingclient.api;

/** Stand-in for the Play Billing library (see BillingClient): only what the plug-in calls. */
public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
