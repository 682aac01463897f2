package com.ks.pyramidlib5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PyramidLib5PickerTest {
    private static Uri image(String name) {
        return Uri.fromFile(new File("src/test/resources/" + name));
    }

    /** The game asks for a photo; the system starts the picker and its photo picker returns data. */
    private static PyramidLib5Picker pick(int resultCode, Intent data) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = host;
        // 200 by 200 is the box the picked photo is scaled to fit.
        PyramidLib5Picker.InvokePicker(host, 200, 200);
        Intent started = shadowOf(host).getNextStartedActivity();
        PyramidLib5Picker picker = Robolectric.buildActivity(PyramidLib5Picker.class, started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // The result is delivered as if the photo picker had returned; data is null for a cancel.
        shadowOf(picker).receiveResult(request.intent, resultCode, data);
        return picker;
    }

    private static boolean red(Bitmap b, int x, int y) {
        int px = b.getPixel(x, y);
        // The bounds of 200 and 60 leave room for JPEG compression shifting the colours.
        return Color.red(px) > 200 && Color.blue(px) < 60;
    }

    private static boolean blue(Bitmap b, int x, int y) {
        int px = b.getPixel(x, y);
        return Color.blue(px) > 200 && Color.red(px) < 60;
    }

    @Test
    public void pickedPhotoReachesUnityScaledAndUpright() {
        PyramidLib5Picker picker = pick(Activity.RESULT_OK, new Intent().setData(image("photo6.jpg")));
        String last = UnityMessages.last();
        assertTrue(last.startsWith("Misc.PhotoPickerDone "));
        byte[] jpeg = Base64.decode(last.substring(last.indexOf(' ') + 1), Base64.DEFAULT);
        assertTrue(jpeg.length > 0);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // photo6.jpg is turned by its EXIF orientation and fitted to 200x200 with its ratio kept,
        // which gives 160x200. After turning, red is at the top and blue at the bottom.
        assertEquals(160, sent.getWidth());
        assertEquals(200, sent.getHeight());
        assertTrue(red(sent, 80, 10) && blue(sent, 80, 190));
        // The picker finishes itself once it has answered Unity.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void nothingPickedOrUnreadableSendsEmpty() {
        PyramidLib5Picker picker = pick(Activity.RESULT_CANCELED, null);
        // A canceled pick and a file that cannot be read both send the message with empty text,
        // and each round sends exactly one message.
        assertEquals("Misc.PhotoPickerDone ", UnityMessages.last());
        assertTrue(picker.isFinishing());

        pick(Activity.RESULT_OK, new Intent().setData(image("missing.jpg")));
        assertEquals("Misc.PhotoPickerDone ", UnityMessages.last());
        assertEquals(2, UnityMessages.all().size());
    }

    @Test
    public void calculateInSampleSizeTakesTheLargerRoundedRatio() {
        // The Activity is built but not created, because only its helper method is called.
        PyramidLib5Picker picker = Robolectric.buildActivity(PyramidLib5Picker.class).get();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 800;
        // 1000/200 is 5 and 800/200 is 4, and the larger, 5, is taken. 150x100 already fits in
        // 200x200, so the sample size stays 1.
        assertEquals(5, picker.calculateInSampleSize(options, 200, 200));
        options.outWidth = 150;
        options.outHeight = 100;
        assertEquals(1, picker.calculateInSampleSize(options, 200, 200));
    }

    @Test
    public void rotateBitmapTurnsByExifOrientation() {
        PyramidLib5Picker picker = Robolectric.buildActivity(PyramidLib5Picker.class).get();
        // 40x10: red on the left, blue on the right.
        Bitmap b = BitmapFactory.decodeFile("src/test/resources/plain.jpg");

        // The same 40x10 bitmap is turned according to each file's EXIF data. plain.jpg leaves it
        // as it is, and o3.jpg turns it half round, so blue moves to the left. photo6.jpg and
        // o8.jpg each give a 10-wide bitmap, with red on top and blue on top respectively.
        Bitmap r = picker.RotateBitmap(image("plain.jpg"), b);
        assertTrue(r.getWidth() == 40 && red(r, 2, 5) && blue(r, 37, 5));
        r = picker.RotateBitmap(image("o3.jpg"), b);
        assertTrue(r.getWidth() == 40 && blue(r, 2, 5) && red(r, 37, 5));
        r = picker.RotateBitmap(image("photo6.jpg"), b);
        assertTrue(r.getWidth() == 10 && red(r, 5, 2) && blue(r, 5, 37));
        r = picker.RotateBitmap(image("o8.jpg"), b);
        assertTrue(r.getWidth() == 10 && blue(r, 5, 2) && red(r, 5, 37));
    }
}
