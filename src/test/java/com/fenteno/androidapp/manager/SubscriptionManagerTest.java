/*
 * Covers SubscriptionManager's purchase path in three ways. Without the Play Store under
 * Robolectric, BillingManager's flow reports an error, and nothing is sent or granted. Calling
 * sendSubscriptionServer directly posts the purchase to /user/subscribe/android and stores the
 * returned premium user both in memory and in the app's database. A session row queued while the
 * relay refused requests goes out alongside the purchase, which still succeeds. Listener callbacks
 * update AtomicInteger counters, the tests wait on those counters, and leaveUnpaid resets the paid
 * state after each test.
 */
package com.fenteno.androidapp.manager;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.Paid;
import com.fenteno.androidapp.Wire;
import com.fenteno.androidapp.activities.PremiumActivity;
import com.fenteno.androidapp.billing.BillingManager;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest.Relay;
import com.jalrator.apiclient.database.DataBaseHandler;
import com.jalrator.apiclient.model.SyncReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** Buying the premium subscription. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    /**
     * Runs after every test, so a later test does not start with the premium state that an earlier
     * purchase granted.
     */
    @After
    public void leaveUnpaid() {
        Paid.cancel();
    }

    /** A purchase listener that counts its successes. */
    private static SubscriptionManager.SubscriptionListener counting(AtomicInteger subscribed) {
        // Only successes are counted; errors are ignored, and the tests wait on this counter.
        return new SubscriptionManager.SubscriptionListener() {
            @Override
            public void onSubscriptionSuccess() {
                subscribed.incrementAndGet();
            }

            @Override
            public void onSubscriptionError() {
            }
        };
    }

    @Test
    public void withoutThePlayStoreTheBillingFlowEndsInErrorAndNothingIsGranted() {
        AppTestSupport.signInAna();
        Paid.cancel();
        Wire wire = Wire.attach();
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();

        AtomicInteger errors = new AtomicInteger(), successes = new AtomicInteger();
        // BillingManager is also called directly with its own listener, so both layers are
        // observed: the billing layer must report exactly one error, and neither layer may report
        // a success.
        new BillingManager(app(), activity).buyPremium(new BillingManager.BillingListener() {
            @Override
            public void onBillingSubscriptionSuccess(String purchaseData, String dataSignature, String userId) {
                successes.incrementAndGet();
            }

            @Override
            public void onBillingSubscriptionError() {
                errors.incrementAndGet();
            }
        });
        AtomicInteger subscribed = new AtomicInteger();
        new SubscriptionManager(app(), activity).buy(counting(subscribed));
        // Waits for the billing error alone, since the counting listener ignores errors.
        waitUntil(() -> errors.get() == 1);
        // Lets any remaining work finish, so the zero counts below are not read too early.
        AppTestSupport.settle();

        assertEquals(0, successes.get());
        assertEquals(0, subscribed.get());
        // A failed billing flow must not reach the subscribe endpoint.
        assertTrue(wire.calls("/user/subscribe").isEmpty());
        assertFalse(app().getMyUser().isUserPremium());
    }

    @Test
    public void theServerPathSendsThePurchaseAndSavesTheReturnedUser() {
        AppTestSupport.signInAna();
        Wire wire = Wire.attach();
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        String purchase = Paid.purchaseJson();

        AtomicInteger subscribed = new AtomicInteger();
        SubscriptionManager sm = new SubscriptionManager(app(), activity);
        // buy is what registers the counting listener, and it runs before the server step reports
        // its result to that listener.
        sm.buy(counting(subscribed));
        sm.sendSubscriptionServer(purchase, "c2lnbmF0dXJl", Paid.PRODUCT);
        waitUntil(() -> subscribed.get() == 1);

        Wire.Call call = wire.calls("/user/subscribe/android").get(0);
        assertEquals(purchase, call.p("purchase"));
        assertEquals(Paid.PRODUCT, call.p("product"));
        // "1" is Ana's user id, the same id the sign-in test in ApiClient24SymbolsTest reads back.
        assertEquals("1", call.p("user_id"));
        assertTrue(app().getMyUser().isUserPremium());
        // The app's DatabaseHandler, not the client's DataBaseHandler, reads the stored user,
        // which shows the returned user was saved and not only kept in memory.
        assertTrue(new DatabaseHandler(app()).getUserDetails().isUserPremium());
    }

    /** A reading session queued while the backend was down goes out with the purchase, which still succeeds. */
    @Test
    public void aQueuedSessionSentWithThePurchaseDoesNotStopIt() {
        AppTestSupport.signIn("we-queued-purchase@example.org", "we-queued-purchase-1");
        waitUntil(() -> app().getMyUser() != null && app().getMyUser().getAuth_token() != null);
        Relay relay = Relay.start();
        // While down is set, the relay answers 503 to every request.
        relay.down = true;
        String uid = String.valueOf(app().getMyUser().getId());
        new ApiClient24Symbols(app()).sendSyncReaderPetition(new SyncReader(app().getMyUser().getAuth_token(), uid,
                Constants.getBaseUrl() + "/reader/1/session.json", "1", "101", "0.1", "0.2", "android", "0",
                String.valueOf(System.currentTimeMillis())), "Session", null);
        // The refused first attempt is recorded, and the row then stays queued.
        waitUntil(() -> relay.to("/session.json").size() == 1);
        DataBaseHandler db = new DataBaseHandler(app());
        waitUntil(() -> db.getSyncPetitionsCount() == 1);
        // The relay is back up before the purchase, so the backlog can be delivered.
        relay.down = false;

        AtomicInteger subscribed = new AtomicInteger();
        SubscriptionManager sm = new SubscriptionManager(app(), Robolectric.buildActivity(PremiumActivity.class).setup().get());
        sm.buy(counting(subscribed));
        sm.sendSubscriptionServer(Paid.purchaseJson(), "c2ln", Paid.PRODUCT);
        waitUntil(() -> subscribed.get() == 1);
        // The queued session, sent with the purchase, leaves the queue once the server has taken it.
        waitUntil(() -> relay.to("/session.json").size() == 2 && db.getSyncPetitionsCount() == 0);
        relay.stop();
        AppTestSupport.server();

        assertTrue(app().getMyUser().isUserPremium());
    }
}
