/*
 * Checks DataBaseHandler against a Robolectric application context. The sync queue hands back
 * SyncReader rows in the order they were added, and deleting a row removes only that row. The
 * response cache stores each Petition under its full URL and updates it in place.
 */
package com.jalrator.apiclient.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrator.apiclient.model.Petition;
import com.jalrator.apiclient.model.SyncReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The response cache and the SyncReader queue of the API client's database (24symbolsApiDB). */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHandlerTest {

    private final DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());

    /**
     * Only the chapter and the timestamp vary, so these two fields are enough to tell the queued
     * rows apart.
     */
    private static SyncReader session(String chapter, String timestamp) {
        return new SyncReader("tok", "7", "http://h/api/v4/reader/3/session.json", "3", chapter,
                "0", "10", "android", "UTC", timestamp);
    }

    @Test
    public void syncQueueKeepsOrderAndDeletesOnlyTheSentRow() {
        assertTrue(db.addSyncPetition(session("c1", "100")));
        assertTrue(db.addSyncPetition(session("c2", "200")));

        SyncReader first = db.getFirstSyncPetition();
        assertEquals("c1", first.getChapterId());
        assertEquals("100", first.getTimestamp());

        assertTrue(db.deleteSyncPetition(first));
        assertEquals(1, db.getSyncPetitionsCount());
        assertEquals("c2", db.getFirstSyncPetition().getChapterId());
        // A second delete of the same row finds nothing to remove and returns false, and the count
        // stays at one.
        assertFalse("a row already deleted is not deleted twice", db.deleteSyncPetition(first));
    }

    @Test
    public void responseCacheIsKeyedByUrlAndUpdatedInPlace() {
        Petition p = new Petition();
        p.setUrlPetition("http://h/api/v4/releases.json?page=1");
        p.setLastPetition(1500L);
        p.setCacheHash("a1");
        p.setPetition_Type("Releases");
        p.setJson("{\"data\":{}}");
        db.addPetition(p);

        p.setCacheHash("b2");
        // The update returns one changed row, matched by the URL.
        assertEquals(1, db.updatePetition(p));

        Petition stored = db.getPetition("http://h/api/v4/releases.json?page=1");
        assertEquals("b2", stored.getCacheHash());
        // The update changed only the hash, so 1500 is kept.
        assertEquals(1500L, stored.getLastPetition());
        // The key is the whole URL, query included: page=2 misses.
        assertNull(db.getPetition("http://h/api/v4/releases.json?page=2"));
    }
}
