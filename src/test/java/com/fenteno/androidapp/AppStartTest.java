/*
 * Two Robolectric tests start MainActivity and check where it leads. With no session it finishes
 * at once, and the activity it asked for, built next, must be SplashActivity showing the sign-in
 * choices. After Ana signs in it stays and shows four carousels with the menu and featured
 * fragments. Both tests pass through show, which runs the main looper in steps, gathers the
 * window's visible texts, prints them, renders the decor view to a PNG under target/ and rejects a
 * nearly blank picture. The texts it returns are what the assertions search, and they are also the
 * failure message.
 */
package com.fenteno.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.activities.MainActivitySessionTest;
import com.fenteno.androidapp.activities.SplashActivity;
import com.fenteno.androidapp.fragments.FeaturedFragment;
import com.fenteno.androidapp.fragments.NewSymbolsMenuFragment;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The start (README): the backend, then the launcher (MainActivity) followed to the screen it routes
 * to; that screen's texts are printed and a PNG of it is written to target/. Also the main screen's test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void loggedOutTheLauncherShowsTheLoginChooser() throws Exception {
        // The backend must be up and the host set before MainActivity is built, so any request
        // made during its setup goes to it.
        AppTestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Activity splash = AppTestSupport.startNext(main);
        assertEquals(SplashActivity.class, splash.getClass());
        // show is called only once the splash's root view is visible; waitUntil fails after 15
        // seconds otherwise.
        AppTestSupport.waitUntil(() -> splash.findViewById(R.id.parent).getVisibility() == View.VISIBLE);

        String texts = show(splash, "Login chooser", "target/screen.png");
        assertTrue(texts, texts.contains("By continuing you accept the terms of use.")
                && texts.contains("Sign in") && texts.contains("Continue with Facebook"));
    }

    /** A tall screen, so that every carousel of the home is laid out. */
    @Test
    @Config(qualifiers = "w360dp-h1500dp")
    public void signedInTheLauncherShowsTheHome() throws Exception {
        // A real sign-in leaves a session in the app, so the MainActivity built next does not
        // finish.
        MainActivitySessionTest.signInAna();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        RecyclerView carousels = main.findViewById(R.id.staggeredGridView);
        // Four adapter items match the four carousel titles checked below; settle then gives
        // background work another half second.
        AppTestSupport.waitUntil(() -> carousels.getAdapter() != null && carousels.getAdapter().getItemCount() == 4);
        AppTestSupport.settle();

        String texts = show(main, "Home", "target/screen-home.png");
        // The carousels' titles, in Ana's book language (Spanish unless a test changed it).
        String[][] titles = {{"Novedades", "New releases"}, {"Gratis", "Free to read"},
                {"Recomendados", "Staff picks"}, {"Los más queridos", "Most liked"}};
        for (String[] title : titles) {
            assertTrue(texts, texts.contains(title[0]) || texts.contains(title[1]));
        }
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof NewSymbolsMenuFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FeaturedFragment);
    }

    private static String show(Activity activity, String heading, String png) throws Exception {
        // Picasso hands its images to the screen in batches a short delay apart: let time pass.
        for (int i = 0; i < 8; i++) {
            AppTestSupport.settle();
            // Eight rounds give at least 4 s of wall time for background work (8 × 500 ms) and 2 s
            // of looper time (8 × 250 ms).
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        View decor = activity.getWindow().getDecorView();
        String texts = AppTestSupport.texts(decor);
        System.out.println("==== " + heading + " (" + activity.getClass().getSimpleName() + ") ====");
        System.out.print(texts);
        System.out.println("====");
        // The bitmap takes the decor's laid-out size; createBitmap rejects a zero width or height,
        // so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(png);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        assertTrue(out.length() > 0);
        // Not blank: more than a handful of colours.
        Set<Integer> colours = new HashSet<>();
        // Every fourth pixel in each direction is sampled: a 360 × 1500 bitmap gives 90 × 375 =
        // 33,750 reads.
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        assertTrue("blank screen", colours.size() > 8);
        return texts;
    }
}
