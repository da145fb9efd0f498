/*
 * Opens the author and publisher screens with the id as an intent extra. It checks what they load
 * from the test backend, their description popup, and which screen each tap starts with which
 * extras. The author page gets its profile and its books in separate answers, so a single wait
 * covers both before anything is asserted. The publisher page shows one carousel row per category.
 */
package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Author page, publisher page. */
@RunWith(RobolectricTestRunner.class)
public class ContributorDetailActivityTest {

    /**
     * Builds and fully sets up the author screen for one contributor id, as a tap on an author
     * link would start it.
     */
    static ContributorDetailActivity author(int id) {
        return Robolectric.buildActivity(ContributorDetailActivity.class, new Intent(app(), ContributorDetailActivity.class)
                .putExtra(ContributorDetailActivity.EXTRA_CONTRIBUTOR_ID, id)).setup().get();
    }

    @Test
    public void authorPageShowsTheAuthorAndTheirBooks() {
        Probe.signInAna();
        ContributorDetailActivity author = author(2);

        RecyclerView grid = author.findViewById(R.id.staggeredGridView);
        // The author and the books come in two answers.
        waitUntil(() -> Probe.screen(author).contains("Writer of coastal mysteries and quiet detectives.")
                && grid.getAdapter().getItemCount() == 2);
        assertEquals("Henry Vale", ((TextView) author.findViewById(R.id.libName)).getText().toString());

        // The description opens the author's profile popup.
        author.findViewById(R.id.libDescription).performClick();
        assertTrue(Probe.dialogText().contains("Henry Vale\nWriter of coastal mysteries"));
        Probe.dialog().findViewById(R.id.btnOk).performClick();

        // A cover opens that book's detail with the author's list.
        Probe.item(grid, 0).findViewById(R.id.cover).performClick();
        Probe.started(BookDetailActivity.class);
        // The tapped cover becomes the application's book, and the author's whole list of two
        // books becomes its list. These are the same two fields open() sets in the detail tests.
        assertEquals("The Glass Orchard", app().getBook().getTitle());
        assertEquals(2, app().getListBook().size());
    }

    @Test
    public void anUnknownAuthorShowsTheServerError() {
        Probe.signInAna();
        ContributorDetailActivity author = author(99);
        // Id 99 is unknown to the backend, whose error message is shown while the grid stays
        // empty.
        waitUntil(() -> Probe.screen(author).contains("AUTHOR NOT FOUND"));
        assertEquals(0, ((RecyclerView) author.findViewById(R.id.staggeredGridView)).getAdapter().getItemCount());
    }

    @Test
    public void publisherPageShowsACarouselPerCategory() {
        Probe.signInAna();
        PublisherDetailActivity publisher = Robolectric.buildActivity(PublisherDetailActivity.class,
                new Intent(app(), PublisherDetailActivity.class).putExtra(PublisherDetailActivity.EXTRA_PUBLISHER_ID, 3)).setup().get();

        RecyclerView rows = publisher.findViewById(R.id.staggeredGridView);
        // A single row means that this publisher's books fall into one category here.
        waitUntil(() -> rows.getChildCount() == 1 && Probe.screen(publisher).contains("Little Lantern Books"));
        assertTrue(Probe.screen(publisher).contains("Little Lantern Books\nPicture books for young readers.\nPicture books\n"));
        // Each row holds its own carousel, which is filled after the row itself appears, hence the
        // wait below.
        RecyclerView carousel = rows.getChildAt(0).findViewById(R.id.carouselRecycler);
        // Its two picture books, then the carousel's closing placeholder.
        waitUntil(() -> carousel.getAdapter().getItemCount() == 3);

        publisher.findViewById(R.id.libDescription).performClick();
        assertTrue(Probe.dialogText(), Probe.dialogText().contains("Picture books for young readers."));
        Probe.dialog().dismiss();

        rows.getChildAt(0).findViewById(R.id.viewAll).performClick();
        // "All" opens the whole category of this publisher.
        Intent all = Probe.started(GridBookActivity.class);
        assertEquals(3, all.getIntExtra("PUBLISHER_ID", 0));
        // The row passes both the publisher and its category, 31, so the grid it opens is narrowed
        // to that publisher's books in that category.
        assertEquals(31, all.getIntExtra("CATEGORY_ID", 0));
    }
}
