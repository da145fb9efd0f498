/*
 * Handles two app-specific broadcasts: a TRACE action stores and logs the text in its TRACE extra,
 * and a LOGOUT action calls onAuthNeeded, which each concrete subclass supplies.
 */
package com.fenteno.androidapp.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenteno.androidapp.activities.AppApplication;

public abstract class TraceReceiver extends BroadcastReceiver {
    public static final String TAG = "TraceReceiver";

    public static final String CUSTOM_INTENT_TRACE = "com.fenteno.androidapp.intent.action.TRACE";
    public static final String CUSTOM_INTENT_LOGOUT = "com.fenteno.androidapp.intent.action.LOGOUT";

    AppApplication application;
    @Override
    public void onReceive(Context context, Intent intent) {

        // The application reference is taken again from the receiving context on every broadcast.
        application = (AppApplication) context.getApplicationContext();
        // Store the trace in the application
        if (intent.getAction().equals(CUSTOM_INTENT_TRACE)) {
            // A trace is kept only if the extras bundle exists and holds a non-null TRACE string;
            // otherwise the broadcast is ignored.
            if (intent.getExtras() != null && intent.getExtras().getString("TRACE") != null) {
                application.addTrace(intent.getExtras().getString("TRACE"));
                Log.w(TAG, intent.getExtras().getString("TRACE"));
            }
        }
        else if (intent.getAction().equals(CUSTOM_INTENT_LOGOUT)) {
            onAuthNeeded();
        }
    }

    protected abstract void onAuthNeeded();
}
