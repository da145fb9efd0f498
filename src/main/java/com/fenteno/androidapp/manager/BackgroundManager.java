package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app as a whole goes to the foreground (the first activity is
 * started) and to the background (the last started activity is stopped). It counts started
 * activities through Application.ActivityLifecycleCallbacks, so every background event follows a
 * matching foreground one. An activity stopped only to be recreated for a configuration change
 * (rotation) does not count as leaving: its replacement starts right after.
 */
public class BackgroundManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "BackgroundManager";

    private static BackgroundManager instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private Application application;

    /**
     * Activities between onStart and onStop.
     */
    private int startedActivities = 0;
    private boolean inForeground = false;
    /**
     * Set when the last activity stopped because of a configuration change; its new instance is
     * then started without a foreground event, as the app never left.
     */
    private boolean changingConfiguration = false;

    public interface Listener {
        void onBecameForeground(Activity activity);

        void onBecameBackground(Activity activity);
    }

    /**
     * Registers the manager with the application once; later calls with the same application
     * return the same manager. Another Application instance (a new process, or a new test) gets a
     * new manager, since the old one never hears of the new application's activities.
     */
    public static synchronized BackgroundManager init(Application application) {
        if (instance == null || instance.application != application) {
            instance = new BackgroundManager();
            instance.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException when init has not run yet.
     */
    public static synchronized BackgroundManager get() {
        if (instance == null) {
            throw new IllegalStateException("BackgroundManager.init(Application) must be called first");
        }
        return instance;
    }

    private BackgroundManager() {
    }

    public void registerListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isInForeground() {
        return inForeground;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (changingConfiguration) {
            changingConfiguration = false;
            return;
        }
        if (!inForeground) {
            inForeground = true;
            Log.i(TAG, "became foreground: " + activity.getClass().getSimpleName());
            for (Listener listener : listeners) {
                listener.onBecameForeground(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0 && inForeground) {
            if (activity.isChangingConfigurations()) {
                changingConfiguration = true;
                return;
            }
            inForeground = false;
            Log.i(TAG, "became background: " + activity.getClass().getSimpleName());
            for (Listener listener : listeners) {
                listener.onBecameBackground(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
