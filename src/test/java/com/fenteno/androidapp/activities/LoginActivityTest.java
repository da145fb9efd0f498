/*
 * Drives LoginActivity in Robolectric against the backend that AppTestSupport starts. It covers
 * sign-in with a right and a wrong password, sign-up of a fresh address and the screen that
 * follows, and the forgotten-password panel. Most tests go through MainActivitySessionTest's
 * helpers, whose ready() must run before AppTestSupport.signIn so the login screen's listeners
 * exist when it clicks. Results are checked both on the in-memory user from app() and on the row
 * that DatabaseHandler reads back.
 */
package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.database.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/** E-mail sign-in against the replacement backend; password recovery. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signInWithTheRightPasswordStoresTheUser() {
        MainActivitySessionTest.signIn(AppTestSupport.ANA, AppTestSupport.ANA_PASSWORD);

        // Both the in-memory user and the stored copy must carry the address, so a sign-in that
        // updated only one of them fails here.
        assertEquals(AppTestSupport.ANA, app().getMyUser().getEmail());
        assertEquals(AppTestSupport.ANA, new DatabaseHandler(app()).getUserDetails().getEmail());
    }

    @Test
    public void aWrongPasswordSignsNobodyIn() {
        // ready() comes first because the signIn below is the bare AppTestSupport one; settle()
        // then gives the refused request time to answer before the stored user is read.
        MainActivitySessionTest.ready();
        AppTestSupport.signIn(AppTestSupport.ANA, "wrong");
        AppTestSupport.settle();

        // A null stored e-mail means the refused login wrote no user to the database.
        assertNull(new DatabaseHandler(app()).getUserDetails().getEmail());
    }

    /** A new e-mail signs up; as an unpaid user who can subscribe, the next screen is the intro. */
    @Test
    public void aNewEmailSignsUpAndGoesToTheIntro() {
        LoginActivity login = MainActivitySessionTest.signUpNew();

        assertEquals(app().getMyUser().getEmail(), new DatabaseHandler(app()).getUserDetails().getEmail());
        // signUpNew builds the address as "reader" plus System.nanoTime(), so the prefix shows the
        // signed-in user is the new one.
        assertTrue(app().getMyUser().getEmail().startsWith("reader"));
        assertTrue(app().getMyUser().isNewUser());
        assertTrue(login.isFinishing());
        assertEquals(IntroActivity.class.getName(),
                Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** A subscriber is not offered the intro: the next screen is the main one. */
    @Test
    public void aSubscriberGoesToTheMainScreen() {
        MainActivitySessionTest.signUpNew();
        MainActivitySessionTest.subscribe();

        MainActivitySessionTest.ready();
        // The password is the one signUpNew uses; signing in again after subscribe() makes the
        // login screen choose its next screen for a user who is now premium.
        LoginActivity login = AppTestSupport.signIn(app().getMyUser().getEmail(), "reader-secret");
        // The next screen is chosen only after the sign-in request answers, so finishing is
        // awaited rather than asserted at once.
        AppTestSupport.waitUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordSendsTheInstructions() {
        AppTestSupport.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The click is only meaningful once the button has a listener, which the screen may attach
        // after a request of its own.
        AppTestSupport.waitUntil(() -> login.findViewById(R.id.btnforgetPass).hasOnClickListeners());
        login.findViewById(R.id.btnforgetPass).performClick();
        // idleFor runs the main looper's delayed work over two seconds of Robolectric time before
        // the panel's visibility is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutForgot).getVisibility());

        // An unknown address: the server's message is shown, the panel stays.
        ((EditText) login.findViewById(R.id.loginEmailRecover)).setText("nobody@example.org");
        login.findViewById(R.id.btnRecover).performClick();
        // The panel must stay visible after the server refuses the address; the test first waits
        // until the decor view's texts hold NOT FOUND.
        AppTestSupport.waitUntil(() -> AppTestSupport.texts(login.getWindow().getDecorView()).contains("NOT FOUND"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutForgot).getVisibility());

        ((EditText) login.findViewById(R.id.loginEmailRecover)).setText(AppTestSupport.ANA);
        login.findViewById(R.id.btnRecover).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.texts(login.getWindow().getDecorView())
                .contains(login.getString(R.string.info_password_sent).toUpperCase()));
        // Two more seconds of looper time let the screen leave the recovery panel, so the login
        // panel shows again and its forgot button is clickable.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutLogin).getVisibility());
        assertTrue(login.findViewById(R.id.btnforgetPass).isClickable());
    }
}
