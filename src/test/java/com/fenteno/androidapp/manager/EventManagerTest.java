/*
 * Checks that EventManager's usage events reach the server through the sync queue, as seen by the
 * recording relay. The test signs in first. It then starts the relay, which points the app at
 * itself, so every event sent afterwards passes through it. Each event is awaited at its path
 * before the next is fired. The test then waits for the queue to empty and reads back the recorded
 * method and parameters.
 */
package com.fenteno.androidapp.manager;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import com.fenteno.androidapp.AppTestSupport;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest.Relay;
import com.jalrator.apiclient.database.DataBaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Usage events go out as queued Event requests and leave the queue once the server has them. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    @Test
    public void eventsAreSentThroughTheSyncQueue() {
        AppTestSupport.signIn("we-events@example.org", "we-events-1");
        // Waits for a user with a token, because the user id and the token are compared with the
        // parameters of the view event.
        waitUntil(() -> app().getMyUser() != null && app().getMyUser().getAuth_token() != null);
        Relay relay = Relay.start();
        String uid = String.valueOf(app().getMyUser().getId());
        EventManager events = new EventManager(app());

        events.sendOpenDetailEvent("3");
        // Relay.to matches a substring of the path, so "/event/view/3" finds the request even
        // though the recorded path carries the API prefix.
        waitUntil(() -> relay.to("/event/view/3").size() == 1);
        events.sendFollowEvent("3", "302", "0.5");
        waitUntil(() -> relay.to("/event/link/3").size() == 1);
        events.sendFormEvent("7", "submit");
        waitUntil(() -> relay.to("/reader/form/event/7").size() == 1);
        DataBaseHandler db = new DataBaseHandler(app());
        // A count of zero shows that every row has left the queue, not just that its request was
        // made.
        waitUntil(() -> db.getSyncPetitionsCount() == 0);

        ApiClient24SymbolsTest.Relay.Req view = relay.to("/event/view/3").get(0);
        assertEquals("POST", view.method());
        assertEquals(app().getMyUser().getAuth_token(), view.params().get("auth_token"));
        assertEquals(uid, view.params().get("user_id"));
        long seconds = Long.parseLong(view.params().get("timestamp"));
        // The timestamp is in whole seconds and must be within 60 of the current time. For
        // example, a current time of 1700000000.5 s accepts values from 1699999941 to 1700000060.
        assertEquals(System.currentTimeMillis() / 1000.0, seconds, 60);
        assertEquals("302", relay.to("/event/link/3").get(0).params().get("chapterId"));
        assertEquals("0.5", relay.to("/event/link/3").get(0).params().get("percent"));
        assertEquals("submit", relay.to("/reader/form/event/7").get(0).params().get("event_type"));
        relay.stop();
    }
}
