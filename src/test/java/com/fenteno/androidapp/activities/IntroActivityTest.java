/*
 * Walks the screens shown around the premium offer. These are the intro reached after a new
 * sign-up, the welcome shown to a subscriber, and an intro closed while its server texts are still
 * loading. Both pagers get their texts from the server, so each test waits for one known string
 * before asserting the rest. Leaving either screen finishes it and starts the main screen, while
 * the offer button starts a browser view and keeps the intro open.
 */
package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.activities.MainActivitySessionTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Intro pager with the premium offer; welcome pager after a purchase. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void theIntroShowsTheOfferAndLaterGoesToTheMainScreen() throws Exception {
        LoginActivity login = MainActivitySessionTest.signUpNew();
        // The intro is only started once the login screen finishes, so startNext takes it from the
        // login's started activities.
        AppTestSupport.waitUntil(login::isFinishing);
        IntroActivity intro = AppTestSupport.startNext(login);
        assertEquals(IntroActivity.class, intro.getClass());
        AppTestSupport.waitUntil(() -> AppTestSupport.texts(intro.getWindow().getDecorView()).contains("Go premium"));

        String texts = AppTestSupport.texts(intro.getWindow().getDecorView());
        for (String t : new String[]{"Read without limits", "Thousands of books in your pocket.", "Read anywhere",
                "Cancel at any time.", "Not now"}) {
            assertTrue(texts, texts.contains(t));
        }
        ViewPager pager = intro.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        // On the last of the three pages, this part of the layout is hidden.
        assertEquals(View.GONE, intro.findViewById(R.id.linearLayoutItems2).getVisibility());

        // Without Google Play services the offer opens the subscriptions page in the browser.
        intro.findViewById(R.id.buyPremium).performClick();
        Intent offer = Shadows.shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals(Constants.getUrlHost() + "/subscriptions", offer.getDataString());
        // The intro stays open behind the browser, so the user can still choose "Not now"
        // afterwards.
        assertFalse(intro.isFinishing());

        intro.findViewById(R.id.buyPremiumLater).performClick();
        assertTrue(intro.isFinishing());
        assertNotNull(started(intro, MainActivity.class));
    }

    @Test
    public void theWelcomeShowsTheServerPagesAndStartsReading() {
        MainActivitySessionTest.signInAna();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AppTestSupport.waitUntil(() -> AppTestSupport.texts(welcome.getWindow().getDecorView()).contains("Welcome!"));

        String texts = AppTestSupport.texts(welcome.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Your subscription is active.") && texts.contains("Pick a book from the catalogue."));
        welcome.findViewById(R.id.start_reading).performClick();
        assertTrue(welcome.isFinishing());
        assertNotNull(started(welcome, MainActivity.class));
    }

    /** On a slow network the user leaves the intro before its texts have come: it closes quietly. */
    @Test
    public void leavingBeforeTheTextsArriveClosesTheIntro() throws Exception {
        // Port 0 lets the system pick a free port. Nobody ever accepts on this socket, so
        // connections can reach it but never get a reply, and the intro's requests stay pending.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Constants.setUrlHost("http://127.0.0.1:" + slow.getLocalPort());
            // The test passes if the activity goes through its whole life cycle and is destroyed
            // without throwing while its requests are still open.
            Robolectric.buildActivity(IntroActivity.class).setup().pause().stop().destroy();
        } finally {
            // Restores the host for later tests, even if the life cycle above throws.
            AppTestSupport.server();
        }
    }
}
