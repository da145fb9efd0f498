/*
 * Drives the add-to-shelf flow from a book's detail page for a fresh account. Confirming with
 * nothing selected shows an error note. Creating a shelf there puts the current book in it, and
 * both the backend profile and the local folder list show the shelf. After the pager moves to the
 * other book, the add dialog offers that single shelf. A tap marks it, and confirming adds the
 * second book to the shelf's list on the backend.
 */
package com.fenteno.androidapp.dialogs;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.BookDetailActivity;
import com.fenteno.androidapp.activities.BookDetailActivityTest;
import com.fenteno.androidapp.views.CustomDialog;
import com.github.johnpersano.supertoasts.SuperActivityToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Shelf actions from the book detail's "add": create a shelf holding the book, then add another book to it. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesDialogTest {

    @Test
    public void aBookGoesIntoANewShelfAndAnotherIntoThatShelf() {
        Probe.signInNew("adder");
        // Henry Vale's books: The Glass Orchard, The Lighthouse Keeper's Log.
        BookDetailActivity detail = BookDetailActivityTest.open(2, 1);
        // Upper-cased because the note appears in capitals in the screen text.
        String added = detail.getString(R.string.info_book_add).toUpperCase();

        BookDetailActivityTest.page(detail).findViewById(R.id.imageAdd).performClick();
        CustomDialog add = (CustomDialog) Probe.dialog();
        // No shelf yet: nothing to pick.
        add.findViewById(R.id.btnOk).performClick();
        assertTrue(Probe.notes(detail, R.string.error_select_lib));
        add.findViewById(R.id.btnCreate).performClick();
        CustomDialog create = (CustomDialog) Probe.dialog();
        ((EditText) create.findViewById(R.id.libName)).setText("To read");
        create.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> Probe.screen(detail).contains(added));
        // The new shelf is read back from the backend profile, which must show its name and one
        // book.
        String profile = Probe.get("/user/" + app().getMyUser().getId() + "/profile.json");
        assertTrue(profile, profile.contains("\"name\":\"To read\""));
        assertTrue(profile, profile.contains("\"books_count\":1"));
        assertEquals("To read", app().getMyUser().getFolders().get(0).getName());

        // The other book: the new shelf is offered and takes it.
        ((ViewPager) detail.findViewById(R.id.viewPager)).setCurrentItem(0);
        // Waits until the newly current page carries a tag before its add button is pressed.
        waitUntil(() -> BookDetailActivityTest.page(detail).getTag() != null);
        // Clears the first success note, so the final wait can only be met by the note of the
        // second add.
        SuperActivityToast.cancelAllSuperActivityToasts();
        BookDetailActivityTest.page(detail).findViewById(R.id.imageAdd).performClick();
        add = (CustomDialog) Probe.dialog();
        ListView shelves = add.findViewById(R.id.listLibs);
        // The dialog's list is laid out by hand so that it has child rows to click and inspect.
        shelves.layout(0, 0, 320, 400);
        assertEquals(1, shelves.getCount());
        shelves.performItemClick(shelves.getChildAt(0), 0, 0);
        // Picking the row makes its image visible.
        assertEquals(View.VISIBLE, shelves.getChildAt(0).findViewById(R.id.image).getVisibility());
        add.findViewById(R.id.btnOk).performClick();
        String shelf = "/library/" + app().getMyUser().getFolders().get(0).getId() + "/books.json";
        waitUntil(() -> Probe.get(shelf).contains("The Glass Orchard"));
        // The first book stays in the shelf alongside the second.
        assertTrue(Probe.get(shelf).contains("The Lighthouse Keeper"));
        // The note shows the shelf's picture, once Picasso hands it over (in batches, 200 ms of the looper clock apart).
        waitUntil(() -> {
            // Each poll moves the main looper clock by 250 ms, so every pass covers at least one
            // batch gap.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            return Probe.screen(detail).contains(added);
        });
    }
}
