package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.Wire;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.cache.CacheManager;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.connection.ServerPetitions;
import com.fenteno.androidapp.manager.SubscriptionManager;
import com.fenteno.androidapp.manager.UserManager;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.connection.retrofit.SymbolsApiManager;
import com.jalrator.apiclient.model.onboarding.OnboardingResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * What the main screen starts for a session: reconnect after a 401, log out, GDPR
 * consent, subscriber message, device registration, rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySessionTest {

    /**
     * Starts the backend and makes sure the onboarding texts are cached, as after a first start:
     * LoginActivity attaches its listeners at once only then (otherwise after its own request, and
     * AppTestSupport.signIn could click before they exist).
     */
    public static void ready() {
        AppTestSupport.server();
        String url = new SymbolsApiManager(Constants.getBaseUrl()).getOnboardingUrl();
        if (CacheManager.init().getCache().get(url, OnboardingResponse.class) == null) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AppTestSupport.waitUntil(() -> CacheManager.init().getCache().get(url, OnboardingResponse.class) != null);
            splash.finish();
        }
    }

    static LoginActivity signIn(String email, String password) {
        ready();
        LoginActivity login = AppTestSupport.signIn(email, password);
        try {
            AppTestSupport.waitUntil(() -> app().getMyUser() != null && app().getMyUser().getAuth_token() != null);
        } catch (AssertionError e) {
            throw new AssertionError("not signed in; the screen shows:\n" + AppTestSupport.texts(login.getWindow().getDecorView()), e);
        }
        return login;
    }

    public static void signInAna() {
        ready();
        AppTestSupport.signInAna();
    }

    /**
     * Signs up a new user (unpaid, policies not yet accepted). Tests that change a user's state on
     * the backend (subscription, consent) use one, as the backend lives as long as the test JVM.
     */
    static LoginActivity signUpNew() {
        return signIn("reader" + System.nanoTime() + "@example.org", "reader-secret");
    }

    /** Makes the signed-in user a subscriber through the app's own subscribe request. */
    static void subscribe() {
        SplashActivity host = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String purchase = "purchase-" + app().getMyUser().getId() + "-" + System.nanoTime();
        new SubscriptionManager(app(), host).sendSubscriptionServer("{\"orderId\":\"" + purchase + "\"}",
                purchase, "premium_monthly");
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

    /** The next activity started from the screen whose class is the one named, skipping others. */
    static Intent started(android.app.Activity from, Class<?> type) {
        for (Intent i = Shadows.shadowOf(from).getNextStartedActivity(); i != null;
                i = Shadows.shadowOf(from).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Logs out the stored user and lets the launcher start a new session. */
    static void endSession() {
        UserManager.logoutUser(app());
        main(null);
    }

    static WebView webViewIn(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    static boolean stored() {
        return new DatabaseHandler(app()).getUserDetails().getAuth_token() != null;
    }

    @Test
    public void aRevokedSessionIsReconnected() throws Exception {
        signInAna();
        String token = app().getMyUser().getAuth_token();
        // The session ends on the server (here another client reconnects with the token).
        http("POST", "/api/v4/reconnect.json?auth_token=" + token);

        Wire wire = Wire.attach();
        MainActivity main = main(null);
        String ask = main.getString(R.string.error_auth_needed);
        AppTestSupport.waitUntil(() -> dialogWith(ask) != null);
        // Only one question although several requests answer 401: counted once every request sent with the old
        // token has had its answer, and before OK (a request answering after the reconnect may ask again). The
        // pause gives the screen time to handle those answers; a slow machine can only make the count smaller.
        AppTestSupport.waitUntil(() -> wire.calls("").stream()
                .allMatch(c -> !token.equals(c.p("auth_token")) || c.reply != null));
        AppTestSupport.settle();
        int asks = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            asks += AppTestSupport.texts(d.getWindow().getDecorView()).contains(ask) ? 1 : 0;
        }
        assertEquals(1, asks);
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
    }

    @Test
    public void aRefusedReconnectLogsOut() {
        signInAna();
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

    @Test
    public void closingTheSessionReturnsToTheLoginChooser() {
        signInAna();
        MainActivity main = main(new Intent(app(), MainActivity.class)
                .putExtra(MainActivity.FRAGMENT_EXTRA, "ConfigurationFragment"));
        main.findViewById(R.id.closeSession).performClick();

        assertFalse(stored());
        assertTrue(main.isFinishing());
        Intent next = started(main, MainActivity.class);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity again = main(next);
        assertTrue(again.isFinishing());
        assertNotNull(started(again, SplashActivity.class));
        assertNull(app().getMyUser().getAuth_token());
    }

    private static GDPRWebViewActivity consentPage() {
        MainActivity main = main(null);
        Intent[] page = new Intent[1];
        AppTestSupport.waitUntil(() -> (page[0] = started(main, GDPRWebViewActivity.class)) != null);
        return Robolectric.buildActivity(GDPRWebViewActivity.class, page[0]).setup().get();
    }

    @Test
    public void acceptingThePoliciesOpensTheMainScreen() throws Exception {
        signUpNew();
        GDPRWebViewActivity page = consentPage();
        String url = Shadows.shadowOf(page.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Constants.getBaseUrl() + "/gdpr?auth_token=" + app().getMyUser().getAuth_token()));

        // The user follows the page's Accept link; the web view loads it.
        String accept = url.replace("/gdpr?", "/gdpr/do_not_show_popups?");
        WebViewClient client = Shadows.shadowOf(page.webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page.webView, accept));
        assertEquals(accept, Shadows.shadowOf(page.webView).getLastLoadedUrl());
        client.onLoadResource(page.webView, accept);

        assertFalse(app().needsToCheckGDPRForSession);
        assertTrue(page.isFinishing());
        assertNotNull(started(page, MainActivity.class));
        assertTrue(stored());
    }

    @Test
    public void rejectingThePoliciesLogsOut() {
        signUpNew();
        GDPRWebViewActivity page = consentPage();
        String reject = Shadows.shadowOf(page.webView).getLastLoadedUrl().replace("/gdpr?", "/gdpr/dont_accept_policies?");
        Shadows.shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, reject);

        assertFalse(stored());
        assertTrue(page.isFinishing());
        Intent next = started(page, MainActivity.class);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** With the policies accepted, a subscriber gets the subscriber message until its page ends it. */
    @Test
    public void aSubscriberSeesTheMessageUntilItsPageEnds() throws Exception {
        signUpNew();
        subscribe();
        String token = app().getMyUser().getAuth_token();
        http("GET", "/api/v4/gdpr/do_not_show_popups?auth_token=" + token);

        MainActivity main = main(null);
        Dialog[] message = new Dialog[1];
        AppTestSupport.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && webViewIn(d.getWindow().getDecorView()) != null) {
                    message[0] = d;
                }
            }
            return message[0] != null;
        });
        assertNull(started(main, GDPRWebViewActivity.class));
        WebView web = webViewIn(message[0].getWindow().getDecorView());
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/subscriber_message/page?auth_token=" + token));

        Shadows.shadowOf(web).getWebViewClient().onLoadResource(web,
                Constants.getBaseUrl() + "/subscriber_message/end/subscriber_message.json?auth_token=" + token);
        assertFalse(message[0].isShowing());
    }

    /** Once a session the device and push token are registered; a refused one is tried 3 times. */
    @Test
    public void theDeviceIsRegisteredOncePerSession() throws Exception {
        // Android gives every device an ANDROID_ID; Robolectric leaves it unset.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c0ffee0d1e2f3");
        newSession();
        signInAna();
        Wire wire = Wire.attach();
        main(null);
        AppTestSupport.waitUntil(() -> wire.calls("/user/device.json").size() == 1);
        main(null);
        AppTestSupport.settle();
        List<Wire.Call> sent = wire.calls("/user/device.json");
        assertEquals(1, sent.size());
        assertEquals(app().getMyUser().getAuth_token(), sent.get(0).p("auth_token"));
        assertEquals("android com.fenteno.androidapp MOBILE 5a3c0ffee0d1e2f3", sent.get(0).p("device_type") + " "
                + sent.get(0).p("app_identifier") + " " + sent.get(0).p("device_model") + " " + sent.get(0).p("udid"));

        app().getMyUser().setAuth_token("unknown-token");
        new ServerPetitions(app()).sendDeviceData();
        AppTestSupport.waitUntil(() -> wire.calls("/user/device.json").size() == 4);
        AppTestSupport.settle();
        assertEquals(4, wire.calls("/user/device.json").size());
    }

    private static SharedPreferences rater() {
        return app().getSharedPreferences("apprater", 0);
    }

    private static long daysAgo(int days) {
        return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }

    @Test
    public void anUnpaidUserIsNotAskedToRate() {
        newSession();
        signUpNew();
        rater().edit().putLong("launch_count", 6).putLong("date_firstlaunch", daysAgo(4)).commit();
        MainActivity main = main(null);
        assertEquals(7, rater().getLong("launch_count", 0));
        assertNull(dialogWith(main.getString(R.string.info_rate1)));
    }

    /** The prompt waits for 7 launches and 3 days; rating opens the store and ends the prompts. */
    @Test
    public void aSubscriberIsAskedToRateAfterSevenLaunchesAndThreeDays() {
        newSession();
        signUpNew();
        String email = app().getMyUser().getEmail();
        subscribe();
        rater().edit().putLong("launch_count", 6).putLong("date_firstlaunch", daysAgo(2)).commit();
        MainActivity main = main(null);
        assertEquals(7, rater().getLong("launch_count", 0));
        assertNull(dialogWith(main.getString(R.string.info_rate1)));

        endSession();
        signIn(email, "reader-secret");
        rater().edit().putLong("date_firstlaunch", daysAgo(4)).commit();
        main = main(null);
        Dialog ask = dialogWith(main.getString(R.string.info_rate1));
        ask.findViewById(R.id.btnOk).performClick();
        String store = null;
        for (Intent i = Shadows.shadowOf(main).getNextStartedActivity(); i != null; i = Shadows.shadowOf(main).getNextStartedActivity()) {
            store = Intent.ACTION_VIEW.equals(i.getAction()) ? i.getDataString() : store;
        }
        assertEquals("market://details?id=com.fenteno.androidapp", store);
        assertTrue(rater().getBoolean("dontshowagain", false));
    }
}
