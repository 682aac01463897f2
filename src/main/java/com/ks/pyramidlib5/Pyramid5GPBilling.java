/*
 * Bridges Google Play Billing to a Unity scene. Static entry points called from the game start the
 * connection, query products, launch purchases, consume purchases and fetch owned purchases. The
 * single listener instance receives every asynchronous result and forwards it as a named message
 * to the Unity object PyramidGPBilling. Init must run first, because every other call uses the
 * static client and listener it creates. Product details from the last successful query are cached
 * so Purchase can turn a JSON product description back into the ProductDetails the billing flow
 * needs, and long payloads go to Unity in numbered chunks through SendMessagePart.
 */
package com.ks.pyramidlib5;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pyramid5GPBilling implements
        PurchasesUpdatedListener,
        BillingClientStateListener,
        ProductDetailsResponseListener,
        ConsumeResponseListener,
        PurchasesResponseListener
{
    /**
     * Created by Init and null until then, so any static call made before Init throws
     * NullPointerException.
     */
    static BillingClient billingClient;
    /**
     * The one listener passed to the client and to every async call, so all callbacks land in the
     * instance methods below.
     */
    static Pyramid5GPBilling singleton;

    /**
     * Counter for chunked-message ids. incrementAndGet makes the first id PGPB1 and keeps ids
     * distinct even when callbacks arrive on different threads.
     */
    static AtomicInteger msgId = new AtomicInteger(0);
    /**
     * Replaced as a whole by each successful product query. Purchase searches it by product id, so
     * a purchase only works for products returned by the most recent RequestProducts.
     */
    static List<ProductDetails> productDetailsCache = new ArrayList<ProductDetails>();

    /**
     * Consuming lets a one-time product be bought again. The outcome arrives later in
     * onConsumeResponse, not as a return value.
     */
    public static void ConsumePurchase(String purchaseToken) throws JSONException {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                billingClient.consumeAsync(consumeParams, singleton);
    }

    public static void Init(Activity act)
    {
        Log("Init PyramidGBBilling");
        singleton = new Pyramid5GPBilling();
        // Pending purchases are enabled for one-time products. The listener set here receives
        // onPurchasesUpdated for every purchase flow.
        billingClient = BillingClient.newBuilder(act)
                .setListener(singleton)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public static void Log(String msg) {
        Log.d("PyramidGPBilling", msg);
    }

    /**
     * Uses SkuDetails only to read the sku (the productId field) from the JSON, then takes the
     * cached ProductDetails with that id. It logs and returns without launching anything when
     * parsing fails, the cache is empty or no id matches.
     */
    public static void Purchase(Activity act, String skuDetJson)
    {
        SkuDetails skuDetails = null;
        Log("Purchase " + skuDetJson);
        
        try {
            skuDetails = new SkuDetails(skuDetJson);
        } catch (JSONException e) {
            Log(e.toString());
            Log(e.getStackTrace().toString());
            return;
        }

        if(productDetailsCache == null || productDetailsCache.size() == 0) {
            Log("purchase productDetailsCache null or empty");
            return;
        }

        ProductDetails selDetails = null;
        if(productDetailsCache != null) {
            for(ProductDetails pd : productDetailsCache) {
                if(pd.getProductId().equals(skuDetails.getSku())) {
                    selDetails = pd;
                    break;
                }
            }
        }

        if(selDetails == null) {
            Log("Purchase cache details null");
            return;
        }

        // Exactly one product per billing flow.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Arrays.asList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(selDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(act, billingFlowParams);
        // This code only reports whether the flow could be shown; the purchase result itself is
        // delivered to onPurchasesUpdated.
        Log("Purchase response code " + billingResult.getResponseCode());
    }

    /**
     * Expects an object with a "skus" array of product ids; for example {"skus":["a","b"]} becomes
     * two INAPP products in one query. A missing "skus" key throws JSONException to the caller.
     */
    public static void RequestProducts(String productIdsJson) throws JSONException {
        Log("RequestProducts " + productIdsJson);

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        JSONArray jarray = new JSONObject(productIdsJson).getJSONArray("skus");

        for(int i = 0; i < jarray.length(); i++) {
            String skuItemId = jarray.getString(i);
            Log("Sku item " + skuItemId);

            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuItemId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
            productList.add(product);
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // Results come back in onProductDetailsResponse, which refreshes the cache and sends the
        // list to Unity.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, singleton);
    }

    /**
     * Asks for the INAPP purchases the account currently owns, such as ones not yet consumed. The
     * answer arrives in onQueryPurchasesResponse.
     */
    public static void RequestUncompleteTransactions() {
        Log("RequestUncompleteTransactions");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                singleton);
    }

    /**
     * Looks up UnityPlayer.UnitySendMessage by reflection, so there is no compile-time Unity
     * dependency. If the class or method is absent, the message is logged and dropped rather than
     * thrown.
     */
    public static void SendMessage(String method, String par) {
        try {
            Class cl = Class.forName("com.unity3d.player.UnityPlayer");
            try {
                Method m = cl.getMethod("UnitySendMessage", String.class, String.class, String.class);

                try {
                    m.invoke(null, "PyramidGPBilling", method, par);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                Log.d("Unity", "Couldnt find UnitySendMessage method");
            }
        } catch (ClassNotFoundException e) {
            Log.d("Unity", "Couldnt find UnityPlayer class");
        }
    }

    /**
     * Each 200-character chunk goes to NativeMsgPart, prefixed with a shared id and a space, and
     * then method is sent with just the id, so every chunk precedes the call naming it. For a
     * 450-character payload with the counter at 4, three chunks tagged PGPB5 (200, 200 and 50
     * characters) are followed by method("PGPB5"). An empty payload sends only the final call.
     */
    public static void SendMessagePart(String method, String par) {
        final int part_len = 200;
        String partId = "PGPB" + msgId.incrementAndGet();

        List<String> parts = splitEqually(par, part_len);
        for(String part : parts) {
            SendMessage("NativeMsgPart",  partId + " " + part);
        }
        SendMessage(method, partId);
    }

    public static void StartConnection() {
        // The setup result goes to onBillingSetupFinished; a later loss of the service reaches
        // onBillingServiceDisconnected.
        billingClient.startConnection(singleton);
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log("onBillingServiceDisconnected");
        SendMessage("OnBillingServiceDisconnected", "");
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log("onBillingSetupFinished response code " + billingResult.getResponseCode());
        SendMessage("OnBillingSetupFinished", String.valueOf(billingResult.getResponseCode()));
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        Log("onConsumeResponse" + billingResult.getResponseCode());
        // On success the token is forwarded so the game can match the consume to its purchase; on
        // failure only the code is sent.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            SendMessage("OnConsumeSuccess", purchaseToken);
        } else {
            SendMessage("OnConsumeFailed", String.valueOf(billingResult.getResponseCode()));
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        Log("onSkuDetailsResponse code " + billingResult.getResponseCode());
        if(queryProductDetailsResult == null)
            Log("onProductDetailsResponse queryProductDetailsResult is null");

        // On failure the previous cache is left untouched.
        if(queryProductDetailsResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            SendMessage("OnQueryInventoryFailed", String.valueOf(billingResult.getResponseCode()));
            return;
        }

        List<ProductDetails> list = queryProductDetailsResult.getProductDetailsList();
        // A null list becomes an empty one, so the cache is emptied and Purchase refuses every
        // product until the next successful query.
        if(list == null) {
            Log("onProductDetailsResponse list is null");
            list = new ArrayList<ProductDetails>();
        }

        productDetailsCache = list;
        JSONArray ls = new JSONArray();

        for(ProductDetails pd : list) {
            JSONObject jo = convertProductDetailsToSkuJson(pd);
            Log("Details item: " + jo.toString());
            ls.put(jo);
        }
        // Chunked because a product list serialized as JSON can be long.
        SendMessagePart("OnSkuDetailsResponse", ls.toString());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log("OnPurchaseUpdated " + billingResult.getResponseCode());

        // An OK result with a null list falls through to the last branch and reports OK's code as
        // a failure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
            && list != null) {
            // One message per purchase, carrying Play's original purchase JSON, which includes the
            // token that ConsumePurchase needs.
            for(Purchase purchase : list) {
                Log("Purchase: " + purchase.getOriginalJson());
                SendMessage("OnPurchaseSuccess", purchase.getOriginalJson());
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            SendMessage("OnPurchaseFailed", "Canceled");
        } else {
            SendMessage("OnPurchaseFailed", String.valueOf(billingResult.getResponseCode()));
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        Log("onQueryPurchasesResponse code " + billingResult.getResponseCode());
        if(list == null) {
            Log("onQueryPurchasesResponse list is null");
        }

        // Failure and a null list both report an empty payload, sent directly rather than in
        // chunks.
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
            SendMessage("OnUncompleteTransactionsFetched", "");
            return;
        }

        JSONArray ls = new JSONArray();

        // A purchase whose JSON fails to parse is logged and left out; the rest are still sent.
        for(Purchase pur : list) {
            try {
                Log("Purchase: " + pur.getOriginalJson());
                ls.put(new JSONObject(pur.getOriginalJson()));
            } catch (JSONException e) {
                Log(e.getStackTrace().toString());
                Log(e.getMessage());
            }
        }
        Log("onQueryPurchasesResponse ls " + ls.toString());
        SendMessagePart("OnUncompleteTransactionsFetched", ls.toString());
    }

    /**
     * Flattens ProductDetails into one object with productId, title, description, type and three
     * price fields. A product with no usable offer keeps an empty price, zero micros and an empty
     * currency code.
     */
    public static JSONObject convertProductDetailsToSkuJson(ProductDetails skud) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", skud.getProductId());
            json.put("title", skud.getTitle());
            json.put("description", skud.getDescription());
            json.put("type", skud.getProductType());

            String price = "";
            long priceAmountMicros = 0;
            String priceCurrencyCode = "";

            if(skud.getProductType().equals(BillingClient.ProductType.INAPP)) {
                ProductDetails.OneTimePurchaseOfferDetails details = skud.getOneTimePurchaseOfferDetails();
                if(details != null) {
                    price = details.getFormattedPrice();
                    // Micros are millionths of a currency unit, so a price of 0.99 gives 990000.
                    priceAmountMicros = details.getPriceAmountMicros();
                    priceCurrencyCode = details.getPriceCurrencyCode();
                }
            } else if(skud.getProductType().equals(BillingClient.ProductType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = skud.getSubscriptionOfferDetails();
                if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                    // For subscriptions the price reported is the first pricing phase of the first
                    // offer.
                    ProductDetails.PricingPhases phases = subscriptionOfferDetails.get(0).getPricingPhases();
                    List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                    if(phaseList != null && !phaseList.isEmpty()) {
                        ProductDetails.PricingPhase phase = phaseList.get(0);

                        price = phase.getFormattedPrice();
                        priceAmountMicros = phase.getPriceAmountMicros();
                        priceCurrencyCode = phase.getPriceCurrencyCode();
                    }
                }
            }

            json.put("price", price);
            json.put("price_amount_micros", priceAmountMicros);
            json.put("price_currency_code", priceCurrencyCode);
        } catch (JSONException e) {
            Log(e.getStackTrace().toString());
            Log(e.getMessage());
        }

        return json;
    }

    /**
     * Cuts text into consecutive pieces of at most size characters, with the last piece shorter.
     * The capacity is the ceiling of length/size: a length of 450 with size 200 gives
     * (450+199)/200 = 3. Empty text yields an empty list, and a size of zero throws
     * ArithmeticException.
     */
    public static List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with.
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

        for (int start = 0; start < text.length(); start += size) {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }

        return ret;
    }
}
