/*
 * Tests the library screen: the user's profile counts and bookshelves in MainActivity's list,
 * reached through Probe.openLibrary or the menu's library entry. For the seeded account, the
 * screen is read as one newline-separated text. Each shelf's cover strip, its picture and the
 * followers count are then tapped to check which activity each starts. A new user sees no shelves
 * and creates one through the dialog, which is stored on the server and in the user's folders.
 * Another new user checks that the private lock applies only to the shelf it was set on.
 */
package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.texts;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.*;
import com.fenteno.androidapp.views.CustomDialog;
import com.jalrator.apiclient.model.User;

import de.greenrobot.event.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Own profile and bookshelves, reached from the menu's "Library"; creating a shelf there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-normal")
public class ProfileFragmentTest {

    /** The cover strip of the shelf in list row i (row 0 is the "New bookshelf" header). */
    static RecyclerView strip(MainActivity main, int row) {
        // ListView.getChildAt indexes the rows currently attached, not adapter positions, so this
        // reaches only laid-out rows.
        return ((ListView) main.findViewById(R.id.listLib)).getChildAt(row).findViewById(R.id.recyclerViewList);
    }

    @Test
    public void libraryShowsCountsAndShelvesWithTheirBooks() {
        Probe.signInAna();
        MainActivity main = Probe.openLibrary();
        String shown = texts(main.findViewById(R.id.content_frame));
        // The expected text lists the name, then the follower and following counts, in that order.
        assertTrue(shown, shown.contains("Ana\n2\nFollowers\n1\nFollowing"));
        // Public shelves first; the owner gets "View" on each, and can make a new one.
        assertTrue(shown, shown.contains("New bookshelf\nView\nSummer reading\n2 titles\nView\nPrivate notes\n1 titles"));
        ListView list = main.findViewById(R.id.listLib);
        // Row 1 is the public shelf, so its lock icon is invisible; row 2 is the private one.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.imagePrivate).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.imagePrivate).getVisibility());

        // Each shelf shows its books (fetched from the shelf's books_path).
        waitUntil(() -> strip(main, 1).getAdapter() != null && strip(main, 2).getAdapter() != null);
        assertEquals(2, strip(main, 1).getAdapter().getItemCount());
        assertEquals(1, strip(main, 2).getAdapter().getItemCount());
        // Tapping the private shelf's only book opens its detail with that book stored in the app.
        Probe.item(strip(main, 2), 0).findViewById(R.id.image).performClick();
        Probe.started(BookDetailActivity.class);
        assertEquals("Pip the Paper Fox", app().getBook().getTitle());

        // The shelf's picture opens the shelf; the follower count opens the followers list.
        list.getChildAt(1).findViewById(R.id.imageLib).performClick();
        Probe.started(LibraryDetailActivity.class);
        assertEquals("Summer reading", app().getLibrary().getName());
        main.findViewById(R.id.layoutFollowers).performClick();
        Intent social = Probe.started(SocialActivity.class);
        // false selects the followers list; the default of true makes a missing extra fail the
        // check.
        assertFalse(social.getBooleanExtra("isFollowingFragment", true));
        // The user whose followers are listed travels as a sticky EventBus event, here the user
        // with id 1.
        assertEquals(1, EventBus.getDefault().getStickyEvent(User.class).getId());
    }

    @Test
    public void aNewUserHasNoShelvesAndMakesOne() {
        Probe.signInNew("shelves");
        MainActivity main = Probe.openLibrary();
        assertTrue(texts(main.findViewById(R.id.content_frame)).contains("No bookshelves"));

        Probe.withText(main.findViewById(R.id.content_frame), "New bookshelf").performClick();
        CustomDialog create = (CustomDialog) Probe.dialog();
        // A shelf needs a name.
        create.findViewById(R.id.btnOk).performClick();
        assertTrue(Probe.notes(main, R.string.error_lib_name));
        ((EditText) create.findViewById(R.id.libName)).setText("Night reads");
        create.findViewById(R.id.btnOk).performClick();

        // The new shelf appears with 0 titles once the server has answered.
        waitUntil(() -> texts(main.findViewById(R.id.content_frame)).contains("Night reads\n0 titles"));
        assertTrue(Probe.get("/user/" + app().getMyUser().getId() + "/profile.json").contains("\"name\":\"Night reads\""));
        // The new shelf is also the first folder of the user kept in memory.
        assertEquals("Night reads", app().getMyUser().getFolders().get(0).getName());
    }

    /** A rotation rebuilds the library screen through its no-argument constructor. */
    @Test
    public void theLibrarySurvivesARotation() {
        Probe.signInAna();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.layoutBiblio).performClick();
        // Waits for ProfileFragment, so the recreate rebuilds that fragment.
        waitUntil(() -> Screens.content(c.get()) instanceof ProfileFragment);
        c.recreate();
        assertNotNull(Screens.content(c.get()));
    }

    /** A shelf made after a private one starts with the lock open, and is stored public. */
    @Test
    public void aShelfIsPrivateOnlyWhenLocked() {
        Probe.signInNew("locks");
        MainActivity main = Probe.openLibrary();
        Probe.withText(main.findViewById(R.id.content_frame), "New bookshelf").performClick();
        CustomDialog create = (CustomDialog) Probe.dialog();
        ((EditText) create.findViewById(R.id.libName)).setText("Diary");
        // Sets the lock for this shelf before it is created.
        create.findViewById(R.id.layoutPrivate).performClick();
        create.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> texts(main.findViewById(R.id.content_frame)).contains("Diary"));

        // The next new shelf shows the lock open, and is made public.
        Probe.withText(main.findViewById(R.id.content_frame), "New bookshelf").performClick();
        CustomDialog next = (CustomDialog) Probe.dialog();
        ((EditText) next.findViewById(R.id.libName)).setText("Shared");
        next.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> texts(main.findViewById(R.id.content_frame)).contains("Shared"));
        String profile = Probe.get("/user/" + app().getMyUser().getId() + "/profile.json");
        // (?s) lets .* span lines, and [^}]* keeps the match inside one shelf's object, so each
        // private value belongs to the shelf named before it.
        assertTrue(profile, profile.matches("(?s).*\"name\":\"Diary\"[^}]*\"private\":\"true\".*"));
        assertTrue(profile, profile.matches("(?s).*\"name\":\"Shared\"[^}]*\"private\":\"false\".*"));
    }
}
