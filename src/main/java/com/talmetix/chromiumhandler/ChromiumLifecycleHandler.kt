/*
 * Flips the "webview.use_chromium" system property with app visibility. On construction it
 * registers itself for activity and component callbacks. Activity create and resume set the
 * property true, while activity pause and the UI-hidden trim level set it false. The shared
 * appInForeground flag lets enableChromium and disableChromium skip writes that would not change
 * the state.
 */
package com.talmetix.chromiumhandler

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle

/**
 *
 * Chromium Handler for Android.

 * This class disables Chromium when your app is not in foreground.
 */
class ChromiumLifecycleHandler(app: Application) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private var appInForeground = false

    override fun onActivityPaused(activity: Activity?) {
        disableChromium()
    }

    override fun onActivityResumed(activity: Activity?) {
        enableChromium()
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        enableChromium()
    }

    init {
        app.registerActivityLifecycleCallbacks(this)
        app.registerComponentCallbacks(this)
    }

    override fun onTrimMemory(level: Int) {
        when (level) {
            // TRIM_MEMORY_UI_HIDDEN is received when the user leaves the app
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                // Clearing the flag here too lets the next created or resumed activity pass the
                // guard in enableChromium and write true again.
                appInForeground = false;
                System.setProperty("webview.use_chromium", "false")
            }
        }
    }

    private fun enableChromium(){
        // An activity that is created and then resumed writes true only once, because the resume
        // call finds the flag already set.
        if(!appInForeground){
            appInForeground = true;
            System.setProperty("webview.use_chromium", "true")
        }
    }

    private fun disableChromium(){
        // A pause with the flag already cleared, for example after the UI-hidden trim, skips the
        // write.
        if(appInForeground){
            appInForeground = false;
            System.setProperty("webview.use_chromium", "false")
        }
    }

    override fun onActivityDestroyed(activity: Activity?) {}
    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}
    override fun onActivityStarted(activity: Activity?) {}
    override fun onActivityStopped(activity: Activity?) {}

    override fun onConfigurationChanged(newConfig: Configuration?) {}
    override fun onLowMemory() {}
}
