/*
 * Sets up the process when the app starts and holds the user, book, library, book list and edition
 * objects that activities share through getApplication. onCreate turns on Crashlytics and vector
 * drawables, ties the network receiver to foreground and background changes, sets up fonts, the
 * image loader and the crash handler, loads the stored user, and may log an "open" event.
 * Activities call getServerToConnect, which on WiFi reads server.json, checks the API version, and
 * then either switches host and reconnects through showServerChange or goes on through normalFlow.
 * The isServerChanging flag keeps these requests from overlapping, and the dialogs in
 * checkApiVersion need setActivity to have been called first.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.Libraries;
import com.jalrator.apiclient.model.LocalServer;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.BuildConfig;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.billing.BillingClientLifecycle;
import com.fenteno.androidapp.broadcast.ChangeNetworkReceiver;
import com.fenteno.androidapp.cache.ReaderEditionState;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.firebase.FirebaseEvents;
import com.fenteno.androidapp.manager.BackgroundManager;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.manager.UserManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppApplication extends Application {

    public static String mSessionId;
    public static final String PUSH_NOTIFICATION_ALERT = "push_notification_alert";
    public static final String PUSH_NOTIFICATION_DEEP = "push_notification_deep";
    public static final String PUSH_NOTIFICATION_URI = "push_notification_uri";
    public static final String PUSH_NOTIFICATION_TITLE = "push_notification_title";

    public static final String RELAUNCH = "relaunch";
    public static final String CLOSE_SESSION = "close_session";
    private static final String TRACE = "Trace BookApp";

    private static final String TAG = "AppApplication";
    /**
     * Obtained in the constructor rather than in onCreate, so it already exists before onCreate
     * runs.
     */
    public BillingClientLifecycle billingClientLifecycle;
    /**
     * Set to true when a server.json request starts and cleared only by normalFlow or by either
     * reconnect callback; while it is true, further getServerToConnect calls on WiFi do nothing.
     */
    private boolean isServerChanging;
    public boolean needsToCheckGDPRForSession = true;

    public AppApplication() {
        this.billingClientLifecycle = BillingClientLifecycle.Companion.getInstance(this);
    }

    // User Obj q tendra los datos del usuario almacenados en la BD
    private User myUser = null;
    // User Obj q tendrá los datos del usuario que se muestra su perfil
    private User userWatched = null;
    // Book  Obj q tendrá los datos del book q vamos a utilizar
    private Book book = null;
    private List<Book> listBook = null;
    private Libraries library = null;
    private Edition downloadedEdition;

    /**
     * The activity that checkApiVersion shows its update dialogs on; it stays null until
     * setActivity is called.
     */
    private Activity mActivity;

    /**
     * Text gathered by addTrace, with each entry joined to the previous ones.
     */
    private String mTrace = "";

    /**
     * The same instance is registered on foreground and unregistered on background, so it must not
     * be replaced between the two calls.
     */
    private ChangeNetworkReceiver cnr;

    /**
     * loadUser runs before the open event is built, so myUser is already available and user_id can
     * be added to the event.
     */
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Init AppAplication onCreate");

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        BackgroundManager.init(this);
        // The callbacks read the cnr field when they run, not when they are registered, which is
        // why cnr can be assigned a few lines below.
        BackgroundManager.get().registerListener(new BackgroundManager.Listener() {
            @Override
            public void onBecameForeground(Activity activity) {
                Log.i(TAG, "onBecameForeground");
                registerReceiver(cnr, new IntentFilter(
                        "android.net.conn.CONNECTIVITY_CHANGE"));
            }

            @Override
            public void onBecameBackground(Activity activity) {
                Log.i(TAG, "onBecameBackground");
                unregisterReceiver(cnr);
            }
        });

        cnr = new ChangeNetworkReceiver();

        Utils.initializeFonts(getApplicationContext());
        //Configuro el objeto de ImageLoader
        configUIL();
        //initializing crash handler
        initCrashHandler();
        //Cargamos mDatos almacenados
        loadUser();

        //Enviar firebase info:
        String closeTime = AppApplication.getLastOpenTime(getApplicationContext());
        // getLastOpenTime returns a value only after an absence of 60 days or more, so the "open"
        // event is sent only in that case; the call also stores today's date.
        if (closeTime != null) {
            FirebaseEvents events = new FirebaseEvents(getApplicationContext());
            Bundle params = new Bundle();
            // user_id is left out when the database held no user.
            if (myUser != null)
                params.putString("user_id", String.valueOf(myUser.getId()));
            params.putString("app_closed_time", closeTime);
            events.sendEvent("open", params);
        }

    }

    public void onTerminate() {
        super.onTerminate();

    }

    /**
     * Checks which API host to use: it fetches the server list, then either switches host and
     * reconnects or continues startup through normalFlow; launch is passed down so normalFlow
     * knows whether to re-run MainActivity's start.
     */
    public void getServerToConnect(final Activity activity, final boolean launch) {
        // Created before the checks because every branch, including the offline fallback, may need
        // it to show the server-change dialog.
        final ReconnectManager reconnectManager = new ReconnectManager(activity);

        // On mobile data or with no network, no request is made and the fallback logic decides the
        // host.
        if (Utils.isConnectedToWifi(activity)) {
            if (!this.isServerChanging) {
                Log.i(TAG, ">>>>>>getServerToConnect---->TRUE");
                this.isServerChanging = true;
                ApiClient24Symbols api = new ApiClient24Symbols(activity);
                api.getListaServerByUrl(Constants.getMainBaseUrl() + "/server.json",
                        new ApiClient24Symbols.ApiClient24SymbolsListener() {
                    @Override
                    public void onServerFinish(List<?> lista) {
                        Log.i(TAG, "onServerFinish:" + activity.getLocalClassName());
                        if (Utils.checkLista(lista)) {
                            // Only the first entry of the list is used.
                            LocalServer server = (LocalServer) lista.get(0);

                            // When checkApiVersion returns true it has already shown the mandatory
                            // update dialog, and this callback does nothing more.
                            if (!checkApiVersion(server.getApi_version())) {
                                // The host is switched only when the server gives a non-empty host
                                // that differs, ignoring case, from the one in use.
                                if (server.getServer() != null && !server.getServer().isEmpty()
                                        && !Constants.LOCAL_URL_HOST.equalsIgnoreCase(server.getServer())) {
                                    Log.i(TAG, "CHANGE SERVER");
                                    // The new host is set before the dialog appears, so it is
                                    // already in place when the reconnect starts after the dialog
                                    // closes.
                                    Constants.setUrlHost(server.getServer());
                                    showServerChange(activity, reconnectManager, server.getName());
                                } else {
                                    if(server == null){
                                        Log.i(TAG, "CHANGE SERVER NULL");
                                        Constants.setUrlHost("https://api.bookapp.example");
                                        normalFlow(activity, launch);
                                    }else{
                                        Log.i(TAG, "NOOOOO CHANGE SERVER");
                                        normalFlow(activity, launch);
                                    }
                                }
                            }

                        } else {
                            // An empty list from the server is treated the same as a request
                            // error.
                            serverDefaultErrorLogic(activity, launch, reconnectManager);
                        }
                    }

                    @Override
                    public void onServerError(SymbolsError error) {
                        serverDefaultErrorLogic(activity, launch, reconnectManager);
                    }

                    @Override
                    public void onDatabaseFinish(List<?> lista) {

                    }
                });
            }
        } else {
            serverDefaultErrorLogic(activity, launch, reconnectManager);
        }
    }

    /**
     * If the current host is set and is not the default host, resets it to the default and shows
     * the server-change dialog under the app's name; otherwise continues with normalFlow.
     */
    private void serverDefaultErrorLogic(Activity activity, boolean launch, ReconnectManager reconnectManager) {
        Log.i(TAG, "NO SERVER RESPONSE");

        // Fall back to the default host and show the server change dialog
        if (!Constants.LOCAL_URL_HOST.isEmpty() && !Constants.LOCAL_URL_HOST.equalsIgnoreCase("https://api.bookapp.example")) {
            Constants.setUrlHost("https://api.bookapp.example");
            showServerChange(activity, reconnectManager, activity.getString(R.string.app_name));
        } else {
            normalFlow(activity, launch);
        }
    }

    /**
     * The reconnect starts only after the user dismisses the dialog; on success the main screen
     * starts again, and on failure the user is logged out.
     */
    private void showServerChange(Activity activity, ReconnectManager reconnectManager, String name) {
        AppDialog.showServerChangeDialog(activity, name).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                reconnectManager.sendReconnect(new ReconnectManager.ReconnectListener() {
                    @Override
                    public void onReconnectSuccess() {
                        // Both outcomes clear the flag and drop the saved reader state for this
                        // activity, because that state came from the previous host.
                        isServerChanging = false;
                        ReaderEditionState.removeEditionState(activity);
                        reconnectManager.startMain();
                    }

                    @Override
                    public void onReconnectError() {
                        isServerChanging = false;
                        ReaderEditionState.removeEditionState(activity);
                        reconnectManager.logout();
                    }
                });
            }
        });
    }

    /**
     * Clears the server-change flag; MainActivity's start is re-run only when launch is true and
     * the caller is a MainActivity.
     */
    private void normalFlow(Activity activity, boolean launch) {
        isServerChanging = false;
        if (activity instanceof MainActivity && launch) {
            ((MainActivity) activity).onCreate();
        }
    }

    /**
     * Compares the major and minor digits of the server API version with the client's "2.2.0". For
     * example, "3.0.0" gives 3 > 2, which shows the mandatory update and returns true. "2.5.0"
     * gives equal majors and 5 > 2, which shows only the optional update and returns false.
     */
    public boolean checkApiVersion(String api_version) {
        boolean serverChanged = false;

        String mApliVersion = "2.2.0";
        // Reads only the characters at positions 0 and 2, so api_version must be at least three
        // characters long with a single digit in each of those positions.
        int mainClientVersion = Integer.valueOf(String.valueOf(mApliVersion.charAt(0)));
        int mainApiClientVersion = Integer.valueOf(String.valueOf(api_version.charAt(0)));

        int secondClientVersion = Integer.valueOf(String.valueOf(mApliVersion.charAt(2)));
        int secondApiClientVersion = Integer.valueOf(String.valueOf(api_version.charAt(2)));

        if (mainApiClientVersion > mainClientVersion) {
            serverChanged = true;
            // Both dialogs use mActivity, so setActivity must have been called before this method
            // runs.
            AppDialog.showUpdateApp(mActivity);
        } else if (mainApiClientVersion == mainClientVersion && secondClientVersion < secondApiClientVersion) {
            AppDialog.showShouldUpdateApp(mActivity);
        }

        return serverChanged;
    }

    private void configUIL() {

        // Decode threads run below normal priority, the memory cache keeps one size per image,
        // disk files are named by MD5, and LIFO loads the most recently requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Loads the application user stored in the BD.
     */
    private void loadUser() {
        // Reads the stored user; when there is one, its id is attached to Crashlytics reports.
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        myUser = db.getUserDetails();

        if (myUser != null) {
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(myUser.getId()));
        }
    }

    private void initCrashHandler() {
        // The previous default handler is kept so it still runs after this one has logged the
        // error.
        final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                final StringWriter result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                Log.e(TAG, "APPLICATION ERROR ---> " + result.toString());

                // The error screen is launched before the exception is passed to the previous
                // handler.
                MainActivity.launchMainError(getApplicationContext());
                defaultUEH.uncaughtException(t, e);
            }
        });
    }

    /**
     * @return Information about the current app device
     */
    public static String getDeviceInfo() {

        // Returns one "Label: value" per line, each line starting with a newline, covering device,
        // OS and app version details.
        return "\nModel: " + Build.MODEL + "\nHW: " + Build.HARDWARE + "\nDevice: " + Build.DEVICE + "\nManufacturer: " + Build.MANUFACTURER + "\nSDK_INT: " + Build.VERSION.SDK_INT + "\nSDK_Release: " + Build.VERSION.RELEASE + "\nApp_Version_Code: " + BuildConfig.VERSION_CODE + "\nApp_Version_Name: " + BuildConfig.VERSION_NAME;
    }

    /**
     * Actualizar en la BD y el objeto myUser
     *
     * @param user -> Datos del usuario con los readings, favorites, etc actualizados
     */
    public void updateAppUser(User user) {
        // Tenemos que volver a calcular cuantos lecturas y favoritos tiene para luego pedir los datos del server
        if (user.getReadings() != null) {
            user.setReadingsCount(user.getReadings().size());
        } else {
            user.setReadingsCount(0);
        }

        if (user.getFavorites() != null) {
            user.setFavoritesCount(user.getFavorites().size());
        } else {
            user.setFavoritesCount(0);
        }
        user.setNewUser(myUser.isNewUser());

        this.myUser = user;
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        // logoutUser runs before addUser, so the new user is written after it finishes.
        UserManager.logoutUser(getApplicationContext());
        db.addUser(user);
        db.close();
    }

    public void sendTraceServer(final Context mContext) {
    }

    public void addTrace(String newLine) {
        // Each entry is placed after three line breaks, so entries stay apart when read together.
        mTrace += "\n\n\n" + newLine;

    }

    private void sendTraceByEmail(final Context mContext) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, TRACE);
        emailIntent.putExtra(Intent.EXTRA_TEXT, mTrace);
        mTrace = "";

        emailIntent.setType("message/rfc822");
        mContext.startActivity(Intent.createChooser(emailIntent, "Send"));
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /** Google Analytics trackers, one per name (stats/GoogleAnalyticsSessionManager). */
    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Creates one Tracker per enum value the first time it is asked for and returns the cached one
     * afterwards; synchronized so two threads cannot create two trackers for the same name.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, new Tracker());
        }
        return mTrackers.get(trackerId);
    }

    public Activity getActivity() {
        return mActivity;
    }

    public User getMyUser() {
        return myUser;
    }

    public void setMyUser(User myUser) {
        this.myUser = myUser;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public Libraries getLibrary() {
        return library;
    }

    public void setLibrary(Libraries library) {
        this.library = library;
    }

    public User getUserWatched() {
        return userWatched;
    }

    public void setUserWatched(User watched) {
        this.userWatched = watched;
    }

    public Edition getDownloadedEdition() {
        return downloadedEdition;
    }

    public void setDownloadedEdition(Edition downloadedEdition) {
        this.downloadedEdition = downloadedEdition;
    }

    public List<Book> getListBook() {
        return listBook;
    }

    public void setListBook(List<Book> listBook) {
        this.listBook = listBook;
    }

    public static AppApplication getApplication(Context context) {
        // The cast works only when the process's application object is an AppApplication.
        return (AppApplication) context.getApplicationContext();
    }

    private static boolean isFirstLaunch(Context context) {
        boolean launch = false;

        SharedPreferences myPrefs = context.getSharedPreferences("FirstLaunch", MODE_PRIVATE);
        if (myPrefs.getBoolean("firstTime", true)) {
            //the app is being launched for first time, do something
            myPrefs.edit().putBoolean("firstTime", false).commit();
            launch = true;
        }

        return launch;
    }

    /**
     * @return The days since the app was last opened if they are 60 or more, otherwise null.
     */
    private static String getLastOpenTime(Context context) {
        String daysWithoutOpen = null;
        SharedPreferences prefs = context.getSharedPreferences("LastLaunch", MODE_PRIVATE);
        final SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

        //Get current date
        String mCurrentDate = myFormat.format(Calendar.getInstance().getTime());
        // On the first run nothing is stored, so today's date is used, the difference is 0, and
        // null is returned.
        String mLastDate = prefs.getString("lastLaunch", mCurrentDate);

        //Try to get the difference
        try {
            Date firstDate = myFormat.parse(mLastDate);
            Date secondDate = myFormat.parse(mCurrentDate);

            // Math.abs also counts a stored date that lies in the future, and the conversion to
            // days drops any part of a day.
            long diff = Math.abs(secondDate.getTime() - firstDate.getTime());
            long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            //Only if the app was closed for 60 days or more return the information.
            if (diffDays >= 60) {
                daysWithoutOpen = String.valueOf(diffDays);
            }
            // Today's date is saved whether or not the 60-day limit was reached; if either parse
            // fails, nothing is saved.
            prefs.edit().putString("lastLaunch", mCurrentDate).apply();

        } catch (Exception ignore) {

        }

        return daysWithoutOpen;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate, so that classes in the secondary dex
        // files can be loaded.
        MultiDex.install(this);
    }
}
