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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** J52: buying the premium subscription. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    @After
    public void leaveUnpaid() {
        Paid.cancel();
    }

    @Test
    public void withoutThePlayStoreTheBillingFlowEndsInErrorAndNothingIsGranted() {
        AppTestSupport.signInAna();
        Paid.cancel();
        Wire wire = Wire.attach();
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();

        AtomicInteger errors = new AtomicInteger(), successes = new AtomicInteger();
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
        new SubscriptionManager(app(), activity).buy(new SubscriptionManager.SubscriptionListener() {
            @Override
            public void onSubscriptionSuccess() {
                subscribed.incrementAndGet();
            }

            @Override
            public void onSubscriptionError() {
            }
        });
        waitUntil(() -> errors.get() == 1);
        AppTestSupport.settle();

        assertEquals(0, successes.get());
        assertEquals(0, subscribed.get());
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
        sm.buy(new SubscriptionManager.SubscriptionListener() {
            @Override
            public void onSubscriptionSuccess() {
                subscribed.incrementAndGet();
            }

            @Override
            public void onSubscriptionError() {
            }
        });
        sm.sendSubscriptionServer(purchase, "c2lnbmF0dXJl", Paid.PRODUCT);
        waitUntil(() -> subscribed.get() == 1);

        Wire.Call call = wire.calls("/user/subscribe/android").get(0);
        assertEquals(purchase, call.p("purchase"));
        assertEquals(Paid.PRODUCT, call.p("product"));
        assertEquals("1", call.p("user_id"));
        assertTrue(app().getMyUser().isUserPremium());
        assertTrue(new DatabaseHandler(app()).getUserDetails().isUserPremium());
    }
}
