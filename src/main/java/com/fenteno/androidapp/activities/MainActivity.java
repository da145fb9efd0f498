package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.BuildConfig;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.broadcast.TraceReceiver;
import com.fenteno.androidapp.cache.ReaderEditionState;
import com.fenteno.androidapp.connection.ServerPetitions;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.fragments.ConfigurationFragment;
import com.fenteno.androidapp.fragments.DownloadsFragment;
import com.fenteno.androidapp.fragments.FeaturedFragment;
import com.fenteno.androidapp.fragments.NewSymbolsMenuFragment;
import com.fenteno.androidapp.fragments.ReadingFragment;
import com.fenteno.androidapp.fragments.ReleasesFragment;
import com.fenteno.androidapp.manager.GDPRManager;
import com.fenteno.androidapp.manager.RateManager;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.manager.SubscriptorMessageManager;
import com.fenteno.androidapp.manager.UserManager;
import com.fenteno.androidapp.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher and router. A logged-out user is sent to the login chooser (SplashActivity) and this
 * screen closes. A logged-in user gets the side menu (NewSymbolsMenuFragment) and the home
 * content, or the screen named by FRAGMENT_EXTRA. Book deep links (DEEP_LINKING, from the widget)
 * and link URIs are opened on top of it.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * String extra naming the content to open instead of the home: "DownloadsFragment",
     * "ReadingFragment" or "ConfigurationFragment".
     */
    public static final String FRAGMENT_EXTRA = "FRAGMENT_EXTRA";
    /**
     * Int extra with a book id whose detail is opened on top of the main screen.
     */
    public static final String DEEP_LINKING = "DEEP_LINKING";

    private static final String DOWNLOADS_FRAGMENT = "DownloadsFragment";
    private static final String READING_FRAGMENT = "ReadingFragment";
    private static final String CONFIGURATION_FRAGMENT = "ConfigurationFragment";

    /**
     * The home is the featured carousels (FeaturedFragment); false would make it the releases grid.
     */
    private static final boolean NEW_HOME = true;

    /**
     * Device registration and the rate prompt run once per session, not on every rebuild of this
     * screen. A logout starts a new session.
     */
    private static boolean sessionStarted = false;

    private User user;
    private ReconnectManager reconnectManager;
    /** Set when a new side menu is built, until it is given the signed-in user. */
    private boolean menuNeedsUser;

    public MainActivity() {
        super(R.string.app_name);
    }

    public static void launchMain(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * An existing MainActivity and everything above it are closed, and the screen is built again.
     */
    public static void launchMainClearTop(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Like launchMainClearTop, opening the content named by fragment (see FRAGMENT_EXTRA).
     */
    public static void launchMainClearTopWithExtra(Activity activity, String fragment) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(FRAGMENT_EXTRA, fragment);
        activity.startActivity(intent);
    }

    /**
     * Called after the stored user was deleted: the task is cleared and the new MainActivity, seeing
     * no user, goes to the login chooser.
     */
    public static void launchMainLogout(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Called from the crash handler with the application context, hence NEW_TASK.
     */
    public static void launchMainError(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppApplication.RELAUNCH, true);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        reconnectManager = new ReconnectManager(this);

        if (getIntent().getBooleanExtra(AppApplication.RELAUNCH, false)) {
            Log.w(TAG, "Relaunched after a crash");
        }

        // The server lookup needs a stored user (a host change reconnects with its token). When it
        // is done, AppApplication.normalFlow runs onCreate() again.
        if (BuildConfig.needServerToConnectPetition && UserManager.isUserLoggedIn(this)) {
            application.setActivity(this);
            application.getServerToConnect(this, true);
        } else {
            onCreate();
        }
    }

    /**
     * Builds the screen for the stored user. Safe to run again on the same instance: the fragments
     * are replaced, not added. AppApplication.normalFlow may call it when the server lookup answers,
     * possibly after the state was saved, hence commitAllowingStateLoss.
     */
    public void onCreate() {
        if (!UserManager.isUserLoggedIn(this)) {
            // The in-memory user is replaced by the (empty) stored one, so nothing keeps using the
            // logged-out session.
            DatabaseHandler db = new DatabaseHandler(this);
            application.setMyUser(db.getUserDetails());
            db.close();
            sessionStarted = false;
            SplashActivity.launch(this);
            finish();
            return;
        }
        user = application.getMyUser();

        setActionBar();
        initDrawerListener();

        String fragmentExtra = getIntent().getStringExtra(FRAGMENT_EXTRA);
        Fragment content;
        NewSymbolsMenuFragment.MENU initMenu;
        if (DOWNLOADS_FRAGMENT.equals(fragmentExtra)) {
            content = new DownloadsFragment(api);
            initMenu = NewSymbolsMenuFragment.MENU.OFFLINE;
        } else if (READING_FRAGMENT.equals(fragmentExtra)) {
            content = new ReadingFragment(api, user);
            initMenu = NewSymbolsMenuFragment.MENU.READING;
        } else if (CONFIGURATION_FRAGMENT.equals(fragmentExtra)) {
            content = new ConfigurationFragment(api);
            initMenu = NewSymbolsMenuFragment.MENU.CONFIG;
        } else if (NEW_HOME) {
            content = new FeaturedFragment(api);
            initMenu = NewSymbolsMenuFragment.MENU.FEATURED;
        } else {
            content = new ReleasesFragment(api);
            initMenu = NewSymbolsMenuFragment.MENU.RELEASES;
        }
        leftFragment = new NewSymbolsMenuFragment(api, initMenu, NEW_HOME);
        menuNeedsUser = true;

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, leftFragment)
                .replace(R.id.content_frame, content)
                .commitAllowingStateLoss();
        // Already resumed (late server lookup): no onResume follows, so the menu gets the user now.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            getSupportFragmentManager().executePendingTransactions();
            if (leftFragment.getView() != null) {
                menuNeedsUser = false;
                ((NewSymbolsMenuFragment) leftFragment).updateMyUser(application.getMyUser());
            }
        }

        startSession();
        checkIntentLinks();

        // A reading state is left only when the app was closed in the reader: the book's screen reopens the reader there.
        if (ReaderEditionState.existEditionState(this)) {
            Book book = ReaderEditionState.restoreEditionState(this).getBook();
            List<Book> books = new ArrayList<Book>();
            books.add(book);
            application.setBook(book);
            application.setListBook(books);
            BookDetailActivity.launchRestore(this);
        }
    }

    /**
     * Consent first: while the session's GDPR flag is set, GDPRManager asks the server for popups
     * (or, with none, for the subscriber message). Then, once per session, the device registration
     * and the rate prompt.
     */
    private void startSession() {
        GDPRManager gdprManager = new GDPRManager(this, new SubscriptorMessageManager(this));
        if (gdprManager.shouldShowGDPR()) {
            gdprManager.showGDPR();
        }

        if (!sessionStarted) {
            sessionStarted = true;
            new ServerPetitions(this).sendDeviceData();

            RateManager rateManager = new RateManager(this)
                    .setAppTitle(getString(R.string.app_name))
                    .setPremium(user.isUserPremium());
            rateManager.init();
        }
    }

    /**
     * Opens what the launch intent points at: a book (DEEP_LINKING), a link URI, or a push
     * message. Each is removed from the intent once used, so onCreate() running again does not open
     * it twice.
     */
    private void checkIntentLinks() {
        Intent intent = getIntent();

        int bookId = intent.getIntExtra(DEEP_LINKING, 0);
        if (bookId > 0) {
            intent.removeExtra(DEEP_LINKING);
            openBook(bookId);
        }

        if (intent.getData() != null) {
            checkUri(intent.getData(), true);
        }

        String pushText = intent.getStringExtra(AppApplication.PUSH_NOTIFICATION_ALERT);
        if (pushText != null) {
            String pushTitle = intent.getStringExtra(AppApplication.PUSH_NOTIFICATION_TITLE);
            String pushLink = intent.getStringExtra(AppApplication.PUSH_NOTIFICATION_URI);
            boolean pushDeep = intent.getBooleanExtra(AppApplication.PUSH_NOTIFICATION_DEEP, false);
            intent.removeExtra(AppApplication.PUSH_NOTIFICATION_ALERT);
            AppDialog.showPushDialog(this, pushTitle, pushText, pushLink, pushDeep);
        }
    }

    /**
     * The widget rows open the app with FLAG_ACTIVITY_SINGLE_TOP, so a running MainActivity gets
     * the book id here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (user != null) {
            checkIntentLinks();
        }
    }

    /**
     * Opens an app link. The first path segment names the target and the second its id, e.g.
     * /b/12 or /book/12 (book), /author/3 (contributor), /publisher/2, /user/7, /premium. Other
     * pages of the app's host open in the in-app web view, other sites in the browser.
     *
     * @param fromIntent true when the uri is the launch intent's data; it is then cleared so a
     *                   rebuild of this screen does not open it again
     */
    public void checkUri(Uri uri, boolean fromIntent) {
        if (uri == null) {
            return;
        }
        if (fromIntent) {
            getIntent().setData(null);
        }
        Log.i(TAG, "checkUri: " + uri);

        List<String> segments = uri.getPathSegments();
        String target = segments.size() > 0 ? segments.get(0).toLowerCase() : "";
        int id = segments.size() > 1 ? parseId(segments.get(1)) : 0;

        if (("b".equals(target) || "book".equals(target) || "edition".equals(target)) && id > 0) {
            openBook(id);
        } else if (("author".equals(target) || "contributor".equals(target)) && id > 0) {
            ContributorDetailActivity.launchDeepLinking(this, id);
        } else if ("publisher".equals(target) && id > 0) {
            PublisherDetailActivity.launchDeepLinking(this, id);
        } else if ("user".equals(target) && id > 0) {
            UserActivity.launch(this, id);
        } else if ("premium".equals(target)) {
            PremiumActivity.launch(this);
        } else if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            // Pages of the app's own host open in the app; any other site in the browser.
            String appHost = Uri.parse(Constants.getUrlHost()).getHost();
            if (appHost != null && appHost.equalsIgnoreCase(uri.getHost())) {
                WebViewActivity.launchDeepLinkingWebView(this, uri.toString());
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } else {
            Log.w(TAG, "checkUri: unknown link " + uri);
        }
    }

    /**
     * Leading digits of a path segment ("12" or "12-some-title"), 0 when there are none.
     */
    private static int parseId(String segment) {
        int end = 0;
        while (end < segment.length() && Character.isDigit(segment.charAt(end))) {
            end++;
        }
        if (end == 0 || end > 9) {
            return 0;
        }
        return Integer.parseInt(segment.substring(0, end));
    }

    /**
     * BookDetailActivity in deep-link mode fetches the book by the id of the application's book and
     * puts the result in the application's list, so both are set to a book carrying only the id.
     */
    private void openBook(int bookId) {
        Book book = new Book();
        book.setId(bookId);
        List<Book> books = new ArrayList<Book>();
        books.add(book);
        application.setBook(book);
        application.setListBook(books);
        BookDetailActivity.launchDeepLinking(this);
    }

    /**
     * Shows the fragment as the content and closes the drawer.
     */
    public void switchContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Stores the changed user and shows it in the side menu.
     */
    public void updateLateralUser(User user) {
        this.user = user;
        application.updateAppUser(user);
        if (leftFragment instanceof NewSymbolsMenuFragment && leftFragment.getView() != null) {
            ((NewSymbolsMenuFragment) leftFragment).updateMyUser(user);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // LOGOUT asks for a new session; TRACE hands the failed request to AppApplication.addTrace.
        IntentFilter filter = new IntentFilter(TraceReceiver.CUSTOM_INTENT_LOGOUT);
        filter.addAction(TraceReceiver.CUSTOM_INTENT_TRACE);
        registerReceiver(traceReceiver, filter);
        // The menu builds itself from the stored user, which keeps no recommended shelf; once its
        // view exists it is given the signed-in user, so the shelf entry appears.
        if (menuNeedsUser && leftFragment instanceof NewSymbolsMenuFragment && leftFragment.getView() != null) {
            menuNeedsUser = false;
            ((NewSymbolsMenuFragment) leftFragment).updateMyUser(application.getMyUser());
        }
    }

    @Override
    protected void onPause() {
        // Must stay paired with registerReceiver in onResume.
        unregisterReceiver(traceReceiver);
        super.onPause();
    }

    /**
     * A request answered 401 asks for a new session: reconnect and rebuild, or log out.
     */
    TraceReceiver traceReceiver = new TraceReceiver() {

        @Override
        protected void onAuthNeeded() {
            reconnectManager.showReconnectDialog(new ReconnectManager.ReconnectListener() {
                @Override
                public void onReconnectSuccess() {
                    reconnectManager.startMain();
                }

                @Override
                public void onReconnectError() {
                    reconnectManager.logout();
                }
            });
        }
    };
}
