/*
 * Checks MainActivity after a sign-in: the extra that picks the first content fragment, the side
 * drawer's entries and its user header, deep links from another app and from the widget, and the
 * back-key exit flow. Each test signs in through MainActivitySessionTest.signInAna and builds the
 * screen with that class's main helper. Its started and dialogWith helpers find the intents
 * launched and the dialogs shown. The drawer's slide is run by hand with animate, because the
 * drawer reports open or closed only after its frames have run.
 */
package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.activities.MainActivitySessionTest.dialogWith;
import static com.fenteno.androidapp.activities.MainActivitySessionTest.main;
import static com.fenteno.androidapp.activities.MainActivitySessionTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.fragments.DownloadsFragment;
import com.fenteno.androidapp.fragments.FreeBooksFragment;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Main screen and side menu, deep links, exit confirmation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the frames of the drawer's slide (each frame's draw pass computes the scroll). */
    private static void animate(MainActivity main) {
        // Sixty frames of 16 ms advance the main looper by 960 ms in all. computeScroll is called
        // after each frame so the drawer's position follows the clock.
        for (int frame = 0; frame < 60; frame++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.drawerLayout.computeScroll();
        }
    }

    private static Fragment content(MainActivity main) {
        // The fragment now in the content frame, which both a drawer entry and the FRAGMENT_EXTRA
        // intent extra replace.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theDownloadNotificationOpensTheOfflineScreen() {
        MainActivitySessionTest.signInAna();
        // The extra names the fragment class as a plain string, here DownloadsFragment.
        MainActivity main = main(new Intent(app(), MainActivity.class).putExtra(MainActivity.FRAGMENT_EXTRA, "DownloadsFragment"));
        assertTrue(content(main) instanceof DownloadsFragment);
    }

    /** The drawer's entries switch the content; a changed user shows in the drawer and is stored. */
    @Test
    public void theSideMenuSwitchesTheContentAndShowsTheUser() {
        MainActivitySessionTest.signInAna();
        MainActivity main = main(null);
        // The icon click only starts the slide; isDrawerOpen is read after animate has run its
        // frames.
        main.findViewById(R.id.icon).performClick();
        animate(main);
        assertTrue(main.drawerLayout.isDrawerOpen(Gravity.START));

        main.findViewById(R.id.freeBooks).performClick();
        animate(main);
        assertTrue(content(main) instanceof FreeBooksFragment);
        // Picking an entry must both swap the content and close the drawer again.
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));

        User user = app().getMyUser();
        user.setName("Anabel");
        // The changed user is passed in directly; the asserts check the menu fragment's name view
        // and also the user row DatabaseHandler reads back, so the call must store it as well as
        // show it.
        main.updateLateralUser(user);
        assertEquals("Anabel", ((TextView) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(R.id.name)).getText().toString());
        assertEquals("Anabel", new DatabaseHandler(app()).getUserDetails().getName());
    }

    @Test
    public void linksOpenTheirScreens() {
        MainActivitySessionTest.signInAna();
        String host = Constants.getUrlHost();
        // A link to the default host, opened from another app, resolves to the main screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_PRO + "/b/3-salt-and-stars")).addCategory(Intent.CATEGORY_BROWSABLE);
        // With MATCH_DEFAULT_ONLY the lookup goes through the manifest's intent filters, so a
        // browsable VIEW link on URL_PRO must resolve to MainActivity.
        String resolved = app().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        assertEquals(MainActivity.class.getName(), resolved);
        // setClassName makes the built activity receive the same link intent that was resolved
        // above.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link.setClassName(app(), resolved)).setup();
        MainActivity main = controller.get();

        // A book link opens the book page, which fetches the book.
        Intent book = started(main, BookDetailActivity.class);
        assertNotNull(book);
        // The held book's id 3 is the leading number of the link path /b/3-salt-and-stars.
        assertEquals(3, app().getBook().getId());
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, book).setup().get();
        // The detail screen fetches the book asynchronously, so the test waits until the title
        // appears on screen.
        AppTestSupport.waitUntil(() -> AppTestSupport.texts(detail.getWindow().getDecorView()).contains("Salt and Stars"));

        // The widget's book row reaches the running screen.
        controller.newIntent(new Intent(app(), MainActivity.class).putExtra(MainActivity.DEEP_LINKING, 5));
        // newIntent delivers the DEEP_LINKING extra to the screen already running, which must
        // start the detail screen for book 5.
        assertNotNull(started(main, BookDetailActivity.class));
        assertEquals(5, app().getBook().getId());

        // checkUri is called directly with paths on the host; each path must start its own screen,
        // and started skips any other intents queued before it.
        main.checkUri(Uri.parse(host + "/author/2"), false);
        assertNotNull(started(main, ContributorDetailActivity.class));
        main.checkUri(Uri.parse(host + "/publisher/1"), false);
        assertNotNull(started(main, PublisherDetailActivity.class));
        main.checkUri(Uri.parse(host + "/user/2"), false);
        assertNotNull(started(main, UserActivity.class));
        main.checkUri(Uri.parse(host + "/subscriptions"), false);
        // The subscriptions path opens WebViewActivity, with the full URL passed in its
        // DEEP_LINKING_WEB_VIEW extra.
        assertEquals(host + "/subscriptions", started(main, WebViewActivity.class).getStringExtra(WebViewActivity.DEEP_LINKING_WEB_VIEW));
        // A URL on another host is not handled inside the app: the next started intent is a plain
        // ACTION_VIEW carrying the same URL.
        main.checkUri(Uri.parse("https://www.example.com/page"), false);
        Intent outside = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.com/page", outside.getDataString());
    }

    /** Back closes an open drawer first; then it asks, and OK leaves and re-arms the GDPR check. */
    @Test
    public void backAsksBeforeLeaving() {
        MainActivitySessionTest.signInAna();
        MainActivity main = main(null);
        String ask = main.getString(R.string.info_exit_app);
        // The drawer is opened first so the first back press has a drawer to close.
        main.drawerLayout.openDrawer(Gravity.START);
        animate(main);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // This first back only closes the drawer, so no exit question may be showing yet.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        animate(main);
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));
        assertEquals(null, dialogWith(ask));

        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // The flag is cleared before OK so the assert after it shows that leaving sets it to true
        // again.
        app().needsToCheckGDPRForSession = false;
        dialogWith(ask).findViewById(R.id.btnOk).performClick();
        assertTrue(main.isFinishing());
        assertTrue(app().needsToCheckGDPRForSession);
    }
}
