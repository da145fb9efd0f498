/*
 * Tests the home screen that MainActivity shows first: four carousels, the books in each, and the
 * strip of books being read. Books are marked as being read by requesting /can_read/<id>.json
 * before MainActivity is built. One test covers the strip folding away under the bookmark and a
 * cover tap opening a detail. Another covers the strip hiding when nothing is being read. A third
 * covers the extra tile that opens the full reading list once six books are being read.
 */
package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.BookDetailActivity;
import com.fenteno.androidapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The featured home: carousels from /home.json, each filled from its data_url, and the reading strip. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedFragmentTest {

    @Test
    public void homeShowsEveryCarouselWithItsBooksAndTheBookBeingRead() {
        Screens.signUpFresh();
        Screens.appRequest("/can_read/4.json", null);
        MainActivity main = Screens.main();
        View home = Screens.content(main).getView();
        RecyclerView carousels = home.findViewById(R.id.staggeredGridView);
        // Carousels load asynchronously; the outer list is polled until all four rows exist.
        waitUntil(() -> Screens.count(carousels) == 4);

        // Carousel names follow the user's book language: the Spanish names for es, the English
        // ones otherwise.
        boolean es = "es".equals(app().getMyUser().getBooks_language());
        assertEquals(es ? List.of("Novedades", "Gratis", "Recomendados", "Los más queridos")
                : List.of("New releases", "Free to read", "Staff picks", "Most liked"), Screens.column(carousels, R.id.carouselName));
        // Up to 10 books each (12 in the catalogue, 4 free, 5 staff picks) plus the "more" tile.
        int[] tiles = {11, 5, 6, 11};
        // With the counts above: 12 catalogue books are capped at 10 plus the more tile, giving
        // 11; 4 free books give 5; 5 staff picks give 6.
        for (int i = 0; i < 4; i++) {
            RecyclerView carousel = Screens.row(carousels, i).findViewById(R.id.carouselRecycler);
            // Copied to a local so the lambda captures an effectively final value.
            int n = tiles[i];
            waitUntil(() -> Screens.count(carousel) == n);
        }

        RecyclerView reading = home.findViewById(R.id.readingRecycler);
        waitUntil(() -> Screens.count(reading) == 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutReading).getVisibility());
        // The bookmark folds the strip away and back.
        home.findViewById(R.id.bookmarkImage).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.layoutReading).getVisibility());
        home.findViewById(R.id.bookmarkImage).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutReading).getVisibility());

        // A cover of the free carousel opens the book's detail with the book and its list stored.
        RecyclerView free = Screens.row(carousels, 1).findViewById(R.id.carouselRecycler);
        // Tapping also runs the cover animation before the started activity is checked.
        Screens.tapAndAnimate(Screens.row(free, 0));
        Screens.started(main, BookDetailActivity.class);
        assertEquals("The Lighthouse Keeper's Log", app().getBook().getTitle());
        assertEquals(5, app().getListBook().size());
    }

    @Test
    public void withNothingBeingReadTheReadingStripIsHidden() {
        Screens.signUpFresh();
        View home = Screens.content(Screens.main()).getView();
        RecyclerView carousels = home.findViewById(R.id.staggeredGridView);
        waitUntil(() -> Screens.count(carousels) == 4);
        // Waits until the bookmark icon is hidden before checking the strip itself.
        waitUntil(() -> home.findViewById(R.id.bookmarkImage).getVisibility() == View.GONE);

        assertEquals(View.GONE, home.findViewById(R.id.layoutReading).getVisibility());
        assertEquals(0, Screens.count(home.findViewById(R.id.readingRecycler)));
    }

    @Test
    public void moreThanFiveBooksBeingReadEndWithATileOpeningTheReadingList() {
        Screens.signUpFresh();
        Screens.subscribe(Screens.main());
        for (int book : new int[]{1, 2, 3, 4, 7, 8}) {
            Screens.appRequest("/can_read/" + book + ".json", null);
        }
        MainActivity main = Screens.main();
        RecyclerView reading = Screens.content(main).getView().findViewById(R.id.readingRecycler);
        // Six books were opened, but the strip stops at five and adds the tile.
        waitUntil(() -> Screens.count(reading) == 6); // the last 5 and the "+" tile

        // Row 5 is the sixth tile, the + tile, which starts MainActivity on ReadingFragment.
        Screens.tapAndAnimate(Screens.row(reading, 5).findViewById(R.id.image));
        android.content.Intent next = Screens.started(main, MainActivity.class);
        assertEquals("ReadingFragment", next.getStringExtra(MainActivity.FRAGMENT_EXTRA));
        MainActivity list = org.robolectric.Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The full reading list built from that intent shows all six books.
        assertEquals(6, Screens.count(Screens.waitRows(Screens.content(list).getView(), 6)));
    }
}
