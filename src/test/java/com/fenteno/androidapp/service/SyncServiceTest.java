/*
 * Checks the lifecycle around SyncService. Two events are queued while the relay refuses requests.
 * MainActivity's resume starts the service, which runs in the foreground, sends both rows in queue
 * order, empties the queue and stops itself. Pausing MainActivity then stops the service. The
 * relay is kept in a field so tearDown can stop it after the test.
 */
package com.fenteno.androidapp.service;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.manager.EventManager;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest.Relay;
import com.jalrator.apiclient.database.DataBaseHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.stream.Collectors;

/** Screens start SyncService on resume; it sends the queued requests in order and stops. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private Relay relay;

    @After
    public void tearDown() {
        relay.stop();
    }

    @Test
    public void aResumedScreenStartsTheServiceWhichDrainsTheQueueAndStops() {
        AppTestSupport.signIn("we-syncservice@example.org", "we-syncservice-1");
        waitUntil(() -> app().getMyUser() != null && app().getMyUser().getAuth_token() != null);
        relay = Relay.start();
        DataBaseHandler db = new DataBaseHandler(app());

        // two requests queued while the server can't be reached
        relay.down = true;
        EventManager events = new EventManager(app());
        events.sendOpenDetailEvent("4");
        // Each refused attempt is awaited before the next event, so the queue holds the view event
        // ahead of the read event.
        waitUntil(() -> relay.to("/event/").size() == 1);
        events.sendClickReadEvent("4");
        waitUntil(() -> relay.to("/event/").size() == 2);
        // both stay in the queue
        waitUntil(() -> db.getSyncPetitionsCount() == 2);
        relay.down = false;
        // Cleared so the paths checked later contain only what the service sends.
        relay.requests.clear();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records startService calls without running the service, so the intent is
        // found by its component.
        Intent start = Shadows.shadowOf(app()).getAllStartedServices().stream()
                .filter(i -> new Intent(app(), SyncService.class).getComponent().equals(i.getComponent())).findFirst().orElse(null);
        assertNotNull("MainActivity.onResume starts SyncService", start);

        // The service is run by hand with the recorded intent, with flags 0 and start id 1.
        SyncService service = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1).get();
        assertNotNull("started in the foreground", Shadows.shadowOf(service).getLastForegroundNotification());
        // The service stops itself once the queue is sent, and the queue count is read only after
        // that.
        waitUntil(() -> Shadows.shadowOf(service).isStoppedBySelf());
        assertEquals(0, db.getSyncPetitionsCount());
        // "/event/" matches both paths, and their order shows the view row went out before the
        // read row.
        assertEquals("/api/v4/event/view/4 /api/v4/event/read/4",
                relay.to("/event/").stream().map(r -> r.path()).collect(Collectors.joining(" ")));

        main.pause();
        // Pausing the screen stops the service it started on resume.
        assertEquals(SyncService.class.getName(), Shadows.shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
