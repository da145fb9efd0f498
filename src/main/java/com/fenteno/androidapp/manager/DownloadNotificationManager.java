/*
 * Shows one status-bar notification per book download, using the book id both as the notification
 * id and as the PendingIntent request code. createNotification records the book's title and
 * chapter total in maps keyed by that id, creates the channel on Android O and later, and builds
 * the shared builder. The progress, completed and error methods reuse that builder and re-post
 * under the same id, so createNotification has to run first. completed, error and remove drop the
 * book's map entries.
 */
package com.fenteno.androidapp.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadNotificationManager {
	public static final String TAG = "DownloadNotificationManager";

	private Context mContext;
	
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Holds whichever content intent was built last. The update methods reattach it on each
	 * re-post.
	 */
	private PendingIntent mContentIntent;
	private CharSequence mContentTitle;
	
	private NotificationCompat.Builder notificationBuilder;
	
	@SuppressWarnings("unused")
	private int NOTIFICATION_ID = 1;
	/**
	 * Book ids with a notification in progress, plus each book's title and chapter total, keyed by
	 * book id.
	 */
	private List<Integer> notificationList;
	private HashMap<Integer, String> nameTable;
	private HashMap<Integer, Integer> chapterTable;

	public DownloadNotificationManager(Context mContext){
		this.mContext = mContext;
		notificationList = new ArrayList<Integer>();
		nameTable = new HashMap<Integer, String>();
		chapterTable = new HashMap<Integer, Integer>();
	}
	
	public void createNotification(int bookID,String title, int chapterCount){
		
		notificationList.add(bookID);
		nameTable.put(bookID, title);
		chapterTable.put(bookID, chapterCount);
		
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence tickerText = mContext.getString(R.string.info_starting_download);
		long when = System.currentTimeMillis();
		
		mContentTitle = mContext.getString(R.string.app_name) +" - "+ title;
		CharSequence contentText = "0"+mContext.getString(R.string.percent_complete);
		// The in-progress notification wraps an Intent with no target. completed later swaps in
		// one that opens MainActivity.
		Intent notificationIntent = new Intent();
		mContentIntent = PendingIntent.getActivity(mContext, bookID, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		
		// Notification channels exist only from Android O onward. The builder is given the same
		// channel id in either case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notifChan =
					new NotificationChannel("my_channel_id_1", "My Notifications", NotificationManager.IMPORTANCE_HIGH);
			notifChan.setVibrationPattern(new long[]{0});
			notifChan.enableVibration(true);
			mNotificationManager.createNotificationChannel(notifChan);
		}
		notificationBuilder = new NotificationCompat.Builder(mContext,"my_channel_id_1");
		
		mNotification = notificationBuilder
				.setContentIntent(mContentIntent)
				.setSmallIcon(R.drawable.notification_icon)
				.setTicker(tickerText)
				.setWhen(when)
				.setVibrate(new long[]{0})
				.setAutoCancel(true)
				.setContentTitle(mContentTitle)
				.setContentText(contentText)
				.build();
		
		mNotificationManager.notify(bookID, mNotification);
		
	}

	/**
	 * Shows the percentage followed by the percent_complete string. The title is rebuilt from
	 * nameTable; a book id missing from the table appears as "null" through string concatenation.
	 */
	public void progressUpdate(int percentageComplete,int bookID) {
		CharSequence contentText = percentageComplete + mContext.getString(R.string.percent_complete);
		CharSequence _mContentTitle = mContext.getString(R.string.app_name) +" - "+ nameTable.get(bookID);
		
		mNotification = notificationBuilder
				.setContentIntent(mContentIntent)
				.setAutoCancel(true)
				.setContentTitle(_mContentTitle)
				.setContentText(contentText)
				.build();
		
		mNotificationManager.notify(bookID, mNotification);
	}

	public void progressUpdateChapters(int chapterCounts,int bookID) {
		// For example, chapterCounts 5 with a stored total of 12 gives "<chapters_complete> 5 /
		// 12". An unknown book id prints "null" as the total.
		CharSequence contentText = mContext.getString(R.string.chapters_complete) + " " + chapterCounts + " / " + String.valueOf(chapterTable.get(bookID));
		CharSequence _mContentTitle = mContext.getString(R.string.app_name) +" - "+ nameTable.get(bookID);
		mNotification = notificationBuilder
				.setContentIntent(mContentIntent)
				.setAutoCancel(true)
				.setContentTitle(_mContentTitle)
				.setContentText(contentText)
				.build();
		
		mNotificationManager.notify(bookID, mNotification);
	}

	/**
	 * Replaces the content intent with one that opens MainActivity on a fresh task, with
	 * FRAGMENT_EXTRA set to "DownloadsFragment". Shows the title in upper case, adds the default
	 * sound, then forgets the book.
	 */
	public void completed(String title, int bookID) {
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationIntent.putExtra("FRAGMENT_EXTRA", "DownloadsFragment");

		mContentIntent = PendingIntent.getActivity(mContext, bookID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		CharSequence _mContentTitle = mContext.getString(R.string.app_name);
		CharSequence contentText = "'"+ title.toUpperCase() + "' " + mContext.getString(R.string.downloaded);
		
		
		mNotification = notificationBuilder
				.setContentIntent(mContentIntent)
				.setAutoCancel(true)
				.setContentTitle(_mContentTitle)
				.setContentText(contentText)
				.build();
		mNotification.icon = R.drawable.notification_icon;
		// Plain assignment replaces any flags the builder set, leaving only FLAG_AUTO_CANCEL.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		
		mNotificationManager.notify(bookID, mNotification);
		
		// The Integer cast makes List.remove(Object) remove the value rather than the element at
		// index bookID. Map.remove autoboxes on its own.
		notificationList.remove((Integer)bookID);
		nameTable.remove((Integer)bookID);
		chapterTable.remove(bookID);
	}
	
	/**
	 * Keeps the last content intent and adds no sound. Otherwise it follows the same path as
	 * completed.
	 */
	public void error(int bookID) {
		CharSequence _mContentTitle = mContext.getString(R.string.app_name);
		CharSequence contentText = mContext.getString(R.string.error_downloading_chapters);
		
		
		mNotification = notificationBuilder
				.setContentIntent(mContentIntent)
				.setAutoCancel(true)
				.setContentTitle(_mContentTitle)
				.setContentText(contentText)
				.build();
		mNotification.icon = R.drawable.notification_icon;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;

		
		mNotificationManager.notify(bookID, mNotification);
		
		notificationList.remove((Integer)bookID);
		nameTable.remove((Integer)bookID);
		chapterTable.remove(bookID);
	}
	
	/**
	 * mNotificationManager is assigned only in createNotification, so this must follow a
	 * createNotification call.
	 */
	public void remove(int bookID) {
		mNotificationManager.cancel(bookID);
		
		notificationList.remove((Integer)bookID);
		nameTable.remove((Integer)bookID);
		chapterTable.remove(bookID);
	}

}
