/*
 * Hands PushMessagingService a data message the way Firebase Messaging would, then follows the
 * posted notification into MainActivity and checks its dialog. receiveAndOpen first confirms that
 * the MESSAGING_EVENT action resolves to this service. It then delivers the message, checks the
 * notification's icon and channel, starts MainActivity from the notification's saved content
 * intent, matches the dialog text and presses OK. The test calls it twice: a link on the app's own
 * host with deep "true" leads to the detail screen of book 3, and an outside link with deep
 * "false" becomes a browser VIEW intent.
 */
package com.fenteno.androidapp.service;

import static com.fenteno.androidapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.BookDetailActivity;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.utils.Constants;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

/** A push message is notified; the notification opens the main screen with the message's dialog. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    /** Hands the service a message as the library does and follows the posted notification. */
    private static void receiveAndOpen(String link, String deep) {
        // The library starts the app's service for the MESSAGING_EVENT action.
        ResolveInfo service = app().getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName()), 0);
        // Resolution by action fails if the manifest does not route MESSAGING_EVENT to this
        // service.
        assertEquals(PushMessagingService.class.getName(), service.serviceInfo.name);
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData(AppApplication.PUSH_NOTIFICATION_ALERT, "New books this week")
                .addData(AppApplication.PUSH_NOTIFICATION_TITLE, "News")
                .addData(AppApplication.PUSH_NOTIFICATION_URI, link)
                .addData(AppApplication.PUSH_NOTIFICATION_DEEP, deep).build());
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        List<Notification> posted = Shadows.shadowOf(manager).getAllNotifications();
        // The shadow keeps every notification posted in the test, so the last one belongs to the
        // current message.
        Notification notification = posted.get(posted.size() - 1);
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // The notification's channel must exist, because Android 8 and later do not show
        // notifications on an unregistered channel.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The saved intent is the one the PendingIntent wraps; starting MainActivity with it
        // stands in for the user's tap.
        Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, open).setup();
        // Title and alert appear separated by a newline, and the actual text is the failure
        // message.
        assertTrue(Probe.dialogText(), Probe.dialogText().contains("News\nNew books this week"));
        // Pressing OK makes the dialog act on the message's link.
        Probe.dialog().findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void aMessageOpensTheMainScreenWhoseDialogFollowsTheLink() {
        Probe.signInAna();
        // no consent page (another test's subject) among the screens the dialog starts
        app().needsToCheckGDPRForSession = false;
        receiveAndOpen(Constants.getUrlHost() + "/b/3", "true");
        Probe.started(BookDetailActivity.class);
        // The book id comes from the /b/3 path of the link.
        assertEquals(3, app().getBook().getId());

        receiveAndOpen("https://www.example.com/page", "false");
        // The outside link leaves the app unchanged as a VIEW intent.
        Intent outside = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.com/page", outside.getDataString());
    }
}
