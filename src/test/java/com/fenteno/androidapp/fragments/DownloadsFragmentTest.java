package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.manager.DownloadsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The offline books screen: premium gate, the list from the stored files, and removing one. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsFragmentTest {

    @Test
    public void downloadedBooksAreListedOnlyForSubscribersAndCanBeRemoved() {
        Screens.signUpFresh();
        DownloadsManager.sharedInstance = null; // as a logout leaves it: the next user gets a new one
        MainActivity main = Screens.main();
        DownloadsManager dm = DownloadsManager.getSharedInstance(main);
        dm.checkDownloadEdition(main, 7, null); // a free book: anyone may download it
        waitUntil(() -> dm.isDownloadComplete(7) && dm.getBooksDownloading().isEmpty());

        // Gate: a user who could subscribe but hasn't gets an empty list.
        MainActivity unpaid = Screens.main(offline());
        View gated = Screens.content(unpaid).getView();
        com.fenteno.androidapp.AppTestSupport.settle();
        assertEquals(View.VISIBLE, gated.findViewById(R.id.empty).getVisibility());
        assertEquals(0, Screens.count(gated.findViewById(R.id.staggeredGridView)));

        Screens.subscribe(unpaid);
        MainActivity paid = Screens.main(offline());
        View v = Screens.content(paid).getView();
        RecyclerView rv = Screens.waitRows(v, 1);
        assertEquals(List.of("Pip the Paper Fox"), Screens.titles(rv));
        assertEquals("1", ((TextView) v.findViewById(R.id.number)).getText().toString());

        // Edit mode: a tap deletes the stored book.
        paid.findViewById(R.id.iconOption).performClick();
        Screens.row(rv, 0).findViewById(R.id.cover).performClick();
        waitUntil(() -> Screens.count(rv) == 0);
        assertFalse(dm.isDownloadComplete(7));
        assertEquals(View.VISIBLE, v.findViewById(R.id.empty).getVisibility());
        assertEquals(0, app().getFilesDir().list((d, name) -> name.startsWith("7_")).length);
    }

    private static Intent offline() {
        return new Intent(app(), MainActivity.class).putExtra(MainActivity.FRAGMENT_EXTRA, "DownloadsFragment");
    }
}
