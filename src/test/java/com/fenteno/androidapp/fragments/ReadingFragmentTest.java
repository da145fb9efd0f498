/*
 * Tests the reading list for a new user who has opened books 1 and 4. In edit mode, entered
 * through the option icon, tapping a cover finishes that book. The book leaves the list, the
 * count, the user's readings and the server's reading shelf. Once none remain, the empty view
 * shows and the content is hidden. A second test taps both covers before either answer returns and
 * checks that both books still go.
 */
package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The reading list, and "finish reading" in its edit mode. */
@RunWith(RobolectricTestRunner.class)
public class ReadingFragmentTest {

    @Test
    public void finishingBooksTakesThemOffTheReadingListUntilItIsEmpty() {
        MainActivity main = openReadingListOfTwo();
        View v = Screens.content(main).getView();
        RecyclerView rv = Screens.waitRows(v, 2);
        // Book 1's title comes before book 4's.
        assertEquals(List.of("The Lighthouse Keeper's Log", "Crónicas del puerto viejo"), Screens.titles(rv));
        assertEquals("2", ((TextView) v.findViewById(R.id.number)).getText().toString());

        // The option icon switches the screen into edit mode, shown by the actionbarEdit bar.
        main.findViewById(R.id.iconOption).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionbarEdit).getVisibility());
        Screens.row(rv, 0).findViewById(R.id.cover).performClick();
        waitUntil(() -> Screens.count(rv) == 1);
        assertEquals(List.of("Crónicas del puerto viejo"), Screens.titles(rv));
        assertEquals("1", ((TextView) v.findViewById(R.id.number)).getText().toString());
        // Only book 4 stays in the user's readings after book 1 is finished.
        assertEquals(List.of(4), app().getMyUser().getReadings());
        // The server's reading shelf is checked as well as the local state.
        String stored = Screens.serverGet("/user/" + app().getMyUser().getId() + "/library/reading/books.json");
        assertFalse(stored, stored.contains("Lighthouse"));
        assertTrue(stored, stored.contains("puerto viejo"));

        Screens.row(rv, 0).findViewById(R.id.cover).performClick();
        waitUntil(() -> Screens.count(rv) == 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.layoutContent).getVisibility());
    }

    /** Two books finished one after the other, before the first answer is back, both leave the list. */
    @Test
    public void twoBooksFinishedInQuickSuccessionBothLeaveTheList() {
        MainActivity main = openReadingListOfTwo();
        RecyclerView rv = Screens.waitRows(Screens.content(main).getView(), 2);
        main.findViewById(R.id.iconOption).performClick();
        // Both row views are taken before any tap, since the list shrinks once the first removal
        // lands.
        View first = Screens.row(rv, 0);
        View second = Screens.row(rv, 1);
        first.findViewById(R.id.cover).performClick();
        second.findViewById(R.id.cover).performClick();
        // With both removals in flight at once, losing either one would leave a row here.
        waitUntil(() -> Screens.count(rv) == 0);
        assertTrue(app().getMyUser().getReadings().isEmpty());
    }

    /** A new user who has opened books 1 and 4, on the reading list. */
    private static MainActivity openReadingListOfTwo() {
        String email = Screens.signUpFresh();
        // Each can_read request marks a book as opened, before the new sign-in and MainActivity.
        Screens.appRequest("/can_read/1.json", null);
        Screens.appRequest("/can_read/4.json", null);
        Screens.signInAs(email);
        MainActivity main = Screens.main();
        Screens.menu(main, R.id.layoutReading).performClick();
        return main;
    }
}
