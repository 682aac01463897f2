/*
 * Runs the plug-in once from end to end, with Robolectric playing the host. It fills
 * BillingClient.catalog from the skus property, then drives Pyramid5GPBilling through connection,
 * product query, purchase, owned-purchase query and consume. It then launches PyramidLib5Picker
 * and answers its photo request with an image file. The purchase uses the product JSON that the
 * query just returned, so the query must come first. Every message Unity received is read back
 * through UnityMessages and printed, with long photo messages shortened.
 */
package com.ks.pyramidlib5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays Unity's part once, on Robolectric as Android's host, and prints every message
 * that Unity receives. mvn -q test -Pstart [-Dskus=id:title:price,...] [-Dimage=file] [-Dwidth=..]
 * [-Dheight=..] [-Dtoken=..]. The Play Billing stand-in stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // A created, started and resumed Activity plays the game's Activity: it is passed to the
        // plug-in and also set as UnityPlayer.currentActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = host;

        // The store's part: the products of the console, prices in US dollars.
        JSONArray skus = new JSONArray();
        // Each entry is id:title:price, and the title serves as both title and description, so a
        // title must contain neither ':' nor ','. Micros are the price times a million, rounded:
        // 0.99 gives 990000. An entry with fewer than three fields throws
        // ArrayIndexOutOfBoundsException.
        for (String sku : System.getProperty("skus", "gold:Bag of gold:0.99,gems:Chest of gems:1.49").split(",")) {
            String[] f = sku.split(":");
            BillingClient.catalog.add(new ProductDetails(f[0], f[1], f[1], BillingClient.ProductType.INAPP,
                    "$" + f[2], Math.round(Double.parseDouble(f[2]) * 1000000), "USD"));
            skus.put(f[0]);
        }

        Pyramid5GPBilling.Init(host);
        Pyramid5GPBilling.StartConnection();
        Pyramid5GPBilling.RequestProducts(new JSONObject().put("skus", skus).toString());
        // The product answer arrives in NativeMsgPart pieces, and joined puts them back together.
        // An empty array, when none of the ids is in the catalog, skips the purchase.
        JSONArray products = new JSONArray(UnityMessages.joined("OnSkuDetailsResponse"));
        if (products.length() > 0) {
            Pyramid5GPBilling.Purchase(host, products.getJSONObject(0).toString());
        }
        // The purchase result is posted to the main looper, so idling it delivers
        // OnPurchaseSuccess or OnPurchaseFailed before the next call is made.
        shadowOf(Looper.getMainLooper()).idle();
        Pyramid5GPBilling.RequestUncompleteTransactions();
        // Without -Dtoken the token matches no owned purchase, so the consume is reported as
        // failed.
        Pyramid5GPBilling.ConsumePurchase(System.getProperty("token", "no-such-token"));

        // The system's part: it starts the picker, and its photo picker returns the image file.
        PyramidLib5Picker.InvokePicker(host, Integer.getInteger("width", 200), Integer.getInteger("height", 200));
        // The picker Activity is built from the Intent that InvokePicker started from host. Its
        // own request for a photo is then taken and answered with RESULT_OK and the image file's
        // Uri.
        PyramidLib5Picker picker = Robolectric.buildActivity(PyramidLib5Picker.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        Uri image = Uri.fromFile(new File(System.getProperty("image", "src/test/resources/photo6.jpg")));
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));

        System.out.println("Unity received:");
        for (String msg : UnityMessages.all()) {
            System.out.println(shorten(msg));
        }
    }

    /** A long photo is shown by its first characters, its length and the JPEG's size. */
    private static String shorten(String msg) {
        // Only photo messages of 100 characters or more are shortened; an empty or short answer is
        // printed whole.
        if (!msg.startsWith("Misc.PhotoPickerDone ") || msg.length() < 100) {
            return msg;
        }
        // 21 is the length of "Misc.PhotoPickerDone ", so the rest is the Base64 JPEG. 61 keeps
        // the prefix plus the first 40 Base64 characters, and the reported length counts every
        // Base64 character, line breaks included.
        byte[] jpeg = Base64.decode(msg.substring(21), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return msg.substring(0, 61).replace("\n", "") + "... (" + (msg.length() - 21)
                + " chars of Base64: a " + b.getWidth() + "x" + b.getHeight() + " JPEG)";
    }
}
