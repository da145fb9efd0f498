/*
 * Turns a push message into a notification. A message is handled only when its data has an alert
 * text. The title, URI and deep flag are copied into a MainActivity intent and wrapped in a
 * PendingIntent. A low-importance channel is created on Android 8+, and the notification is posted
 * under one fixed id.
 */
package com.fenteno.androidapp.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages. A message whose data carries a text (PUSH_NOTIFICATION_ALERT) is shown as
 * a notification; it opens MainActivity with the message's PUSH_NOTIFICATION_* values as extras,
 * and MainActivity shows them in the push dialog. A newer message replaces the shown one.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "push_channel_id";
    /**
     * A fixed id makes each notify replace the notification already shown.
     */
    private static final int NOTIFICATION_ID = 4343;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String text = data.get(AppApplication.PUSH_NOTIFICATION_ALERT);
        // Messages without an alert text, such as one that carries only a title, post nothing.
        if (text == null) {
            return;
        }
        // A missing title or URI becomes a null extra. The deep flag is true only for the text
        // "true" in any case, so "TRUE" gives true and "1" or a missing value gives false.
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra(AppApplication.PUSH_NOTIFICATION_ALERT, text)
                .putExtra(AppApplication.PUSH_NOTIFICATION_TITLE, data.get(AppApplication.PUSH_NOTIFICATION_TITLE))
                .putExtra(AppApplication.PUSH_NOTIFICATION_URI, data.get(AppApplication.PUSH_NOTIFICATION_URI))
                .putExtra(AppApplication.PUSH_NOTIFICATION_DEEP, Boolean.parseBoolean(data.get(AppApplication.PUSH_NOTIFICATION_DEEP)));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // change its importance, so it is created on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(data.get(AppApplication.PUSH_NOTIFICATION_TITLE))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
