package com.fenteno.androidapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.SyncReader;
import com.fenteno.androidapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the pending reader sync requests (sessions, bookmarks, highlights, subscriptions, events)
 * stored in the API database. Activities start it in onResume and stop it in onPause, so it only
 * runs while a screen is in front. On Android 8+ it is started as a foreground service and shows
 * a silent, low-priority notification while it works. Requests are sent one at a time; a request
 * leaves the queue only when the server answers 200, so the first failure ends the round and the
 * rest waits for the next start.
 */
public class SyncService extends Service {

    private static final String TAG = "SyncService";
    private static final String CHANNEL_ID = "sync_channel_id";
    private static final int NOTIFICATION_ID = 4242;

    private ApiClient24Symbols api;
    /**
     * True while a round is running; a start during a round does not begin another one.
     */
    private boolean isSyncing;
    private boolean isStopped;
    private int lastStartId;

    public static void stopService(Context context) {
        context.stopService(new Intent(context, SyncService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        api = new ApiClient24Symbols(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call must be answered with startForeground, so this runs
        // on each start, before anything else.
        startForeground(NOTIFICATION_ID, createNotification());

        lastStartId = startId;
        if (!isSyncing) {
            isSyncing = true;
            loadPendingPetitions();
        }
        // Not restarted by the system: the next onResume starts it again.
        return START_NOT_STICKY;
    }

    private Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .build();
    }

    private void loadPendingPetitions() {
        api.getAllSyncReaderPetitionfromDB(SyncReader.ALL, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onFinish(Object data) {
                List<SyncReader> pending = new ArrayList<>();
                if (data instanceof List) {
                    pending.addAll((List<SyncReader>) data);
                }
                Log.d(TAG, "Pending sync petitions: " + pending.size());
                sendNext(pending);
            }
        });
    }

    /**
     * Removes the head and sends it; the answer decides whether the next one goes out. A
     * SyncReader answer (a new highlight id) or true counts as sent; false or null as failed.
     */
    private void sendNext(final List<SyncReader> pending) {
        if (isStopped) {
            return;
        }
        if (pending.isEmpty()) {
            finishRound();
            return;
        }
        final SyncReader petition = pending.remove(0);
        api.sendSyncReaderPetitionInOrder(petition, petition.getType(), new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            public void onFinish(Object result) {
                boolean sent = result instanceof SyncReader
                        || result instanceof List
                        || (result instanceof Boolean && (Boolean) result);
                if (sent) {
                    sendNext(pending);
                } else {
                    Log.w(TAG, "Sync petition not sent (" + petition.getType() + "), retried on the next start");
                    finishRound();
                }
            }
        });
    }

    /**
     * Nothing is left to do until the next start, so the service and its notification go away.
     */
    private void finishRound() {
        isSyncing = false;
        if (!isStopped) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        isStopped = true;
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
