/*
 * Downloads every chapter of an edition in batches through a TaskDownloadChaptersQueue, filling
 * each Chapters entry's content, highlights and bookmarks in place. Once all chapters are in, it
 * saves the edition and its book to internal storage. initDownload stores the progress dialog and
 * notification manager, queues the first batch of up to CHAPTER_POOL requests and starts the
 * queue. Each finished task calls checkFinishDownload, which queues the next batch when the
 * completed count reaches the batch boundary. The first failure sets isCancel, reports an error
 * and calls onDownloadFinish(false); after that nothing more is queued or saved.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.jalrator.apiclient.connection.Connection;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.Chapters;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.parser.JSONParser;
import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.thread.TaskDownloadChaptersQueue;
import com.fenteno.androidapp.utils.Constants;

import java.util.List;

import org.json.JSONException;

public class DownloadChaptersManager {

	/*
	 * Interface para comunicar el resultado al finalizar el proceso
	 */
	public interface DownloadChaptersFinishManagerListener {
        void onDownloadFinish(boolean success);
	}

    public static final String TAG = "DownloadChaptersManager";

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    public static final String BOOK_ID = "BOOK_ID";
	public static final String PERCENT = "PERCENT";
	public static final String TOTAL_PERCENT = "TOTAL_PERCENT";
	public static final String DOWNLOAD_TMP = "tmp";
	
	private ProgressDialog mProgressDialog;
	
	private DownloadNotificationManager downloadNotificationManager;
	
	private Activity activity;
	
	private AppApplication aplication;

	
	private Edition edition;
	private InternalStorageManager ism;
    private DownloadChaptersFinishManagerListener listener;
	
	/**
	 * Number of chapters parsed with status 200. It is incremented in parseChapter, which runs
	 * inside the background tasks.
	 */
	private int chapterCount = 0;
	private int totalChapters;
	/**
	 * Batch size. It shrinks to totalChapters when there are fewer chapters, and to the remainder
	 * for the final batch.
	 */
	private int CHAPTER_POOL = 20;
	/**
	 * Number of batches queued by iterateDownloadChaptersBG. CHAPTER_POOL * poolIteration is the
	 * chapter index at which the current batch ends.
	 */
	private int poolIteration = 0;

	
	/**
	 * Set by cancelDownload or by the first failed task. It suppresses progress updates, repeated
	 * error reports and the final save.
	 */
	private boolean isCancel = false;
	
	private TaskDownloadChaptersQueue taskQueue;
	
	public DownloadChaptersManager(Activity activity, Edition edition, DownloadChaptersFinishManagerListener listener) {
		this.activity = activity;
		this.edition = edition;
		this.listener = listener;
		this.taskQueue = new TaskDownloadChaptersQueue();
		this.ism = new InternalStorageManager(activity);
		this.aplication = (AppApplication) activity.getApplicationContext();
	}

	/*
	 * Inicializa la descarga
	 */
	public void initDownload(ProgressDialog mProgressDialog, DownloadNotificationManager downloadNotificationManager) {
		this.mProgressDialog = mProgressDialog;
		this.downloadNotificationManager = downloadNotificationManager;
        totalChapters = edition.getChapters().size();
		
		// For example, an edition with 7 chapters sets CHAPTER_POOL to 7, so a single batch covers
		// it.
		if (totalChapters < CHAPTER_POOL) CHAPTER_POOL = totalChapters;
		
		// Tasks are added to the queue before it is started.
		iterateDownloadChaptersBG();
		
		startDownload();
		
	}
	
	/*
	 * Cancela la descarga
	 */
	public void cancelDownload() {
		// The flag is set before the tasks are cancelled. A task that then throws skips the error
		// report, because its catch block checks isCancel first.
		isCancel = true;
		taskQueue.cancelTasks();
	}
	
	/*
	 * Para la descarga
	 */
	public void stopDownload() {
		taskQueue.stop();
	}
	
	/*
	 * Activa la descarga
	 */
	public void startDownload() {
		taskQueue.start();
	}
	
	/*
	 * Agrega al tazco del Queue
	 */
	class DownloadFileAsync extends AsyncTask<String, Void, Object> {
		
		@Override
		protected Object doInBackground(String... sUrl){
			
			try {
				downloadChapter(sUrl[0]);
			} catch (Exception e) {
				// Only the first failure reports. Later failures find isCancel already set.
				if (!isCancel) {
					isCancel = true;
					Log.e(TAG, e.getMessage());
					if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
					downloadNotificationManager.error(edition.getBook().getId());
					if (listener != null) listener.onDownloadFinish(false);
				}
			}

            // Runs even after a failure, but checkFinishDownload does nothing once cancelled.
            return checkFinishDownload();
			
		}

		
		@Override
		protected void onPostExecute(Object result) {
            // Reports success only for the task whose checkFinishDownload saw the last chapter and
            // saved the edition.
            if ((Boolean) result && listener != null) listener.onDownloadFinish(true);
		}
	}
	
	/**
	 * Increments poolIteration, then queues indices from chapterCount up to CHAPTER_POOL *
	 * poolIteration, exclusive. With a pool of 20, the first call queues 0–19. After 20 chapters
	 * complete, checkFinishDownload triggers a call that queues 20–39. The size check skips
	 * indices past the end of the list.
	 */
	private void iterateDownloadChaptersBG() {
		poolIteration++;
		for (int i = chapterCount; i < (CHAPTER_POOL * poolIteration); i++) {
			if (i < edition.getChapters().size()) {
				taskQueue.addTask(new DownloadFileAsync(), createUrlDownload(((Chapters) edition.getChapters().get(i)).getId()));
			}
		}
	}
	
	/**
	 * The basePATH parameter is a content URI built from the storage resource name for this book's
	 * id.
	 */
	private String createUrlDownload(int mId) {
		return Constants.getBaseUrl()+"/chapter/"+ mId +"/download.json"
				+ "?auth_token=" + aplication.getMyUser().getAuth_token()
				+ "&basePATH=content://com.fenteno.androidapp/"+ism.getEditionResourceNameInternalStorage(String.valueOf(edition.getBook().getId()));
	}
	
	/**
	 * Connection.getStringFromUrl blocks, which is why this runs inside doInBackground.
	 */
	private void downloadChapter(String url) throws JSONException {
		String data = Connection.getStringFromUrl(activity, url);
		parseChapter(data);
	}
	/**
	 * Any non-200 status ends in a JSONException, so doInBackground's catch handles every failure
	 * the same way. A 401 first broadcasts the LOGOUT action.
	 */
	private void parseChapter(String data) throws JSONException{

		SymbolsError e = ConnectionManager.handleError(data);
		int status = e.getStatus();
		//200 OK
		if (status == 200){
			List<?> list = JSONParser.getObjetosString(data, activity, "Chapters");

			Chapters item = null;
			chapterCount++;
			
			item = (Chapters) list.get(0);

			Log.i(TAG, "Downloaded ChapterOrder " + item.getPlay_order() + ". Num  " + chapterCount + " of "
					+ totalChapters + " Total. With id: " + item.getId());

			//Asigamos elemento
            ((Chapters) edition.getChapters().get(item.getPlay_order() - 1)).setContent(item.getContent());
            ((Chapters) edition.getChapters().get(item.getPlay_order() - 1)).setHighlights(item.getHighlights());
            ((Chapters) edition.getChapters().get(item.getPlay_order() - 1)).setBookmarks(item.getBookmarks());
				

			if (!isCancel){
				downloadNotificationManager.progressUpdateChapters(chapterCount + 1, edition.getBook().getId());
				mProgressDialog.setProgress(chapterCount + 1);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.fenteno.androidapp.intent.action.DOWNLOAD_PERCENT");
				broadcastIntent.putExtra(PERCENT, chapterCount +1);
				broadcastIntent.putExtra(TOTAL_PERCENT, totalChapters +1);
				broadcastIntent.putExtra(BOOK_ID, edition.getBook().getId());
				activity.sendBroadcast(broadcastIntent);
			}
		}else if (status == 401) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(activity.getPackageName() + ".intent.action.LOGOUT");
			activity.sendBroadcast(broadcastIntent);
		}
		if (status != 200) throw new JSONException("Chapter download failed with status " + status);
		
	}

	/**
	 * Returns true only when not cancelled and every chapter has arrived. In that case it saves
	 * the edition and book and completes the dialog and notification. At a batch boundary it
	 * queues more work instead. For example, with 45 chapters and a pool of 20: at 20 done, 45 is
	 * not below 40, so chapters 20–39 are queued. At 40 done, 45 is below 60, so CHAPTER_POOL
	 * becomes 5 and chapters 40–44 are queued directly. At 45 done, it finishes.
	 */
	private boolean checkFinishDownload() {
        boolean isFinished = false;
		if (isCancel) return false;
		if (chapterCount == totalChapters) {
			//Guardamos libro
			Log.i(TAG, "Saving Edition");
            isFinished = true;
			
			ism.saveEditionInternalStorage(edition);
			ism.saveBookInternalStorage(edition.getBook());
			if (mProgressDialog.isShowing()) {
				mProgressDialog.setProgress(100);
				mProgressDialog.dismiss();
			}
			downloadNotificationManager.completed(edition.getBook().getTitle(), edition.getBook().getId());
		}else if (chapterCount == (CHAPTER_POOL * poolIteration)) {
			//Esperamos a que acarbe POOL
			if (totalChapters < chapterCount + CHAPTER_POOL) {
				CHAPTER_POOL = totalChapters - chapterCount;
				for (int i = chapterCount; i < chapterCount + (CHAPTER_POOL); i++) {
					if (i < edition.getChapters().size()) {
						taskQueue.addTask(new DownloadFileAsync(), createUrlDownload(((Chapters) edition.getChapters().get(i)).getId()));
					}
				}
			} else {
				iterateDownloadChaptersBG();
			}
			
		}
        return isFinished;
	}
	
}
