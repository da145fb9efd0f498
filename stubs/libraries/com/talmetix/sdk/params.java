/*
 * Stand-in for com.talmetix.sdk.params, the e-ink (inkBOOK) device internals that InkBookSDK hands
 * every call to. Not served: it is part of the device's firmware, not of any package registry.
 * This is a device that isn't there: no display mode can be set or refresh done (false), nothing
 * is supported, no page count, and no refresh mode or WebView version to report (empty strings).
 */
package com.talmetix.sdk;

import android.app.Activity;

public class params {

    private params() {
    }

    public static boolean part(Activity activity) {
        return false;
    }

    public static boolean rapid(Activity activity) {
        return false;
    }

    public static boolean a2(Activity activity) {
        return false;
    }

    public static boolean disableWebViewAutoRefresh(Activity activity) {
        return false;
    }

    public static boolean enableWebViewAutoRefresh(Activity activity) {
        return false;
    }

    public static boolean refresh(Activity activity) {
        return false;
    }

    public static boolean fullSupport() {
        return false;
    }

    public static boolean refreshSupport() {
        return false;
    }

    public static boolean isChromiumUsed(Activity activity) {
        return false;
    }

    public static String getWebViewVersion(Activity activity) {
        return "";
    }

    public static int getPagesCount(Activity activity) {
        return 0;
    }

    public static String getCurrentRefreshMode(Activity activity) {
        return "";
    }
}
