/*
 * Exercises the application object itself: it reloads the stored session in a fresh instance, lets
 * the server's API version decide on a client update, falls back to the default server off Wi-Fi,
 * and relaunches after a crash. restart() builds a second AppApplication over the first one's base
 * context, so it can only read back what the first one saved. Tests that change the host or the
 * default uncaught-exception handler restore them in a finally block, so later tests start from
 * the usual setup.
 */
package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.activities.MainActivitySessionTest.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Start-up state, server selection and API version check, crash handling. */
@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {

    /** The application as the system starts it again in a new process, on the same files. */
    private static AppApplication restart() {
        // A new instance is wired up by attaching the existing base context before onCreate.
        // onCreate then loads the state the running app saved, as a start in a new process would.
        AppApplication restarted = new AppApplication();
        restarted.attachBaseContext(app().getBaseContext());
        restarted.onCreate();
        return restarted;
    }

    @Test
    public void theStoredUserIsLoadedAtStart() {
        MainActivitySessionTest.signInAna();

        AppApplication restarted = restart();
        assertEquals(AppTestSupport.ANA, restarted.getMyUser().getEmail());
        // Checking the token as well as the email shows that the whole stored session came back,
        // not only the account.
        assertEquals(app().getMyUser().getAuth_token(), restarted.getMyUser().getAuth_token());
    }

    /** Client 2.2.0: a newer major version forces the update, a newer minor one only suggests it. */
    @Test
    public void theServerApiVersionDecidesTheUpdate() {
        AppTestSupport.server();
        SplashActivity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        app().setActivity(screen);
        String must = screen.getString(R.string.info_new_app_version);
        String may = screen.getString(R.string.info_should_update_app);

        // The client counts as 2.2.0 here. An equal version returns false and shows neither
        // dialog. 2.5.1 returns false with the optional prompt, and 3.0.0 returns true with the
        // forced one.
        assertFalse(app().checkApiVersion("2.2.0"));
        assertNull(dialogWith(must));
        assertNull(dialogWith(may));

        assertFalse(app().checkApiVersion("2.5.1"));
        dialogWith(may).findViewById(R.id.btnOk).performClick();
        assertEquals(Constants.URL_GOOGLE_PLAY, Shadows.shadowOf(screen).getNextStartedActivity().getDataString());
        // Accepting the optional prompt opens the store page but leaves the splash running, unlike
        // the forced update below.
        assertFalse(screen.isFinishing());

        assertTrue(app().checkApiVersion("3.0.0"));
        Dialog forced = dialogWith(must);
        forced.findViewById(R.id.btnOk).performClick();
        assertEquals(Constants.URL_GOOGLE_PLAY, Shadows.shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    /** Off Wi-Fi no server list is asked for: the default host is taken and the change announced. */
    @Test
    public void offWifiTheDefaultServerIsTaken() {
        AppTestSupport.server();
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // A connected network of mobile type makes the device look online but not on Wi-Fi.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        SplashActivity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();

        try {
            app().getServerToConnect(screen, true);
            assertEquals("https://api.bookapp.example", Constants.getUrlHost());
            assertNotNull(dialogWith(screen.getString(R.string.info_server_change, screen.getString(R.string.app_name))));
        } finally {
            // This runs even when an assertion fails, so the host set by getServerToConnect does
            // not carry over into later tests.
            AppTestSupport.server();
        }
    }

    /** The crash handler reopens the main screen, then hands the crash to the platform's handler. */
    @Test
    public void aCrashRelaunchesTheMainScreen() throws Exception {
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // The recorder must be installed before restart(). The assertions show that the app's
        // handler passes each crash on to the default handler that was in place when it was set
        // up, which here is this list.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            restart();
            IllegalStateException crash = new IllegalStateException("boom");
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            // Joining makes sure the handler has finished on the worker thread before the relaunch
            // intent and the passed-on list are checked.
            worker.join();

            Intent relaunch = Shadows.shadowOf(app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
            assertTrue(relaunch.getBooleanExtra(AppApplication.RELAUNCH, false));
            // The flag is required because the relaunch is started from the application context
            // rather than from an activity.
            assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertEquals(1, passedOn.size());
            assertSame(crash, passedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }
}
