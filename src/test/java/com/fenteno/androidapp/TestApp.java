package com.fenteno.androidapp;

import android.Manifest;

import com.fenteno.androidapp.activities.AppApplication;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

/**
 * The Application Robolectric creates (robolectric.properties: application=...). It does, before
 * AppApplication.onCreate, the host's part that Android does and Robolectric 4.18 doesn't, and
 * nothing else.
 */
public class TestApp extends AppApplication {
    /** The app's singletons that a process starts without; Robolectric keeps static fields between tests. */
    private static final String[][] SINGLETONS = {
            {"com.jalrator.apiclient.controller.ApiClient24SymbolsDelegate", "sharedInstance"},
            {"com.jalrator.apiclient.thread.TaskSyncReaderQueue", "sharedInstance"},
            {"com.jalrator.apiclient.thread.TaskQueue", "sharedInstance"},
            {"com.fenteno.androidapp.manager.DownloadsManager", "sharedInstance"},
            {"com.fenteno.androidapp.cache.CacheManager", "sharedInstance"}};

    @Override
    public void onCreate() {
        // Each test is a new start of the app: Android gives it a new process, so no singleton of an
        // earlier test (holding that test's database and context) is left.
        try {
            for (String[] singleton : SINGLETONS) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // An earlier test's screen can still get an answer now, on this main looper; the API client is
        // bound to this start's application first, as in a new process, and not to that screen.
        new ApiClient24Symbols(this);
        // Android grants the normal permissions the manifest asks for at install.
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WAKE_LOCK);
        // Android creates the manifest's content providers before Application.onCreate: Firebase's
        // and Facebook's initialise their SDKs there.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, getPackageName() + ".FacebookInitProvider");
        // Play services reads com.google.android.gms.version once per class loader; read it on the
        // main thread first, as a device does at start, so no background thread caches a failure.
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this);
        // Retrofit 2 answers on the main looper when it runs on Android's VM; it tells that VM by
        // its name, which the JVM under Robolectric doesn't carry.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
    }
}
