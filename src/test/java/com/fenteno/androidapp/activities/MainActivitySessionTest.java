package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.manager.SubscriptionManager;
import com.fenteno.androidapp.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * What the main screen starts for a session: J12 reconnect after a 401, J13 log out, J14 GDPR
 * consent, J15 subscriber message, J16 device registration, J19 rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySessionTest {

    /** Makes the signed-in user a subscriber through the app's own subscribe request. */
    static void subscribe() {
        SplashActivity host = Robolectric.buildActivity(SplashActivity.class).setup().get();
        new SubscriptionManager(app(), host).sendSubscriptionServer("{\"acknowledged\":true}",
                "purchase-" + app().getMyUser().getId() + "-" + System.nanoTime(), "premium_monthly");
        AppTestSupport.waitUntil(() -> app().getMyUser().isUserPremium());
    }

    /** A plain request to the backend, standing in for another client (or a web view's page load). */
    static String http(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.server().getUrl() + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** A new session: the launcher with nobody signed in ends the last one. */
    static void newSession() {
        AppTestSupport.server();
        main(null);
    }

    /** The showing dialog whose texts hold the text. */
    static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppTestSupport.texts(d.getWindow().getDecorView()).contains(text)) {
                return d;
            }
        }
        return null;
    }

    static Intent nextStarted(Context from) {
        Intent i = Shadows.shadowOf(app()).getNextStartedActivity();
        return i;
    }

    static boolean stored() {
        return new DatabaseHandler(app()).getUserDetails().getAuth_token() != null;
    }

    @Test
    public void aRevokedSessionIsReconnected() throws Exception {
        AppTestSupport.signInAna();
        String token = app().getMyUser().getAuth_token();
        // The session ends on the server (here another client reconnects with the token).
        http("POST", "/api/v4/reconnect.json?auth_token=" + token);

        MainActivity main = main(null);
        String ask = main.getString(R.string.error_auth_needed);
        AppTestSupport.waitUntil(() -> dialogWith(ask) != null);
        Dialog dialog = dialogWith(ask);
        dialog.findViewById(R.id.btnOk).performClick();
        AppTestSupport.waitUntil(() -> !token.equals(new DatabaseHandler(app()).getUserDetails().getAuth_token()));

        String fresh = app().getMyUser().getAuth_token();
        assertNotEquals(token, fresh);
        assertTrue(http("GET", "/api/v4/user/subscription.json?auth_token=" + fresh).contains("\"status\":200"));
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(next);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Only one dialog although several requests answered 401.
        int asks = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            asks += AppTestSupport.texts(d.getWindow().getDecorView()).contains(ask) ? 1 : 0;
        }
        assertEquals(1, asks);
    }

    @Test
    public void aRefusedReconnectLogsOut() {
        AppTestSupport.signInAna();
        app().getMyUser().setAuth_token("unknown-token");

        MainActivity main = main(null);
        String ask = main.getString(R.string.error_auth_needed);
        AppTestSupport.waitUntil(() -> dialogWith(ask) != null);
        dialogWith(ask).findViewById(R.id.btnOk).performClick();
        AppTestSupport.waitUntil(() -> !stored());

        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        while (next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            next = Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
