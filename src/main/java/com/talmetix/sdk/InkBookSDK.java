package com.talmetix.sdk;

import android.app.Activity;
import android.app.Application;
import android.view.Display;
import android.view.WindowManager;

/**
 * Every public method hands its argument to params and returns the result unchanged. The exception
 * is addChromiumSupport.
 */
public class InkBookSDK {

    /**
     *
     * Use this function to set up PART display mode
     */
    public static boolean setPARTMode(Activity ac) {
        return params.part(ac);
    }

    /**
     *
     * Use this function to set up RAPID display mode
     */
    public static boolean setRAPIDMode(Activity ac) {
        return params.rapid(ac);
    }

    /**
     *
     * Use this function to set up A2 display mode
     */
    public static boolean setA2Mode(Activity ac) {
        return params.a2(ac);
    }

    /**
     *
     * @param ac Just your activity with WebView
     */
    public static boolean disableWebViewAutoRefresh(Activity ac) {
        return params.disableWebViewAutoRefresh(ac);
    }

    /**
     *
     * @param ac Just your activity with WebView
     */
    public static boolean enableWebViewAutoRefresh(Activity ac) {
        return params.enableWebViewAutoRefresh(ac);
    }

    public static boolean refreshScreen(Activity ac) {
        return params.refresh(ac);
    }

    public static boolean isFullSupported() {
        return params.fullSupport();
    }
    public static boolean isRefreshSupport() {
        return params.refreshSupport();
    }

    // A display refreshing below 5 Hz is treated as e-ink
    boolean isEInk(Activity ac) {
        WindowManager wm = ac.getWindowManager();
        Display display = wm.getDefaultDisplay();

        // The rate is in Hz. For example, 1.0 gives true and 60.0 gives false; exactly 5.0 does
        // not count as e-ink.
        if (display.getRefreshRate() < 5)
            return true;
        else
            return false;
    }

    public static boolean isChromiumUsed(Activity ac)
    {
        return params.isChromiumUsed(ac);
    }

    public static String getWebViewVersion(Activity ac)
    {
        return params.getWebViewVersion(ac);
    }

    /**
     * This always matches isRefreshSupport, so changing one changes the other.
     */
    public static boolean isInkBook() {
        return isRefreshSupport();
    }

    public static int getPagesToRefresh(Activity ac) {
        return params.getPagesCount(ac);
    }

    public static String getCurrentRefreshMode(Activity ac) {
        return params.getCurrentRefreshMode(ac);
    }

    public static void addChromiumSupport(Application app) {
        // Each call registers another lifecycle handler, so call it once, with the Application.
        ChromiumLifecycleHandler.init(app);
    }
}
