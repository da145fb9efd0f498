package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a picture for an avatar or a shelf: one chooser offers the camera and the
 * gallery. The hosting Activity gets the answer in onActivityResult and must hand it to
 * onTakePictureResult, which turns it into a Bitmap.
 *
 * The camera is asked for its small preview picture (no output file), which is enough for an
 * avatar and needs no file provider. A gallery picture is decoded scaled down so that its longest
 * side is at most MAX_SIDE pixels.
 */
public class TakePictureManager {

    private static final String TAG = "TakePictureManager";

    /**
     * Used when a caller passes a negative request code, since Activity.startActivityForResult
     * delivers no result for one.
     */
    public static final int DEFAULT_REQUEST_CODE = 3001;

    /**
     * Longest side, in pixels, of a picture decoded from the gallery.
     */
    private static final int MAX_SIDE = 1024;

    private final Activity mActivity;
    private int mRequestCode = DEFAULT_REQUEST_CODE;

    public TakePictureManager(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Opens a chooser with the gallery and the camera. A negative
     * requestCode is replaced by DEFAULT_REQUEST_CODE.
     */
    public void openImageIntent(int requestCode) {
        mRequestCode = requestCode < 0 ? DEFAULT_REQUEST_CODE : requestCode;

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooser = Intent.createChooser(galleryIntent, null);
        // The chooser leaves the camera out by itself when no app handles it.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});

        try {
            mActivity.startActivityForResult(chooser, mRequestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app can provide a picture", e);
        }
    }

    /**
     * Returns the picture the user took or picked, or null when the result is not for the last
     * openImageIntent request, was cancelled, or cannot be read.
     */
    public Bitmap onTakePictureResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }

        // The camera, when given no output file, returns a preview Bitmap in the "data" extra.
        Bundle extras = data.getExtras();
        if (extras != null) {
            Object preview = extras.get("data");
            if (preview instanceof Bitmap) {
                return (Bitmap) preview;
            }
        }

        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        try {
            return decodeScaled(uri);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot read picture " + uri, e);
            return null;
        }
    }

    private Bitmap decodeScaled(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = mActivity.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }

        // Halve until the longest side fits in MAX_SIDE.
        int sample = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / sample > MAX_SIDE) {
            sample *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = mActivity.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
