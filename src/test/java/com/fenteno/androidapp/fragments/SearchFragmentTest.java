/*
 * Signs up a fresh user, opens search from the main screen's option icon and runs two queries
 * through the search field. The results are checked in two lists, books and authors, each held by
 * its own child fragment of the search screen. The first query's results are tapped to check which
 * screen each one opens. The second query matches nothing and must leave both lists empty with
 * their empty views shown.
 */
package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.BookDetailActivity;
import com.fenteno.androidapp.activities.ContributorDetailActivity;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Search from the action bar; books and authors come from the app's own API (not the search service's host). */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Test
    public void searchListsMatchingBooksAndAuthorsOrShowsEmpty() {
        Screens.signUpFresh();
        MainActivity main = Screens.main();
        // The expected rows come from the app's own API, so the test first checks that
        // Constants.is24symbolsServer() is false for this run.
        assertFalse(Constants.is24symbolsServer());
        main.findViewById(R.id.iconOption).performClick();
        View search = Screens.content(main).getView();
        // The book and author lists sit in separate child fragments of the search screen, and find
        // picks each one out by its class.
        Fragment books = find(main, SearchEditionFragment.class), authors = find(main, SearchContributorFragment.class);
        RecyclerView bookList = books.getView().findViewById(R.id.staggeredGridView);
        RecyclerView authorList = authors.getView().findViewById(R.id.staggeredGridView);

        ((EditText) search.findViewById(R.id.row_search)).setText("vale");
        search.findViewById(R.id.iconSearch).performClick();
        // Both lists fill asynchronously, so waiting on both counts keeps the title assertions
        // from running against a half-loaded screen.
        waitUntil(() -> Screens.count(bookList) == 2 && Screens.count(authorList) == 1);
        assertEquals(List.of("The Glass Orchard", "The Lighthouse Keeper's Log"), Screens.titles(bookList));
        assertEquals(List.of("Henry Vale"), Screens.titles(authorList));
        // A result opens the author's page, or the book's detail with the book stored.
        Screens.tapAndAnimate(Screens.row(authorList, 0).findViewById(R.id.cover));
        // The default of -1 makes a missing contributor id fail the assertion. Because started
        // drains every queued start, the next check sees only what the book tap starts.
        assertEquals(2, Screens.started(main, ContributorDetailActivity.class).getIntExtra(ContributorDetailActivity.EXTRA_CONTRIBUTOR_ID, -1));
        Screens.row(bookList, 0).findViewById(R.id.cover).performClick();
        Screens.started(main, BookDetailActivity.class);
        assertEquals("The Glass Orchard", app().getBook().getTitle());

        ((EditText) search.findViewById(R.id.row_search)).setText("zzqq");
        search.findViewById(R.id.iconSearch).performClick();
        waitUntil(() -> Screens.count(bookList) == 0 && Screens.count(authorList) == 0);
        assertEquals(View.VISIBLE, books.getView().findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, authors.getView().findViewById(R.id.empty).getVisibility());
    }

    /**
     * Scans the content fragment's child fragments and returns the first one of the given class.
     * The test fails with an AssertionError when there is none.
     */
    private static Fragment find(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : Screens.content(main).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
