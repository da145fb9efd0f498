/*
 * Checks the favourites screen opened from the side menu's like entry. A fresh user first sees the
 * empty view with the content hidden. Two books are then liked through direct requests, the user
 * signs in again and a new MainActivity is opened. The list must show both titles and a count of
 * 2. A second test recreates the activity while this screen is shown and checks that some content
 * fragment is still present.
 */
package com.fenteno.androidapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The user's liked books. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    @Test
    public void likesListTheLikedBooksOrShowEmpty() {
        String email = Screens.signUpFresh();
        MainActivity main = Screens.main();
        Screens.menu(main, R.id.layoutLike).performClick();
        View empty = Screens.content(main).getView();
        // The empty view shows only after the likes request comes back, hence the wait.
        AppTestSupport.waitUntil(() -> empty.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.layoutContent).getVisibility());

        // The likes are made through the requests rather than the UI, then a fresh sign-in and
        // activity pick them up.
        Screens.appRequest("/edition/7/favorite/create.json", new java.util.HashMap<>());
        Screens.appRequest("/edition/3/favorite/create.json", new java.util.HashMap<>());
        Screens.signInAs(email);
        main = Screens.main();
        Screens.menu(main, R.id.layoutLike).performClick();
        View v = Screens.content(main).getView();
        assertEquals(List.of("Pip the Paper Fox", "Salt and Stars"), Screens.titles(Screens.waitRows(v, 2)));
        assertEquals("2", ((TextView) v.findViewById(R.id.number)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.layoutContent).getVisibility());
    }

    /** A rotation rebuilds the likes screen without its user: it loads nothing instead of crashing. */
    @Test
    public void likesSurviveARotation() {
        Screens.signUpFresh();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.menu(c.get(), R.id.layoutLike).performClick();
        // Waits for the fragment swap before recreating, so the rebuild really concerns a
        // FavoritesFragment.
        AppTestSupport.waitUntil(() -> Screens.content(c.get()) instanceof FavoritesFragment);
        c.recreate();
        AppTestSupport.settle();
        assertNotNull(Screens.content(c.get()));
    }
}
