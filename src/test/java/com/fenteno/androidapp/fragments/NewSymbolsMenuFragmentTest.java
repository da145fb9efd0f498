/*
 * Checks the side menu that MainActivity shows beside its content. For an unpaid user, the test
 * checks the name, which entries are visible and the single remote entry. It then taps entries in
 * turn and checks the fragment each one puts in the content frame. It ends with the premium entry
 * opening the subscriptions page in a browser. For a subscriber, the premium entry is hidden and
 * the offline entry shown, which opens DownloadsFragment.
 */
package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.settle;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu's entries follow the user's flags, and each entry switches the content. */
@RunWith(RobolectricTestRunner.class)
public class NewSymbolsMenuFragmentTest {

    @Test
    public void anUnpaidUserSeesPremiumCategoriesShelfAndSearchAndEntriesSwitchTheContent() {
        Screens.signUpFresh();
        MainActivity main = Screens.main();
        View menu = main.findViewById(R.id.menu_frame);
        ViewGroup remote = menu.findViewById(R.id.layoutRemote);
        // The remote section is filled from a request; one child means it has arrived, and settle
        // lets the rest of the menu finish.
        waitUntil(() -> remote.getChildCount() == 1);
        settle();

        assertEquals(app().getMyUser().getName(), ((TextView) menu.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layoutPremium).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layoutOffline).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.categories).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.featuredBooks).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.releasesBooks).getVisibility());
        // The one remote entry for this user is titled Staff picks.
        assertEquals("Staff picks", ((TextView) remote.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iconOption).getVisibility());
        assertTrue(Screens.content(main) instanceof FeaturedFragment);

        // Each tap swaps the content fragment at once, so each check follows its click with no
        // wait.
        menu.findViewById(R.id.categories).performClick();
        assertTrue(Screens.content(main) instanceof CategoriesFragment);
        menu.findViewById(R.id.freeBooks).performClick();
        assertTrue(Screens.content(main) instanceof FreeBooksFragment);
        menu.findViewById(R.id.layoutReading).performClick();
        assertTrue(Screens.content(main) instanceof ReadingFragment);
        menu.findViewById(R.id.layoutLike).performClick();
        assertTrue(Screens.content(main) instanceof FavoritesFragment);
        // Favourites never show the search icon.
        assertEquals(View.GONE, main.findViewById(R.id.iconOption).getVisibility());
        menu.findViewById(R.id.imageConfig).performClick();
        assertTrue(Screens.content(main) instanceof ConfigurationFragment);
        menu.findViewById(R.id.featuredBooks).performClick();
        assertTrue(Screens.content(main) instanceof FeaturedFragment);
        main.findViewById(R.id.iconOption).performClick();
        assertTrue(Screens.content(main) instanceof SearchFragment);

        // Premium, without Google Play: the subscriptions page in the browser.
        menu.findViewById(R.id.layoutPremium).performClick();
        android.content.Intent browser = Screens.nextStarted(main);
        // Skips any earlier started intents until the ACTION_VIEW one.
        while (!android.content.Intent.ACTION_VIEW.equals(browser.getAction())) {
            browser = Screens.nextStarted(main);
        }
        assertEquals(com.fenteno.androidapp.AppTestSupport.server().getUrl() + "/subscriptions", browser.getDataString());
    }

    @Test
    public void aSubscriberGetsTheOfflineEntryInsteadOfPremium() {
        Screens.signUpFresh();
        // Subscribes through a throwaway MainActivity, then opens a new one whose menu reflects
        // the subscription.
        Screens.subscribe(Screens.main());

        MainActivity main = Screens.main();
        View menu = main.findViewById(R.id.menu_frame);
        // The subscription request answers "cancelable" for an in-app subscription: nothing changes.
        String subscription = Screens.serverGet("/user/subscription.json");
        // The response text is the failure message, so a mismatch shows what the server sent.
        assertTrue(subscription, subscription.contains("\"cancelable\":true"));
        settle();

        assertEquals(View.GONE, menu.findViewById(R.id.layoutPremium).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layoutOffline).getVisibility());
        menu.findViewById(R.id.layoutOffline).performClick();
        assertTrue(Screens.content(main) instanceof DownloadsFragment);
    }
}
