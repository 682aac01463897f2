/*
 * Checks Pyramid5GPBilling against the stubbed Play Billing client. Each test starts from a
 * catalog of two in-app products and one subscription, a new Robolectric Activity and Init, then
 * calls the plug-in's static methods and reads the Unity messages through UnityMessages. Long
 * answers arrive as NativeMsgPart pieces under an id, so product and owned-purchase lists are read
 * with joined, and single answers with last or all. Purchase results are delivered on the main
 * looper, and BillingClient.paid decides whether a purchase is canceled or bought.
 */
package com.ks.pyramidlib5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Pyramid5GPBillingTest {
    private Activity host;

    @Before
    public void setUp() {
        // catalog and paid are static, so the catalog is cleared here and paid is reset in
        // tearDown; otherwise products and payment would carry over from one test to the next.
        BillingClient.catalog.clear();
        // gems is priced in euros and vip is a subscription, so both the currency path and the
        // type path get a product. Indexes 1 and 2 are used by
        // convertProductDetailsTakesThePriceOfEachType.
        BillingClient.catalog.add(new ProductDetails("gold", "Gold", "100 gold",
                BillingClient.ProductType.INAPP, "$0.99", 990000, "USD"));
        BillingClient.catalog.add(new ProductDetails("gems", "Gems", "50 gems",
                BillingClient.ProductType.INAPP, "€1.49", 1490000, "EUR"));
        BillingClient.catalog.add(new ProductDetails("vip", "VIP", "Monthly",
                BillingClient.ProductType.SUBS, "$4.99", 4990000, "USD"));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = host;
        // Init does not connect, so each test that needs a connection calls StartConnection
        // itself, and requestProductsFailsBeforeConnection relies on its absence.
        Pyramid5GPBilling.Init(host);
    }

    @After
    public void tearDown() {
        BillingClient.paid = false;
    }

    /**
     * When a test asks several times, joined reassembles only the latest OnSkuDetailsResponse,
     * because it takes the last id sent for that method.
     */
    private static JSONArray products(String... skus) throws JSONException {
        Pyramid5GPBilling.RequestProducts(new JSONObject().put("skus", new JSONArray(Arrays.asList(skus))).toString());
        return new JSONArray(UnityMessages.joined("OnSkuDetailsResponse"));
    }

    /**
     * The purchase result is posted to the main looper, so idling it here makes that result the
     * last message before the caller reads it.
     */
    private void buy(JSONObject product) {
        Pyramid5GPBilling.Purchase(host, product.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connect() {
        Pyramid5GPBilling.StartConnection();
        // 0 is BillingResponseCode.OK, passed on as the setup result.
        assertEquals(Collections.singletonList("PyramidGPBilling.OnBillingSetupFinished 0"), UnityMessages.all());
    }

    @Test
    public void listProductsSendsThoseAskedForInTheCatalog() throws JSONException {
        Pyramid5GPBilling.StartConnection();
        // unknown is not in the catalog, and vip is in it but is a subscription, so neither comes
        // back; the query matches the asked type as well as the id.
        JSONArray answer = products("gold", "gems", "unknown", "vip");
        assertEquals(2, answer.length());
        JSONObject gold = answer.getJSONObject(0);
        assertEquals("gold", gold.getString("productId"));
        assertEquals("Gold", gold.getString("title"));
        assertEquals("100 gold", gold.getString("description"));
        assertEquals("inapp", gold.getString("type"));
        assertEquals("$0.99", gold.getString("price"));
        // Micros are millionths of the currency unit: $0.99 is 990000.
        assertEquals(990000, gold.getLong("price_amount_micros"));
        assertEquals("USD", gold.getString("price_currency_code"));
        assertEquals("gems", answer.getJSONObject(1).getString("productId"));
    }

    @Test
    public void buyUnpaidIsCanceled() throws JSONException {
        Pyramid5GPBilling.StartConnection();
        // paid is false, so the stub answers USER_CANCELED and the plug-in reports Canceled.
        buy(products("gold", "gems").getJSONObject(0));
        assertEquals("PyramidGPBilling.OnPurchaseFailed Canceled", UnityMessages.last());
    }

    @Test
    public void ownedPurchasesAreEmptyWhenUnpaid() {
        Pyramid5GPBilling.StartConnection();
        Pyramid5GPBilling.RequestUncompleteTransactions();
        // Even an empty list goes through the parts protocol, so joined yields the text "[]".
        assertEquals("[]", UnityMessages.joined("OnUncompleteTransactionsFetched"));
    }

    @Test
    public void consumeOwnedPurchaseOnce() throws JSONException {
        Pyramid5GPBilling.StartConnection();
        // paid is read only when the billing flow is launched, so setting it after connecting
        // still makes this purchase succeed.
        BillingClient.paid = true;
        buy(products("gold").getJSONObject(0));
        String last = UnityMessages.last();
        assertTrue(last, last.startsWith("PyramidGPBilling.OnPurchaseSuccess "));
        // The text after the first space is the purchase JSON, which carries the token generated
        // for this purchase.
        JSONObject purchase = new JSONObject(last.substring(last.indexOf(' ') + 1));
        assertEquals("gold", purchase.getString("productId"));
        String token = purchase.getString("purchaseToken");

        Pyramid5GPBilling.RequestUncompleteTransactions();
        assertEquals(token, new JSONArray(UnityMessages.joined("OnUncompleteTransactionsFetched"))
                .getJSONObject(0).getString("purchaseToken"));

        // Consuming removes the purchase from the client's owned list, so the next query returns
        // "[]". A second consume of the same token then gets ITEM_NOT_OWNED, 8.
        Pyramid5GPBilling.ConsumePurchase(token);
        assertEquals("PyramidGPBilling.OnConsumeSuccess " + token, UnityMessages.last());
        Pyramid5GPBilling.RequestUncompleteTransactions();
        assertEquals("[]", UnityMessages.joined("OnUncompleteTransactionsFetched"));
        Pyramid5GPBilling.ConsumePurchase(token);
        assertEquals("PyramidGPBilling.OnConsumeFailed 8", UnityMessages.last());
    }

    @Test
    public void serviceLost() {
        Pyramid5GPBilling.StartConnection();
        // disconnectService is the stub's hook for the store going away. The plug-in passes the
        // notice on with empty text, hence the trailing space.
        Pyramid5GPBilling.billingClient.disconnectService();
        assertEquals("PyramidGPBilling.OnBillingServiceDisconnected ", UnityMessages.last());
    }

    @Test
    public void requestProductsFailsBeforeConnectionAndThrowsOnBadInput() throws JSONException {
        // A truncated JSON and a body without skus both throw out of RequestProducts and send
        // nothing. A valid request without StartConnection gets SERVICE_DISCONNECTED, which
        // reaches Unity as OnQueryInventoryFailed -1.
        assertThrows(JSONException.class, () -> Pyramid5GPBilling.RequestProducts("{\"skus\":[\"gold\""));
        assertThrows(JSONException.class, () -> Pyramid5GPBilling.RequestProducts("{\"ids\":[\"gold\"]}"));
        assertTrue(UnityMessages.all().isEmpty());
        Pyramid5GPBilling.RequestProducts("{\"skus\":[\"gold\"]}");
        assertEquals(Collections.singletonList("PyramidGPBilling.OnQueryInventoryFailed -1"), UnityMessages.all());
    }

    @Test
    public void purchaseOfProductNotInLastAnswerSendsNothing() throws JSONException {
        Pyramid5GPBilling.StartConnection();
        // gems comes from the first answer, but asking for gold afterwards leaves it out of the
        // latest answer. Buying it, or buying an empty object, must therefore send no message at
        // all.
        JSONObject gems = products("gems").getJSONObject(0);
        products("gold");
        int sent = UnityMessages.all().size();
        buy(gems);
        buy(new JSONObject());
        assertEquals(sent, UnityMessages.all().size());
    }

    @Test
    public void sendMessagePartSplitsIntoPartsOf200ThenSendsTheId() {
        StringBuilder text = new StringBuilder();
        // 450 letters of repeating a..z give parts of 200, 200 and 50 characters.
        for (int i = 0; i < 450; i++) {
            text.append((char) ('a' + i % 26));
        }
        Pyramid5GPBilling.SendMessagePart("OnSkuDetailsResponse", text.toString());
        // Empty text sends no part, only the method message with a new id.
        Pyramid5GPBilling.SendMessagePart("OnUncompleteTransactionsFetched", "");
        List<String> sent = UnityMessages.all();
        assertEquals(5, sent.size());
        // The id is read from the method message, which is sent after the parts it names.
        String id = sent.get(3).substring(sent.get(3).indexOf(' ') + 1);
        assertEquals("PyramidGPBilling.NativeMsgPart " + id + " " + text.substring(0, 200), sent.get(0));
        assertEquals("PyramidGPBilling.NativeMsgPart " + id + " " + text.substring(200, 400), sent.get(1));
        assertEquals("PyramidGPBilling.NativeMsgPart " + id + " " + text.substring(400), sent.get(2));
        assertEquals("PyramidGPBilling.OnSkuDetailsResponse " + id, sent.get(3));
        // Each call gets its own id, made of PGPB followed by digits.
        assertTrue(sent.get(4).matches("PyramidGPBilling.OnUncompleteTransactionsFetched PGPB\\d+"));
        assertNotEquals("PyramidGPBilling.OnUncompleteTransactionsFetched " + id, sent.get(4));
    }

    @Test
    public void convertProductDetailsTakesThePriceOfEachType() throws JSONException {
        // Index 2 is vip, a subscription, so its price is read from its offer's pricing phase
        // rather than from a one-time offer.
        JSONObject subs = Pyramid5GPBilling.convertProductDetailsToSkuJson(BillingClient.catalog.get(2));
        assertEquals("subs", subs.getString("type"));
        assertEquals("$4.99", subs.getString("price"));
        assertEquals(4990000, subs.getLong("price_amount_micros"));
        assertEquals("USD", subs.getString("price_currency_code"));

        JSONObject inapp = Pyramid5GPBilling.convertProductDetailsToSkuJson(BillingClient.catalog.get(1));
        assertEquals("€1.49", inapp.getString("price"));
        assertEquals(1490000, inapp.getLong("price_amount_micros"));
        assertEquals("EUR", inapp.getString("price_currency_code"));

        // A product built with a null price has neither offer, and the plug-in then gives an empty
        // price and currency and 0 micros instead of failing.
        JSONObject noOffer = Pyramid5GPBilling.convertProductDetailsToSkuJson(new ProductDetails("free", "Free", "",
                BillingClient.ProductType.INAPP, null, 0, null));
        assertEquals("", noOffer.getString("price"));
        assertEquals(0, noOffer.getLong("price_amount_micros"));
        assertEquals("", noOffer.getString("price_currency_code"));
    }
}
