/*
 * Connection state is held in stateListener: while it is null, answers carry SERVICE_DISCONNECTED
 * and reads see no catalog and no owned purchases. owned belongs to each client, while catalog and
 * paid are static.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Play Billing client and the Play Store behind it, which these machines lack.
 * It answers from catalog, the products the host puts in the store's console, and it answers
 * unpaid: a purchase is canceled unless a test sets paid. Before startConnection every call
 * answers SERVICE_DISCONNECTED.
 */
public class BillingClient {
    public static final List<ProductDetails> catalog = new ArrayList<>();
    public static boolean paid;

    private final PurchasesUpdatedListener purchasesListener;
    private final List<Purchase> owned = new ArrayList<>();
    private BillingClientStateListener stateListener;

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The argument is ignored, so no purchase is ever left pending here.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup finishes with OK inside this call, whereas the real client reports it asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /** The host's part: the Play Store's service goes away. */
    public void disconnectService() {
        BillingClientStateListener listener = stateListener;
        stateListener = null;
        listener.onBillingServiceDisconnected();
    }

    private BillingResult answer(int code) {
        return new BillingResult(stateListener == null ? BillingResponseCode.SERVICE_DISCONNECTED : code);
    }

    /** What the store shows this client: nothing while it is not connected. */
    private <T> List<T> reachable(List<T> list) {
        return stateListener == null ? Collections.<T>emptyList() : list;
    }

    /**
     * The listener is called before this method returns, whereas the real client answers
     * asynchronously.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.productList) {
            for (ProductDetails pd : reachable(catalog)) {
                if (pd.getProductId().equals(asked.productId) && pd.getProductType().equals(asked.productType)) {
                    found.add(pd);
                }
            }
        }
        listener.onProductDetailsResponse(answer(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    /** Shows the flow (OK), then answers the PurchasesUpdatedListener on the main thread. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult shown = answer(BillingResponseCode.OK);
        BillingResult result = answer(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED);
        List<Purchase> bought = result.getResponseCode() == BillingResponseCode.OK ? new ArrayList<>() : null;
        if (bought != null) {
            for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
                bought.add(new Purchase(p.productDetails, UUID.randomUUID().toString()));
            }
            owned.addAll(bought);
        }
        new Handler(Looper.getMainLooper()).post(() -> purchasesListener.onPurchasesUpdated(result, bought));
        return shown;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> ofType = new ArrayList<>();
        for (Purchase p : reachable(owned)) {
            if (p.productType.equals(params.productType)) {
                ofType.add(p);
            }
        }
        listener.onQueryPurchasesResponse(answer(BillingResponseCode.OK), ofType);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase p : reachable(owned)) {
            if (p.purchaseToken.equals(params.purchaseToken)) {
                owned.remove(p);
                code = BillingResponseCode.OK;
                break;
            }
        }
        listener.onConsumeResponse(answer(code), params.purchaseToken);
    }
}
