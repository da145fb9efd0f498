/*
 * Saves the primary and secondary dictionary languages in the app's default shared preferences and
 * returns "default" for a key never written. Writes use apply, so they are saved asynchronously.
 */
package com.talmetix.dictsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

class SharedPreferencesUtils {
    private static String TAG = SharedPreferencesUtils.class.getSimpleName();
    private static String PRIMARY_LANG_KEY = "primary_lang";
    private static String SECONDARY_LANG_KEY = "secondary_lang";

    static void setPrimaryLang(Context context, String value) {
        LOG("setPrimaryLang: " + value);
        getSharedPreferences(context).edit().putString(PRIMARY_LANG_KEY, value).apply();
    }

    /**
     * Unlike its setter this returns a display name, not the stored code: a stored "pl" comes back
     * as "POLSKI", while "default" is returned as it is.
     */
    static String getPrimaryLang(Context context) {
        LOG("getPrimaryLang: " + getSharedPreferences(context).getString(PRIMARY_LANG_KEY, "default"));
        String primaryKey = getSharedPreferences(context).getString(PRIMARY_LANG_KEY, "default");
        return (!primaryKey.equals("default"))
                ? new Locale(primaryKey).getDisplayName(new Locale(primaryKey)).toUpperCase()
                : primaryKey;
    }

    static void setSecondaryLang(Context context, String value) {
        LOG("setSecondaryLang: " + value);
        getSharedPreferences(context).edit().putString(SECONDARY_LANG_KEY, value).apply();
    }

    /**
     * Returns the stored code unchanged, which DictView matches directly against the reply's
     * secondary language codes.
     */
    static String getSecondaryLang(Context context) {
        LOG("getSecondaryLang: " + getSharedPreferences(context).getString(SECONDARY_LANG_KEY, "default"));
        return getSharedPreferences(context).getString(SECONDARY_LANG_KEY, "default");
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void LOG(String text) {
        if (DictGlobal.debug) Log.e(TAG, text);
    }
}
