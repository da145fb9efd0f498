/*
 * Drives the splash login chooser under Robolectric. Each test gets a ready chooser from
 * chooser(), then clicks one row and checks what follows: the next activity, Facebook's login
 * request, or the environment dialog. Tests that change the host call AppTestSupport.server() in a
 * finally block, so the host points back at the test server for any later test.
 */
package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Login chooser with the server's onboarding texts; Facebook sign-in up to Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Setup runs the lifecycle, but the parent view may not be visible yet. Waiting for it makes
     * callers read texts from the chooser as it is finally shown.
     */
    private static SplashActivity chooser() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppTestSupport.waitUntil(() -> splash.findViewById(R.id.parent).getVisibility() == View.VISIBLE);
        return splash;
    }

    @Test
    public void enterLeadsToTheEmailSignIn() throws Exception {
        AppTestSupport.server();
        SplashActivity splash = chooser();
        String texts = AppTestSupport.texts(splash.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Sign in") && texts.contains("Continue with Facebook"));

        splash.findViewById(R.id.layoutEnter).performClick();
        // Choosing email sign-in finishes the splash before the login activity starts, so going
        // back does not return to the chooser.
        assertTrue(splash.isFinishing());
        Activity login = AppTestSupport.startNext(splash);
        assertEquals(LoginActivity.class, login.getClass());
    }

    /** With no answer from the server the chooser still opens, with the layout's own texts. */
    @Test
    public void withoutOnboardingTheChooserKeepsItsOwnTexts() {
        // The host points where the test expects no server to answer, so onboarding never arrives
        // and the layout's defaults stay, Google row hidden.
        Constants.setUrlHost("http://127.0.0.1:9");
        try {
            SplashActivity splash = chooser();
            String texts = AppTestSupport.texts(splash.getWindow().getDecorView());
            assertTrue(texts, texts.contains("Log in"));
            assertEquals(View.GONE, splash.findViewById(R.id.layoutGoogle).getVisibility());
        } finally {
            AppTestSupport.server();
        }
    }

    /**
     * The Facebook row hands over to Facebook's login screen (offline, the app's code goes no
     * further); a cancelled Facebook login leaves the user signed out on the chooser.
     */
    @Test
    public void facebookSignInStartsFacebookAndACancelSignsNobodyIn() {
        AppTestSupport.server();
        SplashActivity splash = chooser();
        splash.findViewById(R.id.layoutFacebook).performClick();

        ShadowActivity shadow = Shadows.shadowOf(splash);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", request.intent.getComponent().getClassName());

        // Returning RESULT_CANCELED to the splash replays a cancelled Facebook login. settle()
        // lets its callbacks run before the checks that the splash stays open and no auth token is
        // stored.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        AppTestSupport.settle();
        assertFalse(splash.isFinishing());
        assertNull(new DatabaseHandler(app()).getUserDetails().getAuth_token());
    }

    /** Five quick taps on the logo offer the other environment and OK switches to it; slow taps offer nothing. */
    @Test
    public void fiveQuickTapsOnTheLogoSwitchTheEnvironment() throws InterruptedException {
        AppTestSupport.server();
        SplashActivity splash = chooser();
        View logo = splash.findViewById(R.id.logo);
        try {
            for (int i = 0; i < 5; i++) {
                logo.performClick();
            }
            // The dialog is found by its message text. A null result means no environment question
            // was offered.
            android.app.Dialog question = MainActivitySessionTest.dialogWith("Do you want to change to PRE environment?");
            assertNotNull(question);
            question.findViewById(R.id.btnOk).performClick();
            assertEquals("https://r24spre.reader-service.example", Constants.getUrlHost());

            for (int i = 0; i < 5; i++) {
                // Sleeping just over a second before each tap spaces the taps apart, so five of
                // them must not count as quick and no dialog may appear.
                Thread.sleep(1010);
                logo.performClick();
            }
            assertNull(MainActivitySessionTest.dialogWith("environment?"));
        } finally {
            AppTestSupport.server();
        }
    }
}
