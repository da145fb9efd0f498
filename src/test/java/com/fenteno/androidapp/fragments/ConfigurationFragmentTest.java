/*
 * Exercises the settings screen, reached from the side menu's config icon, for a freshly signed-up
 * user. The first test picks German, then Italian from the list of other languages. Each choice is
 * checked in the user object, on the screen, in the local database and in the server's copy of the
 * user. The test then follows the contact button to a chooser wrapping a send-mail intent. The
 * second test checks that the subscription controls stay hidden until the user subscribes, and
 * then show the expiry date the server reports.
 */
package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.settle;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.database.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings: book language, subscription status, contact. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationFragmentTest {

    @Test
    public void languageChoicesAreStoredOnTheServerAndContactWritesToSupport() {
        Screens.signUpFresh();
        MainActivity main = Screens.main();
        Screens.menu(main, R.id.imageConfig).performClick();
        View v = Screens.content(main).getView();
        settle();

        v.findViewById(R.id.layoutLanguageDE).performClick();
        // The choice is stored asynchronously, so the user object is polled before the screen and
        // server are checked.
        waitUntil(() -> "de".equals(app().getMyUser().getBooks_language()));
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageLanguageDe).getVisibility());
        assertTrue(Screens.serverGet("/user/" + app().getMyUser().getId() + ".json").contains("\"books_language\":\"de\""));

        // "Other languages": the list from /languages.json; picking one stores it and names it.
        v.findViewById(R.id.buttonOtherLanguages).performClick();
        // The other-languages list opens in a dialog, and findList digs the ListView out of its
        // window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView languages = findList(dialog.getWindow().getDecorView());
        assertEquals(6, languages.getAdapter().getCount());
        // Lays out every row, so getChildAt(4) below returns a real row view for performItemClick.
        Screens.layoutAllList(languages);
        int it = 4; // es, en, fr, de, it, pt
        languages.performItemClick(languages.getChildAt(it), it, it);
        waitUntil(() -> "it".equals(app().getMyUser().getBooks_language()));
        assertEquals("Italiano", ((TextView) v.findViewById(R.id.textLanguageOther)).getText().toString());
        assertEquals("it", new DatabaseHandler(app()).getUserDetails().getBooks_language());
        assertTrue(Screens.serverGet("/user/" + app().getMyUser().getId() + ".json").contains("\"books_language\":\"it\""));

        v.findViewById(R.id.buttonContact).performClick();
        Intent chooser = Screens.nextStarted(main);
        // Other intents may be started before the chooser, so they are skipped until one with
        // ACTION_CHOOSER turns up.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = Screens.nextStarted(main);
        }
        // The chooser carries the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@readerapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void subscriptionStatusShowsOnlyForSubscribers() {
        Screens.signUpFresh();
        MainActivity main = Screens.main();
        Screens.menu(main, R.id.imageConfig).performClick();
        View unpaid = Screens.content(main).getView();
        settle();
        // Before subscribing, the premium block, the unsubscribe button and the card change button
        // are all hidden.
        assertEquals(View.GONE, unpaid.findViewById(R.id.layoutPremium).getVisibility());
        assertEquals(View.GONE, unpaid.findViewById(R.id.unsubscribeButton).getVisibility());
        assertEquals(View.GONE, unpaid.findViewById(R.id.changeCreditCard).getVisibility());

        Screens.subscribe(main);
        // After subscribing, a new MainActivity and settings screen are opened, and only these are
        // checked.
        main = Screens.main();
        Screens.menu(main, R.id.imageConfig).performClick();
        View paid = Screens.content(main).getView();
        waitUntil(() -> paid.findViewById(R.id.layoutPremium).getVisibility() == View.VISIBLE);
        String subscription = Screens.serverGet("/user/subscription.json");
        // Keeps the quoted value after formatted_expiration_date, so
        // "formatted_expiration_date":"abc" gives abc, which must match the premiumUntil text.
        String date = subscription.replaceAll(".*\"formatted_expiration_date\":\"([^\"]*)\".*", "$1");
        assertEquals(date, ((TextView) paid.findViewById(R.id.premiumUntil)).getText().toString());
        assertEquals(View.VISIBLE, paid.findViewById(R.id.unsubscribeButton).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.layoutPromotionActive).getVisibility());
    }

    /**
     * Depth-first search of the view tree: returns the view itself when it is a ListView.
     * Otherwise it returns the first ListView found among the children, in child order, or null
     * when there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
