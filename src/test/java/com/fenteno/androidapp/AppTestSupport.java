package com.fenteno.androidapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.LoginActivity;
import com.fenteno.androidapp.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the tests share: the replacement backend (stubs/server) on a loopback port with the app
 * pointed at it through Constants.setUrlHost, waiting for the app's background requests,
 * and signing in through the app's own LoginActivity.
 */
public final class AppTestSupport {

    public static final String ANA = "ana@example.org";
    public static final String ANA_PASSWORD = "ana-secret1";

    private static StubServer server;

    private AppTestSupport() {}

    /**
     * The backend, started once for the whole run (a request still under way from an earlier test
     * keeps a valid session), and the app pointed at it. Tests that change a seeded user's state use
     * a user of their own or put it back.
     */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
        }
        Constants.setUrlHost(server.getUrl());
        return server;
    }

    public static AppApplication app() {
        return (AppApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and lets background requests finish until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets pending background work finish for a short while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Signs in with e-mail and password through LoginActivity, as a user does. */
    public static LoginActivity signIn(String email, String password) {
        server();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // The form is wired once the onboarding texts have arrived.
        waitUntil(() -> login.findViewById(R.id.btnLogin).hasOnClickListeners());
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // LoginActivity shows a progress dialog until the server has answered.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        return login;
    }

    /** Signs in as the seeded user Ana (unpaid). */
    public static void signInAna() {
        signIn(ANA, ANA_PASSWORD);
        waitUntil(() -> app().getMyUser() != null && app().getMyUser().getAuth_token() != null);
    }

    /** The next activity the app asked to start, built and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The visible texts of a view tree, one a line. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
