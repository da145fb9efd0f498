/*
 * Drives GoToReaderManager from a bare FragmentActivity host and checks three outcomes. A free
 * book first sends the queued sync rows, then asks /can_read, sends a read event and starts
 * ReaderPagerActivity. A premium book for an unpaid user shows the server's wall, whose button
 * opens the subscriptions page and whose cancellation finishes the host. An adult book for the
 * second account shows an error dialog, and no screen starts. Wire records the app's calls, and
 * Reading supplies the book ids, builds the books and finds the shown dialog.
 */
package com.fenteno.androidapp.manager;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.Paid;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.Reading;
import com.fenteno.androidapp.Wire;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.database.DataBaseHandler;
import com.jalrator.apiclient.model.SyncReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

/** Opening a book and the reading-rights check with its premium wall. */
@RunWith(RobolectricTestRunner.class)
public class GoToReaderManagerTest {

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each call moves to
     * the next one and returns null once none are left.
     */
    private static Intent nextStarted(FragmentActivity a) {
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    /** A host screen, with the screens sign-in started already taken off the list. */
    private static FragmentActivity host() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The loop body is empty on purpose: the condition itself removes one intent per pass and
        // stops at null.
        while (nextStarted(host) != null) {
            // drained
        }
        return host;
    }

    @Test
    public void openingAFreeBookSendsThePendingQueueInOrderThenChecksRightsAndOpensTheReader() {
        AppTestSupport.signInAna();
        Wire wire = Wire.attach();
        String token = app().getMyUser().getAuth_token();
        DataBaseHandler db = new DataBaseHandler(app());
        // The three rows are added as session, highlight, bookmark, and their last arguments
        // (1000, 1500, 2000) rise in the same order. The expected order of calls below therefore
        // does not tell those two orderings apart.
        SyncReader session = new SyncReader(token, "1", Constants.getBaseUrl() + "/reader/1/session.json", "1", "102", "0.25", "0.3",
                "android", "0", "1000");
        session.setType("Session");
        SyncReader bookmark = new SyncReader(token, "1", Constants.getBaseUrl() + "/bookmark/1/create.json", "1", "103", "0.5", "0.6",
                "android", "0", "2000");
        bookmark.setType("Bookmark");
        // A highlight queued offline in a book that is not downloaded: there is no downloaded edition.
        SyncReader highlight = new SyncReader(token, "1", Constants.getBaseUrl() + "/highlight/1/create.json", "1", "102", "0.45",
                "a name", "tmp1500", "/p[2]:0,/p[2]:6", "", "android", "1500");
        highlight.setType("Highlight");
        // Rows go into the persistent queue directly instead of through the client, so the manager
        // finds a backlog waiting when it opens the book.
        db.addSyncPetition(session);
        db.addSyncPetition(highlight);
        db.addSyncPetition(bookmark);

        FragmentActivity host = host();
        new GoToReaderManager(host, Reading.book(Reading.FREE)).initReaderIfPossible();
        // The read event is the last call expected, so once it is recorded the whole sequence has
        // been made.
        waitUntil(() -> !wire.calls("/event/read/1").isEmpty());

        Intent reader = nextStarted(host);
        assertEquals(ReaderPagerActivity.class.getName(), reader.getComponent().getClassName());
        // The default of true makes the check fail if the extra is missing, so the reader must
        // receive DOWNLOADED as explicitly false.
        assertFalse(reader.getBooleanExtra("DOWNLOADED", true));
        assertEquals(Reading.FREE, app().getBook().getId());
        // The sublist runs from the first session call to the end. Earlier calls, such as sign-in,
        // are ignored, and any call after /event/read/1 would make the lists differ.
        assertEquals(Arrays.asList("/reader/1/session.json", "/highlight/1/create.json", "/bookmark/1/create.json", "/can_read/1.json", "/event/read/1"),
                wire.paths("/").subList(wire.paths("/").indexOf("/reader/1/session.json"), wire.paths("/").size()));
        // The bookmark row's own chapter, 103, must arrive as chapter_id, showing that each row
        // keeps its own fields when the backlog is sent.
        assertEquals("103", wire.calls("/bookmark/1/create").get(0).p("chapter_id"));
        waitUntil(() -> db.getSyncPetitionsCount() == 0);
    }

    @Test
    public void aPremiumBookShowsTheServersPremiumWallAndItsButtonOpensTheSubscriptionPage() {
        AppTestSupport.signInAna();
        // Paid.cancel leaves the signed-in user unpaid, so the rights check for the premium book
        // fails.
        Paid.cancel();
        Wire wire = Wire.attach();
        FragmentActivity host = host();

        new GoToReaderManager(host, Reading.book(Reading.PREMIUM)).initReaderIfPossible();
        Dialog wall = Reading.dialog();

        assertEquals("Premium", Reading.title(wall));
        assertTrue(AppTestSupport.texts(wall.getWindow().getDecorView()).contains("Subscribe to read it in full."));
        // No read event is sent while the wall is shown.
        assertTrue(wire.calls("/event/read").isEmpty());
        wall.findViewById(R.id.btnOk).performClick();
        Intent browser = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The button leaves the app with a VIEW intent for the host's subscriptions page.
        assertEquals(Constants.getUrlHost() + "/subscriptions", browser.getDataString());

        // Backing out of the wall while not downloading leaves the screen that asked to read.
        new GoToReaderManager(host, Reading.book(Reading.PREMIUM)).initReaderIfPossible();
        // The count of two covers both openings, so the second wall comes from the server's answer
        // to the second check and is present before it is cancelled.
        waitUntil(() -> wire.calls("/can_read/2").size() == 2);
        Reading.dialog().cancel();
        // Finishing follows the cancellation asynchronously, hence the wait.
        waitUntil(host::isFinishing);
        // Cancelling starts no screen; the host only finishes.
        assertNull(nextStarted(host));
    }

    @Test
    public void aMinorOpeningAnAdultBookGetsTheServersErrorDialogAndNoReader() {
        AppTestSupport.signIn("ben@example.org", "ben-secret2");
        waitUntil(() -> app().getMyUser() != null && app().getMyUser().getAuth_token() != null);
        Wire wire = Wire.attach();
        FragmentActivity host = host();

        new GoToReaderManager(host, Reading.book(Reading.ADULT)).initReaderIfPossible();
        Dialog error = Reading.dialog();

        assertEquals("Adult content", Reading.title(error));
        assertTrue(AppTestSupport.texts(error.getWindow().getDecorView()).contains("This book is for adult readers only."));
        assertNull(nextStarted(host));
        // Unlike the premium wall, this dialog leaves the host open.
        assertFalse(host.isFinishing());
        assertTrue(wire.calls("/event/read").isEmpty());
    }
}
