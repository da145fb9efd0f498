/*
 * Checks that the app's network-change receiver is registered only while a screen is started. It
 * also checks that BackgroundManager reports foreground and background once per real change, not
 * once per activity. networkReceivers counts registrations through the shadow application. Each
 * test drives WidgetConfigActivity lifecycles to move the app in and out of the foreground, then
 * compares receiver counts and the listener's recorded events.
 */
package com.fenteno.androidapp.manager;

import static com.fenteno.androidapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenteno.androidapp.broadcast.ChangeNetworkReceiver;
import com.fenteno.androidapp.widget.WidgetConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** BackgroundManager: the network listener lives only while the app is in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundManagerTest {

    /**
     * Counts only ChangeNetworkReceiver registrations whose filter includes CONNECTIVITY_ACTION,
     * so any other receivers the app registers leave the numbers unchanged.
     */
    private static long networkReceivers() {
        return Shadows.shadowOf(app()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof ChangeNetworkReceiver
                        && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
    }

    @Test
    public void theNetworkListenerIsRegisteredOnlyWhileAScreenIsShown() {
        // No screen has been set up yet in this test, so nothing may be listening.
        assertEquals(0, networkReceivers());
        ActivityController<WidgetConfigActivity> screen = Robolectric.buildActivity(WidgetConfigActivity.class).setup();
        assertEquals(1, networkReceivers());

        // A connected mobile network change is broadcast, and the main looper is idled so the
        // registered receiver handles it before the screen is stopped.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(change);
        ShadowLooper.idleMainLooper();

        // Pausing and stopping the only screen puts the app in the background, which must
        // unregister the receiver.
        screen.pause().stop();
        assertEquals(0, networkReceivers());
    }

    @Test
    public void overlappingScreensAndARotationStayInTheForeground() {
        List<String> events = new ArrayList<>();
        // Events are appended in order, so the list assertions check both how many transitions
        // happened and in what sequence.
        BackgroundManager.get().registerListener(new BackgroundManager.Listener() {
            @Override
            public void onBecameForeground(Activity activity) {
                events.add("foreground");
            }

            @Override
            public void onBecameBackground(Activity activity) {
                events.add("background");
            }
        });
        ActivityController<WidgetConfigActivity> first = Robolectric.buildActivity(WidgetConfigActivity.class).setup();
        ActivityController<WidgetConfigActivity> second = Robolectric.buildActivity(WidgetConfigActivity.class).setup();
        // The first screen is destroyed while the second is still started, and then the second is
        // rotated. Neither step may count as leaving the foreground, so there is still one
        // foreground event and one receiver.
        first.pause().stop().destroy();
        Configuration landscape = new Configuration(app().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        second.configurationChange(landscape);
        assertEquals(List.of("foreground"), events);
        assertEquals(1, networkReceivers());

        second.pause().stop();
        assertEquals(List.of("foreground", "background"), events);
        // Restarting after going to the background gives a second foreground event, but the
        // receiver count stays at 1, so registering again does not duplicate it.
        second.start();
        assertEquals(List.of("foreground", "background", "foreground"), events);
        assertEquals(1, networkReceivers());
    }
}
