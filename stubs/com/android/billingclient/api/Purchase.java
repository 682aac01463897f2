/*
 * Holds a token, a type and JSON with only productId, purchaseToken and purchaseState.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Play Billing library (see BillingClient): only what the plug-in calls. */
public final class Purchase {
    final String purchaseToken;
    final String productType;
    private final String originalJson;

    /** A purchase of product, made by the stand-in store; purchaseState 0 is "purchased". */
    Purchase(ProductDetails product, String purchaseToken) {
        this.purchaseToken = purchaseToken;
        this.productType = product.getProductType();
        try {
            originalJson = new JSONObject()
                    .put("productId", product.getProductId())
                    .put("purchaseToken", purchaseToken)
                    .put("purchaseState", 0)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
