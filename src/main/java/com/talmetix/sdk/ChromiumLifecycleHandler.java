/*
 * Keeps the webview.use_chromium system property in step with app visibility: one handler,
 * registered for both activity and memory callbacks, sets it to true when an activity is created
 * or resumed and to false on pause or when the UI is hidden. A shared foreground flag stops
 * repeated lifecycle events from rewriting it.
 */
package com.talmetix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

public class ChromiumLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private boolean appInForeground = false;

    /**
     * Each call registers another handler with its own flag, so this should run once per
     * Application.
     */
    public static void init(Application app){
        ChromiumLifecycleHandler lifecycleHandler = new ChromiumLifecycleHandler();
        app.registerActivityLifecycleCallbacks(lifecycleHandler);
        app.registerComponentCallbacks(lifecycleHandler);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        enableChromium();
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        enableChromium();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        disableChromium();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onTrimMemory(int level) {
        // The app's UI is no longer visible
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // Clearing the flag lets the next create or resume set the property back to true.
            appInForeground = false;
            System.setProperty("webview.use_chromium", "false");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }
    private void enableChromium() {
        if (!appInForeground) {
            appInForeground = true;
            System.setProperty("webview.use_chromium", "true");
        }
    }

    private void disableChromium() {
        // Only a change out of the foreground writes false, so a pause with no earlier create or
        // resume leaves the property untouched.
        if (appInForeground) {
            appInForeground = false;
            System.setProperty("webview.use_chromium", "false");
        }
    }
}
