/*
 * Tests the premium screen, reached by opening MainActivity with a view intent for the server's
 * /premium link, which starts PremiumActivity. An unpaid user sees the subscribe block. Tapping
 * buy only opens the subscriptions page and leaves the server's expiration_date at 0. After
 * subscribing, the same link shows the unsubscribe block with the expiry date and the AYCRL redeem
 * slots. The user's premium_until must equal the server's expiration_date.
 */
package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.activities.PremiumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The premium screen, opened from a /premium app link. */
@RunWith(RobolectricTestRunner.class)
public class PremiumFragmentTest {

    @Test
    public void premiumScreenOffersBuyingToUnpaidUsersAndShowsTheSubscriptionToSubscribers() {
        Screens.signUpFresh();
        PremiumActivity premium0 = premiumScreen();
        View unpaid = premium0.findViewById(R.id.content_frame);
        // The screen fills in after a request, so the test waits for the subscribe block instead
        // of checking at once.
        waitUntil(() -> unpaid.findViewById(R.id.subscribe).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unpaid.findViewById(R.id.unsubscribe).getVisibility());
        // Without Google Play, "buy" opens the subscriptions page; nothing is granted.
        unpaid.findViewById(R.id.buyPremium).performClick();
        Intent browser = Screens.nextStarted(premium0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppTestSupport.server().getUrl() + "/subscriptions", browser.getDataString());
        // Confirms the buy tap granted nothing on the server side.
        assertTrue(Screens.serverGet("/user/subscription.json").contains("\"expiration_date\":0"));

        Screens.subscribe(Screens.main());
        PremiumActivity premium = premiumScreen();
        View paid = premium.findViewById(R.id.content_frame);
        // A new PremiumActivity is built after subscribing, so it loads the subscribed state from
        // the start.
        waitUntil(() -> paid.findViewById(R.id.unsubscribe).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, paid.findViewById(R.id.subscribe).getVisibility());
        String subscription = Screens.serverGet("/user/subscription.json");
        assertTrue(subscription, subscription.contains("\"business_model\":\"AYCRL\""));
        String date = subscription.replaceAll(".*\"formatted_expiration_date\":\"([^\"]*)\".*", "$1");
        assertEquals(date, ((TextView) paid.findViewById(R.id.premiumUntil)).getText().toString());
        // AYCRL: one slot per edition the subscription may redeem (2), none redeemed yet.
        assertEquals(View.VISIBLE, paid.findViewById(R.id.booksAvailablelayout).getVisibility());
        assertEquals(2, ((GridView) paid.findViewById(R.id.gridBooksRedeemed)).getAdapter().getCount());
        // Reads the digits after expiration_date, so "expiration_date":1700 gives 1700. The
        // pattern cannot match inside formatted_expiration_date, whose value starts with a quote
        // rather than a digit.
        long until = Long.parseLong(subscription.replaceAll(".*\"expiration_date\":(\\d+).*", "$1"));
        assertEquals(until, app().getMyUser().getPremium_until());
    }

    /**
     * Opens MainActivity with the app link, takes the intent it started for PremiumActivity, and
     * builds that activity from it so the screen gets exactly those extras.
     */
    private static PremiumActivity premiumScreen() {
        MainActivity main = Screens.main(new Intent(Intent.ACTION_VIEW, Uri.parse(AppTestSupport.server().getUrl() + "/premium")));
        Intent next = Screens.started(main, PremiumActivity.class);
        return Robolectric.buildActivity(PremiumActivity.class, next).setup().get();
    }
}
