/*
 * Exercises the home-screen widget under Robolectric. The Host shadow passes provider-wide
 * updateAppWidget calls to each of that provider's widgets and records
 * notifyAppWidgetViewDataChanged ids, so a refresh can be awaited. rows() builds
 * StackWidgetService and its factory the way the stack view would. The tests check four things:
 * the factory lists nothing and requests nothing when no user is signed in; a signed-in factory
 * fetches page 1 of releases.json with the token; the sync button triggers a fetch and a
 * data-changed notice; and WidgetConfigActivity asks to sign in first, then returns RESULT_OK on
 * choosing free books and switches the static IS_RELEASES flag so free.json is fetched.
 */
package com.fenteno.androidapp.widget;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest.Relay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The home-screen widget: stack of releases, refresh button, configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {

    /** The home screen's part Robolectric leaves out: provider updates reach its widgets; data-changed notices are noted. */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        /**
         * Static because the test class reads it without a handle on the shadow instance;
         * CopyOnWriteArrayList allows adds from other threads while waitUntil reads. It is cleared
         * only where a test clears it.
         */
        static final List<Integer> notified = new CopyOnWriteArrayList<>();

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Passes the provider-keyed update to the id-based overload for each id of that
            // provider, so the widgets' views actually change.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            for (int id : ids) {
                notified.add(id);
            }
        }
    }

    private Relay relay;

    @Before
    public void setUp() {
        relay = Relay.start();
    }

    @After
    public void tearDown() {
        // IS_RELEASES is static, so it is reset here; otherwise the free-books choice would carry
        // into later tests.
        StackRemoteViewsFactory.IS_RELEASES = true;
        relay.stop();
    }

    private void signIn() {
        AppTestSupport.signInAna();
        // Set after signInAna, so whatever host sign-in used, widget requests go through this
        // relay.
        Constants.setUrlHost(relay.url());
    }

    /** The rows the stack view of the widget would show, from the service the provider names. */
    private static RemoteViewsService.RemoteViewsFactory rows(int widgetId) {
        Intent adapter = new Intent(app(), StackWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The factory gets the same intent, so it sees the widget id extra.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(StackWidgetService.class, adapter).create().get()
                .onGetViewFactory(adapter);
        // onCreate is called by hand, as the widget host would call it before asking for rows.
        rows.onCreate();
        return rows;
    }

    @Test
    public void theStackShowsTheLatestReleasesOnlyForAStoredUser() {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_stackview);

        RemoteViewsService.RemoteViewsFactory signedOut = rows(id);
        // Lets any loading finish, so a count of zero means nothing was loaded and not just
        // nothing yet.
        AppTestSupport.settle();
        assertEquals(0, signedOut.getCount());
        assertTrue(relay.requests.isEmpty());

        signIn();
        RemoteViewsService.RemoteViewsFactory rows = rows(id);
        // Rows load asynchronously, so the test waits for at least one.
        waitUntil(() -> rows.getCount() > 0);
        ApiClient24SymbolsTest.Relay.Req request = relay.to("/releases").get(0);
        assertEquals("/api/v4/releases.json", request.path());
        assertEquals("1", request.params().get("page"));
        assertEquals(app().getMyUser().getAuth_token(), request.params().get("auth_token"));
        // The RemoteViews are applied to a real parent so the row's title text can be read.
        View row = rows.getViewAt(0).apply(app(), new FrameLayout(app()));
        assertEquals("The Glass Orchard", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theRefreshButtonReloadsTheReleasesAndTheStacks() {
        signIn();
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app()));
        // The widget is created after sign-in, so the refresh runs for a stored user.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_stackview);
        // Cleared so only a notice from this click counts.
        Host.notified.clear();

        // getViewFor gives the widget's inflated view, and clicking the button fires its pending
        // intent.
        widgets.getViewFor(id).findViewById(R.id.sync_button).performClick();
        waitUntil(() -> Host.notified.contains(id));
        ApiClient24SymbolsTest.Relay.Req request = relay.to("/releases").get(0);
        assertEquals("/api/v4/releases.json", request.path());
        assertEquals(app().getMyUser().getAuth_token(), request.params().get("auth_token"));
    }

    @Test
    public void theConfigurationAsksToSignInThenChoosesFreeBooks() throws Exception {
        // The id passed in must come back in the result intent.
        Intent configure = new Intent(app(), WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        ActivityController<WidgetConfigActivity> controller = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup();
        WidgetConfigActivity config = controller.get();
        assertEquals(View.VISIBLE, config.findViewById(R.id.layoutLogin).getVisibility());
        // A signed-out user sees the login block and not the choices.
        assertEquals(View.GONE, config.findViewById(R.id.layoutButtons).getVisibility());
        config.findViewById(R.id.sign).performClick();
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(config).getNextStartedActivity().getComponent().getClassName());

        // Pause, sign in, then resume, so the screen shows the choices on its return.
        controller.pause();
        signIn();
        controller.resume();
        assertEquals(View.VISIBLE, config.findViewById(R.id.layoutButtons).getVisibility());
        config.findViewById(R.id.widgetFree).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(config).getResultCode());
        // The result carries the widget id it was configured for.
        assertEquals(42, Shadows.shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());

        // every widget now lists the free books
        relay.requests.clear();
        RemoteViewsService.RemoteViewsFactory rows = rows(42);
        waitUntil(() -> rows.getCount() > 0);
        assertEquals("/api/v4/releases/free.json", relay.to("/releases").get(0).path());
        // Choosing free books turns the static flag off, which points the factory at free.json.
        assertFalse(StackRemoteViewsFactory.IS_RELEASES);
    }
}
