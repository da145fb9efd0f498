/*
 * Sends analytics events through Firebase Analytics for a stored Android context, and defines the
 * event names and parameter keys that callers pass with them. Callers build a Bundle keyed by the
 * PARAMS constants and pass it, together with an EVENT constant, to sendEvent.
 */
package com.fenteno.androidapp.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEvents {
    private Context context;

    public FirebaseEvents(Context context){
        this.context = context;
    }

    public void sendEvent(String event, Bundle params) {
        // The analytics instance is fetched on each call rather than cached in a field, and the
        // Bundle is passed through exactly as given.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
        firebaseAnalytics.logEvent(event, params);
    }

    public static class EVENT {
        public static final String SIGNUP = "signup";
        public static final String INITIATE_CHECKOUT = "initiate_checkout";
        public static final String SUBSCRIBE = "subscribe";
        public static final String CANCELATION = "cancelation";
        public static final String OPEN = "open";
        public static final String READ = "read";
        public static final String BOOK = "book";
    }

    public static class PARAMS {
        public static final String USER_ID = "user_id";
        public static final String PUBLISHER = "publisher";
        public static final String CATEGORY = "category";
        public static final String APP_CLOSED_TIME = "app_closed_time";
        public static final String BOOK_ID = "book_id";
    }
}
