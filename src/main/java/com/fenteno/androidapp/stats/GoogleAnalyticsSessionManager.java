/*
 * Holds one shared Google Analytics session object and sends screen views through the
 * application's tracker. The shared object is built lazily by getInstance(Application), which
 * stores the key, dispatch interval and application. After that, getInstance() hands back the same
 * object, or null if nothing has built it yet. The counter and pause-time fields are plain values,
 * read and written only through their accessors. enterScreen does not use the shared object; it
 * relies only on the tracker it gets from the application passed in.
 */
package com.fenteno.androidapp.stats;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenteno.androidapp.activities.AppApplication;

public class GoogleAnalyticsSessionManager {

    private static String TAG = "GoogleAnalyticsSessionManager";

    private int activityCount = 0;
    private long tiempoPausado = 0;
    private long inicioTiempoPausa = 0;
    protected long inicioTiempo;
    /**
     * Initiating code upon the application being launched should call this and provide the Google Analytics API Key
     */
    protected GoogleAnalyticsSessionManager(String apiKey, int dispatchIntervalSecs,Application context) {
        this.apiKey = apiKey;
        this.dispatchIntervalSecs = dispatchIntervalSecs;
        // The context field is static, so each construction replaces the context seen by every
        // instance.
        this.context = context;
    }

    /**
     * Leaves dispatchIntervalSecs null, because it is a boxed Integer with no default value.
     */
    protected GoogleAnalyticsSessionManager(String apiKey, Application context) {
        this.apiKey = apiKey;
        this.context = context;
    }

    public int getActivityCount() {
        return activityCount;
    }

    public void setActivityCount(int activityCount) {
        this.activityCount = activityCount;
    }

    public long getTiempoPausado() {
        return tiempoPausado;
    }

    public void setTiempoPausado(long tiempoPausado) {
        this.tiempoPausado = tiempoPausado;
    }

    public long getInicioTiempoPausa() {
        return inicioTiempoPausa;
    }

    public void setInicioTiempoPausa(long inicioTiempoPausa) {
        this.inicioTiempoPausa = inicioTiempoPausa;
    }

    // Intentionally empty.
    public void incrementActivityCount() {
    }

    // Intentionally empty.
    public void decrementActivityCount() {
    }


    /*
	 * ------------------------------------------------------------------------
	 * To track a new screen
	 * ------------------------------------------------------------------------
	 */
    public static void enterScreen(AppApplication appApplication, String activityName) {
        // The screen name is set on the tracker before sending, so the view hit carries it; it
        // also stays on the tracker for hits sent later.
        Tracker t = appApplication.getTracker(AppApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(activityName);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    // Intentionally empty.
    public static void sendUUID(String uuid) {
    }

    // Intentionally empty.
    public static void sendData(String uuid, Context context) {
    }



    public static GoogleAnalyticsSessionManager getInstance(Application application){
        // Only the first call builds the object; later calls return it and ignore their
        // application argument.
        if (INSTANCE == null){
            // Uses a dispatch interval of 30 seconds.
            INSTANCE = new GoogleAnalyticsSessionManager("UA-00000000-0", 30, application);
        }
        return INSTANCE;
    }

    public static GoogleAnalyticsSessionManager getInstance(){
        // Returns null until getInstance(Application) has run once.
        return INSTANCE;
    }


    protected String apiKey;
    protected Integer dispatchIntervalSecs;
    protected static Context context;
    protected static GoogleAnalyticsSessionManager INSTANCE;
    private static final String CAT_GOOGLE_ANALYTICS = "/AP_movil/android/AP_24symbols";
    private static String SCREEN_NAME = "SCREEN_NAME";

}
