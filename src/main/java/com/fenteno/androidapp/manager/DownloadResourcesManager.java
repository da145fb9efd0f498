/*
 * Downloads an archive from a URL into a fixed temporary file in the app's files directory,
 * unpacks it with Decompress.unTar into the folder named by location, deletes the temporary file,
 * and hands that folder's path to the listener. The work runs on an AsyncTask, so the listener is
 * called on the main thread, and it receives null when anything throws. initDownload stores the
 * id, progress dialog and notification manager and then starts the task, and onProgressUpdate and
 * the error path use those three values. Only the final "100" progress value updates the dialog,
 * the notification and a DOWNLOAD_PERCENT broadcast carrying PERCENT and BOOK_ID.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.utils.Decompress;
import com.fenteno.androidapp.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadResourcesManager {

	public static final String TAG = "DownloadResourcesManager";
	private String url;

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

	public static final String DOWNLOAD_TMP = "tmp";

	private ProgressDialog mProgressDialog;
	private DownloadFileAsync dfa;
	private Activity activity;
	private String location;

	public static final String PERCENT = "PERCENT";
	public static final String BOOK_ID = "BOOK_ID";

	private int id;
	private DownloadNotificationManager downloadNotificationManager;
	private DownloadResourcesFinishManagerListener listener;

	public interface DownloadResourcesFinishManagerListener {
		void onDownloadFinish(String path);
	}

	public DownloadResourcesManager(Activity activity, String location, String url, DownloadResourcesFinishManagerListener listener) {
		super();
		this.activity = activity;
		this.location = location;
		this.url = url;
		this.listener = listener;

		// The task is created once per manager, and an AsyncTask can be executed only once, so a
		// second startDownload on the same instance throws instead of downloading again.
		dfa = new DownloadFileAsync();
	}

	/**
	 * Call this rather than startDownload alone, because the progress and error paths dereference
	 * mProgressDialog and downloadNotificationManager.
	 */
	public void initDownload(int id, ProgressDialog mProgressDialog, DownloadNotificationManager downloadNotificationManager) {

		this.id = id;
		this.mProgressDialog = mProgressDialog;
		this.downloadNotificationManager = downloadNotificationManager;

		startDownload();
	}

	public void startDownload() {
		dfa.execute(url);
	}

	public void cancelDownload() {
		dfa.cancel(true);
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			InputStream input = null;
			OutputStream output = null;

			try {

				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// getContentLength returns -1 when the server sends no length, which turns off the
				// percentage updates below.
				int lenghtOfFile = conexion.getContentLength();
				Log.d(TAG, "Lenght of file: " + lenghtOfFile);

				input = new BufferedInputStream(url.openStream());

				// Every download writes to the same "tmp" file and overwrites whatever an earlier
				// download left there.
				File file = new File(activity.getFilesDir().getPath() + "/" + DOWNLOAD_TMP);

				output = new FileOutputStream(file);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					if (lenghtOfFile > 0) {
						// total is a long, so total * 100 does not overflow for large files; for
						// example, 512 of 2048 bytes gives 51200 / 2048 = 25.
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					}
					output.write(data, 0, count);
				}

				// Without a known length no percentage was published, so "100" is sent once here
				// to mark completion.
				if (lenghtOfFile <= 0) {
					publishProgress("100");
				}

				output.flush();
				output.close();
				input.close();

				String path = activity.getFilesDir().getPath() + "/" + DOWNLOAD_TMP;

				Log.e(TAG, "PATH: " + path);
				// Extract the downloaded archive into the location folder, then drop the temporary file
				Decompress.unTar(path, activity.getFilesDir().getPath() + "/" + location + "/");

				Utils.deleteRecursive(new File(path));
				// This trailing-slash folder path is what onPostExecute passes to the listener.
				return activity.getFilesDir().getPath() + "/" + location + "/";
			} catch (Exception e) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				Log.e(TAG, e.getMessage());
			} finally {
				try {
					if (output != null) {
						output.close();
					}
				} catch (Exception ignored) {
				}
				try {
					if (input != null) {
						input.close();
					}
				} catch (Exception ignored) {
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d(TAG, progress[0]);

			// Only an exact "100" has an effect; every lower percentage is only logged, and the
			// dialog and notification receive 1 rather than 100.
			if (progress[0].equalsIgnoreCase("100")) {
				mProgressDialog.setProgress(1);
				downloadNotificationManager.progressUpdateChapters(1, id);

				Intent intent = new Intent();
				intent.setAction("com.fenteno.androidapp.intent.action.DOWNLOAD_PERCENT");
				intent.putExtra(PERCENT, 1);
				intent.putExtra(BOOK_ID, id);
				activity.sendBroadcast(intent);
			}
		}

		@Override
		protected void onPostExecute(String path) {

			// The path is null when the download or the unpacking failed.
			if (listener != null) {
				listener.onDownloadFinish(path);
			}
		}
	}
}
