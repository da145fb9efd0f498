package com.fenteno.androidapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers: fonts, screen size and tablet checks, connection checks, Google Play services,
 * dates, counters and bitmaps.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Font files under src/main/assets, loaded once by initializeFonts.
     */
    public static final String FONT_REGULAR_PATH = "fonts/DejaVuSans.ttf";
    public static final String FONT_BOLD_PATH = "fonts/DejaVuSans-Bold.ttf";

    /**
     * The app's text fonts. They hold the platform defaults until initializeFonts has loaded the
     * assets, so a caller never gets null.
     */
    public static Typeface FONT_REGULAR = Typeface.DEFAULT;
    public static Typeface FONT_BOLD = Typeface.DEFAULT_BOLD;

    /**
     * Request code for the Google Play services error dialog.
     */
    private static final int REQUEST_GOOGLE_SERVICES = 9000;

    /**
     * Loads the app fonts from the assets. Called once from AppApplication.onCreate. A font that
     * cannot be loaded keeps the platform default.
     */
    public static void initializeFonts(Context context) {
        FONT_REGULAR = loadFont(context, FONT_REGULAR_PATH, Typeface.DEFAULT);
        FONT_BOLD = loadFont(context, FONT_BOLD_PATH, Typeface.DEFAULT_BOLD);
    }

    private static Typeface loadFont(Context context, String path, Typeface fallback) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);
            return typeface != null ? typeface : fallback;
        } catch (RuntimeException e) {
            Log.w(TAG, "Font not loaded: " + path + " " + e.getMessage());
            return fallback;
        }
    }

    /**
     * Walks the view tree from v and gives every TextView (buttons and edit texts included) the
     * app font: FONT_BOLD where the text was bold, FONT_REGULAR otherwise. A null view is ignored.
     */
    public static void overrideFonts(Context context, View v) {
        if (v == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                overrideFonts(context, vg.getChildAt(i));
            }
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            Typeface current = tv.getTypeface();
            boolean bold = current != null && current.isBold();
            tv.setTypeface(bold ? FONT_BOLD : FONT_REGULAR);
        }
    }

    /**
     * True when the list is not null and holds at least one element.
     */
    public static boolean checkLista(List<?> lista) {
        return lista != null && !lista.isEmpty();
    }

    /**
     * True when the text is not null and not blank.
     */
    public static boolean checkString(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean checkConnectionStatus(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is connected and is Wi-Fi.
     */
    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * True when Google Play services are available on the device.
     */
    public static boolean checkGoogleServices(Activity activity) {
        return checkGoogleServices(activity, false);
    }

    /**
     * True when Google Play services are available. When they are not and showDialog is true, the
     * Google error dialog is shown if the user can fix the problem (install, update, enable).
     */
    public static boolean checkGoogleServices(Activity activity, boolean showDialog) {
        if (activity == null) {
            return false;
        }
        int result;
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        try {
            result = availability.isGooglePlayServicesAvailable(activity);
        } catch (RuntimeException e) {
            // A missing manifest version tag or an odd platform: treat as not available.
            Log.w(TAG, "Google Play services check failed: " + e.getMessage());
            return false;
        }
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        if (showDialog && !isActivityFinishing(activity) && availability.isUserResolvableError(result)) {
            try {
                Dialog dialog = availability.getErrorDialog(activity, result, REQUEST_GOOGLE_SERVICES);
                if (dialog != null) {
                    dialog.show();
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Google Play services dialog failed: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * True when the activity is null, finishing or already destroyed, so no UI may be shown on it.
     */
    public static boolean isActivityFinishing(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    private static int getScreenSize(Context context) {
        return context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * True on an extra-large screen (10" tablets).
     */
    public static boolean isXlarge(Context context) {
        return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * True on a large screen (7" tablets); false on extra-large ones.
     */
    public static boolean isLarge(Context context) {
        return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True on a tablet: a large or extra-large screen.
     */
    public static boolean isTableta(Context context) {
        return isLarge(context) || isXlarge(context);
    }

    /**
     * Screen width in pixels.
     */
    public static int getAnchoPantalla(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels.
     */
    public static int getAltoPantalla(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isHoneycombUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isJellyBeanUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isLollipopUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Sets a view's opacity, 0 (transparent) to 1 (opaque).
     */
    public static void setAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    /**
     * Short text for a counter: 999, 1.2K, 15K, 3.4M. One decimal below 10 of a unit, none above.
     */
    public static String getStringFormatValue(long value) {
        long abs = Math.abs(value);
        if (abs < 1000) {
            return String.valueOf(value);
        }
        String suffix;
        double scaled;
        if (abs < 1000000) {
            scaled = value / 1000.0;
            suffix = "K";
        } else {
            scaled = value / 1000000.0;
            suffix = "M";
        }
        if (Math.abs(scaled) < 10) {
            // Truncated, not rounded, so 1999 shows 1.9K and never 2.0K before it is reached.
            double truncated = (long) (scaled * 10) / 10.0;
            if (truncated == (long) truncated) {
                return (long) truncated + suffix;
            }
            return String.format(Locale.US, "%.1f", truncated) + suffix;
        }
        return (long) scaled + suffix;
    }

    public static Date millisToDate(long millis) {
        return new Date(millis);
    }

    /**
     * Date and time in the device's time zone, "dd/MM/yyyy HH:mm". Callers take the text before
     * the space as the date alone.
     */
    public static String millisToString(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Date only in the device's time zone, "dd/MM/yyyy".
     */
    public static String millisToStringDate(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Deletes a file, or a folder with everything in it. True when the file or folder is gone.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return false;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Decodes a bitmap resource scaled down by a power of two so that it is still at least
     * reqWidth x reqHeight pixels, to save memory. Null when the resource is not a bitmap.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
