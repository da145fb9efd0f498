/*
 * Drives cancelling a subscription from the Settings screen, end to end under Robolectric. The
 * test signs in, subscribes through a PremiumActivity, and opens MainActivity straight on
 * ConfigurationFragment through FRAGMENT_EXTRA. It then taps unsubscribe and confirms the dialog.
 * Finally it checks the request sent to /cancel.json, the user kept in memory and the user stored
 * in the database. The @After hook cancels again so no later test starts subscribed.
 */
package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.Paid;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.Wire;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.activities.PremiumActivity;
import com.fenteno.androidapp.database.DatabaseHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Cancelling the subscription from Settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationFragmentCancelTest {

    /**
     * Runs even when the test fails part-way, so the state set by Paid.subscribe does not carry
     * over into another test.
     */
    @After
    public void leaveUnpaid() {
        Paid.cancel();
    }

    @Test
    public void aSubscriberCancelsAndTheStoredUserIsUnpaidAgain() {
        AppTestSupport.signInAna();
        // Attached before any request is made, so the later cancel call can be read back through
        // wire.calls.
        Wire wire = Wire.attach();
        Paid.subscribe(Robolectric.buildActivity(PremiumActivity.class).setup().get());
        Intent open = new Intent(app(), MainActivity.class).putExtra(MainActivity.FRAGMENT_EXTRA, "ConfigurationFragment");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        View button = main.findViewById(R.id.unsubscribeButton);
        // Waits for the button to be shown before tapping it, since the screen fills in after it
        // opens.
        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnOk).performClick();
        // Both the cancel request and the cleared premium flag are awaited together; waiting for
        // only one could check the other before it changes.
        waitUntil(() -> !wire.calls("/cancel.json").isEmpty() && !app().getMyUser().isUserPremium());
        waitUntil(() -> button.getVisibility() == View.GONE);

        // Keeps the segment between subscription/ and /cancel.json, so a path ending in
        // /subscription/sub42/cancel.json gives sub42.
        String subscriptionId = wire.calls("/cancel.json").get(0).path.replaceAll(".*/subscription/([^/]+)/cancel.json", "$1");
        assertTrue(subscriptionId.startsWith("sub"));
        assertEquals(app().getMyUser().getAuth_token(), wire.calls("/cancel.json").get(0).p("auth_token"));
        assertFalse(new DatabaseHandler(app()).getUserDetails().isUserPremium());
    }
}
