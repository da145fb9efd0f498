package com.telvifen.elapsedtime;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures how long named steps take: start(name) notes the time, stop(name) logs the time since
 * that start and forgets it. Timings are only logged when the app is debuggable; a release build
 * keeps no marks and logs nothing. One instance is shared by the whole process.
 */
public class ElapsedTime {

    private static final String TAG = "ElapsedTime";

    private static ElapsedTime sharedInstance;

    private final boolean enabled;
    private final Map<String, Long> marks = new HashMap<String, Long>();

    private ElapsedTime(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The first call decides, from the app's debuggable flag, whether timings are logged.
     */
    public static synchronized ElapsedTime getSharedInstance(Context context) {
        if (sharedInstance == null) {
            boolean debuggable = context != null
                    && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            sharedInstance = new ElapsedTime(debuggable);
        }
        return sharedInstance;
    }

    /**
     * Starts (or restarts) timing the step called name.
     */
    public synchronized void start(String name) {
        if (enabled) {
            marks.put(name, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Logs the milliseconds since start(name) and returns them, or -1 when name was not started.
     */
    public synchronized long stop(String name) {
        if (!enabled) {
            return -1;
        }
        Long begin = marks.remove(name);
        if (begin == null) {
            Log.w(TAG, name + ": stop without start");
            return -1;
        }
        long elapsed = SystemClock.elapsedRealtime() - begin;
        Log.d(TAG, name + ": " + elapsed + " ms");
        return elapsed;
    }
}
