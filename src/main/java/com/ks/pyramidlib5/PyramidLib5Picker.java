/*
 * Lets a Unity game pick one image from the system photo picker and receive it as a Base64 JPEG.
 * InvokePicker stores the target size in static fields and starts this activity, and onCreate
 * launches the picker once. The result callback then decodes a subsampled, EXIF-rotated bitmap in
 * ScaleDown, sends it to the Unity object Misc through PhotoPickerDone, and finishes the activity.
 * Cancellation and failures while picking or decoding send an empty string instead.
 */
package com.ks.pyramidlib5;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PyramidLib5Picker extends ComponentActivity {

    /**
     * Static fields carry the request into the new activity instance, since the Intent holds only
     * the class. m_Invoke marks that a pick was actually asked for.
     */
    public static void InvokePicker(Activity act, int targetWidth, int targetHeight) {
        m_Invoke = true;
        m_TargetWidth = targetWidth;
        m_TargetHeight = targetHeight;

        Intent intent = new Intent(act, PyramidLib5Picker.class);
        act.startActivity(intent);
    }

    /**
     * The same reflective call as the billing bridge, but always to Misc.PhotoPickerDone; an empty
     * string means no image.
     */
    public static void SendMessage(String imageBase64) {
        try {
            Class cl = Class.forName("com.unity3d.player.UnityPlayer");
            try {
                Method m = cl.getMethod("UnitySendMessage", String.class, String.class, String.class);

                try {
                    m.invoke(null, "Misc", "PhotoPickerDone", imageBase64);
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
     * Registered in the constructor, which satisfies the rule that registerForActivityResult be
     * called before the activity is started.
     */
    ActivityResultLauncher pickImageLauncher;
    /**
     * Kept for the anonymous callback, where this refers to the callback object rather than the
     * activity.
     */
    ComponentActivity selfRef;
    static boolean m_Invoke;
    static int m_TargetWidth = 200;
    static int m_TargetHeight = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plib5_picker_layout);
        Log.i("Unity", "plib5picker on create");

        if (m_Invoke) {
            // The flag is cleared before launching, so a recreated activity that runs onCreate
            // again does not open a second picker.
            m_Invoke = false;

            try {
                PickImage();
            } catch (Exception e) {
                e.printStackTrace();
                SendMessage("");
                PyramidLib5Picker.this.finish();
            }
        }
    }

    public PyramidLib5Picker() {
        selfRef = this;

        // A null Uri means the picker was closed without a choice. Both paths finish the activity
        // and return to the game.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri result) {

                if (result == null) {
                    SendMessage("");
                } else {
                    Log.d("Unity", "URI0: " + result);
                    SendMessage(ScaleDown(result));
                }

                selfRef.finish();
            }
        });
    }

    public void PickImage() {
        // Image-only visual media request
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
        pickImageLauncher.launch(request);
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds set, reads only outWidth and
     * outHeight, which decide inSampleSize for the second, real decode. The result is only
     * subsampled, not resized to the exact target, so it can stay larger than requested. Any
     * exception, including one caused by a null bitmap from decoding or rotation, yields an empty
     * string.
     */
    public String ScaleDown(Uri uri) {
        Log.i("Unity", "avatar path: " + uri);
        String ret = "";
        try {
            int targetHeight = m_TargetHeight;
            int targetWidth = m_TargetWidth;

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;

            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
            opt.inSampleSize = calculateInSampleSize(opt, targetWidth, targetHeight);

            opt.inJustDecodeBounds = false;
            Log.i("Unity", "avatar inSampleSize1: " + opt.inSampleSize + ", ow: " + opt.outWidth + ", oh: " + opt.outHeight);
            Bitmap myBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
            Bitmap scaledBitmap = RotateBitmap(uri, myBitmap);
            Log.i("Unity", "avatar inSampleSize2: " + opt.inSampleSize + ", ow: " + opt.outWidth + ", oh: " + opt.outHeight);

            parcelFileDescriptor.close();

            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // Compressed as JPEG at quality 90. Base64.DEFAULT inserts line breaks into the
            // encoded text.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, blob);
            byte[] bb = blob.toByteArray();
            ret = Base64.encodeToString(bb, Base64.DEFAULT);
        } catch (Exception e) {
            // Avatar decode failed
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the larger of the rounded height and width ratios, so both sides end up near or
     * below the target; an image already within both limits keeps 1. For example, 4000x3000 with a
     * 200x200 target gives a width ratio of 20 and a height ratio of 15, so 20. The decoder rounds
     * this down to the power of two 16, giving about 250x187.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Use the larger of the two ratios
            inSampleSize = (heightRatio > widthRatio) ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Reads the EXIF orientation from a freshly opened stream and applies a 90, 180 or 270 degree
     * rotation. Any other value, or unreadable EXIF, leaves the image unrotated. Returns null on
     * failure, which ScaleDown turns into an empty result.
     */
    public Bitmap RotateBitmap(Uri selectedImage, Bitmap bitmap) {
        try {
            ExifInterface ei = null;
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
                ei = new ExifInterface(in);
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.e("orientation", orientation + "");
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.e("in orientation", orientation + "");
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.e("in orientation", orientation + "");
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.e("in orientation", orientation + "");
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (Exception e) {
            Log.e("Rotate", "Rotate e XXX " + e.getMessage());
        }
        return null;
    }
}
