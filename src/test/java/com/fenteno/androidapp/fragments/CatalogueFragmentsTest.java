/*
 * Checks the book lists of the side menu and the home against fixed backend data. It covers
 * releases across two pages, free books, the top categories, and a category page with its
 * sub-category chips and breadcrumb. It also covers a home carousel's see-all grid, a publisher
 * grid, and the recommended shelf before and after a rotation. Each test signs up a fresh account
 * and builds MainActivity through the Screens helpers. It then waits for an expected row count and
 * compares titles in order. An activity started by a click is read back from its intent and built
 * by start.
 */
package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.CategoryActivity;
import com.fenteno.androidapp.activities.GridBookActivity;
import com.fenteno.androidapp.activities.MainActivity;
import com.jalrator.apiclient.controller.ApiClient24Symbols;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The book lists reached from the side menu and the home. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueFragmentsTest {

    /**
     * Titles that appear in several expected lists.
     */
    private static final String LIGHTHOUSE = "The Lighthouse Keeper's Log", GLASS = "The Glass Orchard";

    /** Releases, newest first, page after page (8 a page) as the list is scrolled. */
    @Test
    public void releasesShowTheWholeCatalogueAcrossPages() {
        Screens.signUpFresh();
        MainActivity main = Screens.main();
        // Releases are switched into the content area directly, with a new API client built on the
        // activity.
        main.switchContent(new ReleasesFragment(new ApiClient24Symbols(main)));
        View v = Screens.content(main).getView();
        // The first page brings 8 rows.
        RecyclerView rv = Screens.waitRows(v, 8);
        // Seeing the last rows asks for page 2.
        waitUntil(() -> Screens.count(rv) == 12);

        List<String> titles = Screens.titles(rv);
        assertEquals(GLASS, titles.get(0));
        // Twelve distinct titles show that page 2 added 4 new books to page 1's 8 rather than
        // repeating them.
        assertEquals(12, new HashSet<>(titles).size());
        // The twelfth row is the oldest release, since the list runs newest first.
        assertEquals("El gato que contaba estrellas", titles.get(11));
    }

    /** The free books. */
    @Test
    public void freeBooksListsTheFreeTitles() {
        Screens.signUpFresh();
        MainActivity main = Screens.main();
        Screens.menu(main, R.id.freeBooks).performClick();
        RecyclerView rv = Screens.waitRows(Screens.content(main).getView(), 4);

        assertEquals(List.of(LIGHTHOUSE, "Pip the Paper Fox", "Crónicas del puerto viejo", "El gato que contaba estrellas"),
                Screens.titles(rv));
    }

    /** The top categories; one opens its category page. */
    @Test
    public void categoriesListTheTopCategoriesAndOpenOne() {
        Screens.signUpFresh();
        MainActivity main = Screens.main();
        Screens.menu(main, R.id.categories).performClick();
        RecyclerView rv = Screens.waitRows(Screens.content(main).getView(), 3);

        // The category names are read from each row's category text view, in list order.
        assertEquals(List.of("Fiction", "Non-fiction", "Children"), Screens.column(rv, R.id.textCategory));
        // Tapping the first row, Fiction, starts CategoryActivity with the name and API path as
        // extras.
        Screens.row(rv, 0).performClick();
        Intent next = Screens.started(main, CategoryActivity.class);
        assertEquals("Fiction", next.getStringExtra("NAME"));
        assertEquals("/api/v4/category/1/books.json", next.getStringExtra("PATH"));
    }

    /** A category's books and its sub-category chips; a chip opens the sub-category with the breadcrumb. */
    @Test
    public void categoryPageShowsBooksAndSubCategoryChips() {
        Screens.signUpFresh();
        MainActivity main = Screens.main();
        // The category page is launched directly; start then builds it from the intent that the
        // launch records.
        CategoryActivity.launch(main, "Fiction", "/api/v4/category/1/books.json", "Fiction", null);
        CategoryActivity fiction = start(main, CategoryActivity.class);
        // The title is shown upper-cased.
        assertEquals("FICTION", ((TextView) fiction.findViewById(R.id.textTitle)).getText().toString());
        RecyclerView rv = Screens.waitRows(Screens.content(fiction).getView(), 6);
        assertEquals(List.of(GLASS, "Mapas del invierno", "Salt and Stars", "La ciudad de los relojes", "Midnight Letters", LIGHTHOUSE),
                Screens.titles(rv));

        ViewGroup chips = fiction.findViewById(R.id.tagContainer);
        assertEquals(View.VISIBLE, fiction.findViewById(R.id.horizontalTagView).getVisibility());
        List<String> names = new ArrayList<>();
        // Collects each chip's label in order.
        for (int i = 0; i < chips.getChildCount(); i++) {
            names.add(((TextView) chips.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        assertEquals(List.of("Mystery", "Science fiction", "Romance"), names);

        // Tapping the first chip, Mystery, opens its page; the HISTORY extra carries the parent's
        // name for the breadcrumb.
        Screens.tapAndAnimate(chips.getChildAt(0));
        Intent next = Screens.started(fiction, CategoryActivity.class);
        assertEquals("Mystery", next.getStringExtra("NAME"));
        assertEquals("Fiction", next.getStringExtra("HISTORY"));
        CategoryActivity mystery = Robolectric.buildActivity(CategoryActivity.class, next).setup().get();
        View page = Screens.content(mystery).getView();
        assertEquals(List.of(GLASS, LIGHTHOUSE), Screens.titles(Screens.waitRows(page, 2)));
        // The breadcrumb shows the parent category, and a sub-category page hides the chip strip.
        assertEquals("Fiction", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, mystery.findViewById(R.id.horizontalTagView).getVisibility());
    }

    /** "see all" on a home carousel, and a publisher's category grid. */
    @Test
    public void seeAllOpensTheFullGrid() {
        Screens.signUpFresh();
        MainActivity main = Screens.main();
        RecyclerView carousels = Screens.content(main).getView().findViewById(R.id.staggeredGridView);
        // The home shows 4 carousels; the see-all grid of the second, index 1, lists the same four
        // titles as the free books test.
        waitUntil(() -> Screens.count(carousels) == 4);
        Screens.row(carousels, 1).findViewById(R.id.viewAll).performClick();
        GridBookActivity grid = start(main, GridBookActivity.class);
        assertTrue(Screens.content(grid) instanceof GridBookFragment);
        assertEquals(List.of(LIGHTHOUSE, "Pip the Paper Fox", "Crónicas del puerto viejo", "El gato que contaba estrellas"),
                Screens.titles(Screens.waitRows(Screens.content(grid).getView(), 4)));

        // A publisher grid is launched directly and is served by a different fragment type than
        // see-all.
        GridBookActivity.launch(main, "Northwind Press", 1, 11);
        GridBookActivity publisher = start(main, GridBookActivity.class);
        assertTrue(Screens.content(publisher) instanceof GridPublisherBookFragment);
        assertEquals(List.of(GLASS, LIGHTHOUSE), Screens.titles(Screens.waitRows(Screens.content(publisher).getView(), 2)));
    }

    /** The recommended shelf entry of the side menu lists the shelf's books. */
    @Test
    public void recommendedShelfListsItsBooks() {
        Screens.signUpFresh();
        MainActivity main = Screens.main();
        ViewGroup remote = (ViewGroup) Screens.menu(main, R.id.layoutRemote);
        // The menu's remote entries arrive after loading; exactly one recommended shelf is
        // expected.
        waitUntil(() -> remote.getChildCount() == 1);
        remote.getChildAt(0).performClick();
        // Lets the fragment switch and its first load run before the content is read.
        com.fenteno.androidapp.AppTestSupport.settle();
        RemoteBooksFragment shelf = (RemoteBooksFragment) Screens.content(main);

        assertEquals("Staff picks", ((TextView) shelf.getView().findViewById(R.id.name)).getText().toString());
        assertEquals(List.of(LIGHTHOUSE, "La ciudad de los relojes", "The Quiet Atom", "Mapas del invierno", GLASS),
                Screens.titles(Screens.waitRows(shelf.getView(), 5)));
        // No download is under way, so no cover is darkened by the download overlay.
        RecyclerView rows = shelf.getView().findViewById(R.id.staggeredGridView);
        // The first row's download cover stays hidden.
        assertEquals(View.GONE, Screens.row(rows, 0).findViewById(R.id.downloadCover).getVisibility());
    }

    /** A rotation rebuilds the open shelf through its no-argument constructor. */
    @Test
    public void theRecommendedShelfSurvivesARotation() {
        Screens.signUpFresh();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup remote = (ViewGroup) Screens.menu(c.get(), R.id.layoutRemote);
        waitUntil(() -> remote.getChildCount() == 1);
        remote.getChildAt(0).performClick();
        com.fenteno.androidapp.AppTestSupport.settle();
        // After recreation the content area must hold a FeaturedFragment; the test does not check
        // which books it shows.
        c.recreate();
        com.fenteno.androidapp.AppTestSupport.settle();
        assertTrue(Screens.content(c.get()) instanceof FeaturedFragment);
    }

    /**
     * Reads the intent that the given activity started for this type, then builds and sets up that
     * activity from it so a test can act on its screen.
     */
    private static <T extends android.app.Activity> T start(android.app.Activity from, Class<T> type) {
        Intent next = Screens.started(from, type);
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
