/*
 * Opens bookshelves from a shelves list the way a user does and drives the shelf screen's option
 * icon. On another user's shelf the icon follows and unfollows; on one's own shelf it enters edit
 * mode. Each change is checked on screen, in the user stored on the application, and in the
 * backend's JSON. The own-shelf test first builds its shelf through the backend, then renames it,
 * makes it private, takes a book off and deletes it.
 */
package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.texts;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Bookshelf detail: following someone else's shelf; renaming, making private, emptying and deleting one's own (deleting it and removing a book). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-normal")
public class LibraryDetailActivityTest {

    /** Opens the shelf in row 'row' of the shelves list on screen by its picture, as the user does. */
    static LibraryDetailActivity openShelf(android.app.Activity host, int row) {
        ListView shelves = host.findViewById(R.id.listLib);
        shelves.getChildAt(row).findViewById(R.id.imageLib).performClick();
        LibraryDetailActivity shelf = Probe.startNext(LibraryDetailActivity.class);
        // Waiting for either a non-empty grid or the visible empty view lets the helper return for
        // empty shelves too, instead of timing out.
        waitUntil(() -> grid(shelf).getAdapter().getItemCount() > 0 || shelf.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        return shelf;
    }

    static int icon(LibraryDetailActivity shelf) {
        // Icons are compared by the drawable resource they were created from, because the drawable
        // objects cannot be compared with R ids directly.
        return Shadows.shadowOf(((ImageView) shelf.findViewById(R.id.iconOption)).getDrawable()).getCreatedFromResId();
    }

    static RecyclerView grid(LibraryDetailActivity shelf) {
        return shelf.findViewById(R.id.staggeredGridView);
    }

    @Test
    public void someoneElsesShelfCanBeFollowedAndUnfollowed() {
        Probe.signInAna();
        UserActivity carla = UserActivityTest.openUser(3);
        waitUntil(() -> texts(carla.findViewById(R.id.content_frame)).contains("Classics"));
        LibraryDetailActivity shelf = openShelf(carla, 0);

        assertEquals(3, grid(shelf).getAdapter().getItemCount());
        assertTrue(Probe.screen(shelf).contains("Classics"));
        // On another user's shelf the option icon offers to follow; on one's own shelf it is the
        // edit icon, as the next test shows.
        assertEquals(R.drawable.follow_shelf_icon, icon(shelf));

        shelf.findViewById(R.id.iconOption).performClick();
        waitUntil(() -> icon(shelf) == R.drawable.following_shelf_icon);
        assertTrue(Probe.notes(shelf, R.string.info_follow_lib));
        // The books JSON of library 12, the shelf opened from row 0, carries the follow state the
        // backend stored.
        assertTrue(Probe.get("/library/12/books.json").contains("\"following\":true"));

        shelf.findViewById(R.id.iconOption).performClick();
        waitUntil(() -> icon(shelf) == R.drawable.follow_shelf_icon);
        assertTrue(Probe.get("/library/12/books.json").contains("\"following\":false"));
    }

    @Test
    public void ownShelfIsRenamedMadePrivateEmptiedAndDeleted() {
        Probe.signInNew("owner");
        // The user already has a shelf with two books.
        String made = Probe.post("/library/create.json", "folder[name]=Weekend&folder[private]=0&edition_id=1");
        // Takes the first id inside the "libraries" array, so a body containing
        // "libraries":[{"id":57, gives "57". The (?s) flag lets .* run across line breaks.
        String id = made.replaceAll("(?s).*\"libraries\":\\[\\{\"id\":(\\d+).*", "$1");
        Probe.post("/library/" + id + "/add.json", "edition_id=4");
        // The test relies on the new shelf sitting in row 1 of the user's library list.
        LibraryDetailActivity shelf = openShelf(Probe.openLibrary(), 1);
        assertEquals(2, grid(shelf).getAdapter().getItemCount());
        assertEquals(R.drawable.selector_edit_icon, icon(shelf));

        // Edit: a new name, private, and one book taken off.
        shelf.findViewById(R.id.iconOption).performClick();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.actionbarEdit).getVisibility());
        ((EditText) shelf.findViewById(R.id.libNameEdit)).setText("Weekend reads");
        shelf.findViewById(R.id.layoutPrivate).performClick();
        // In edit mode a tap on a cover takes the book off at once. The count drops and the
        // backend loses the book before OK is pressed.
        Probe.item(grid(shelf), 0).findViewById(R.id.cover).performClick();
        waitUntil(() -> "1".contentEquals(((TextView) shelf.findViewById(R.id.textNumBooks)).getText()));
        assertFalse(Probe.get("/library/" + id + "/books.json").contains("The Lighthouse Keeper"));
        shelf.findViewById(R.id.ok).performClick();
        String profile = "/user/" + app().getMyUser().getId() + "/profile.json";
        waitUntil(() -> Probe.get(profile).contains("\"name\":\"Weekend reads\""));
        // The backend reports private as the string "true", not as a JSON boolean.
        assertTrue(Probe.get(profile).contains("\"private\":\"true\""));
        waitUntil(() -> Probe.screen(shelf).contains("Weekend reads"));
        // The user's stored shelves follow the backend's answer.
        waitUntil(() -> !app().getMyUser().getFolders().isEmpty()
                && "Weekend reads".equals(app().getMyUser().getFolders().get(0).getName()));

        // Delete, confirmed in a dialog: the screen closes and the shelf is gone.
        shelf.findViewById(R.id.iconOption).performClick();
        shelf.findViewById(R.id.btnRemoveLib).performClick();
        // The shelf is only deleted after the confirmation dialog's OK.
        Probe.dialog().findViewById(R.id.btnOk).performClick();
        waitUntil(shelf::isFinishing);
        assertFalse(Probe.get(profile).contains("Weekend"));
        // The shelves of the stored user are emptied as well, not only the backend's.
        assertTrue(app().getMyUser().getFolders().isEmpty());
    }
}
