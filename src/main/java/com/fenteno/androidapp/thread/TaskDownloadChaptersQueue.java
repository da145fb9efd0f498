/*
 * Runs one background daemon thread that takes queued AsyncTask objects in arrival order and
 * launches each with its paired URL. addTask appends a task and its URL to two parallel lists
 * under the tasks lock and wakes the worker. internalRun removes both heads together under that
 * same lock, so each task stays matched with its URL. start launches the worker; stop clears the
 * running flag and interrupts it, and cancelTasks also cancels the last taken task and every task
 * still queued.
 */
package com.fenteno.androidapp.thread;

import android.os.AsyncTask;
import android.os.Build;

import com.jalrator.apiclient.utils.Log;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class TaskDownloadChaptersQueue {
	private final String ME = "TaskQueue";
	private Thread thread;
	/**
	 * Volatile so the worker loop sees a stop() made from another thread.
	 */
	private volatile boolean running;
	/**
	 * Parallel to xmlUrls: the URL at each position belongs to the task at the same position, and
	 * both lists are guarded by this list's monitor.
	 */
	private LinkedList<AsyncTask<String, Void, Object>> tasks = new LinkedList<AsyncTask<String, Void, Object>>();
	private LinkedList<String> xmlUrls = new LinkedList<String>();
	public static TaskDownloadChaptersQueue sharedInstance;
	private Runnable internalRunnable = new InternalRunnable();
	private AsyncTask<String, Void, Object> task;

	private class InternalRunnable implements Runnable {
		@Override
		public void run() {
			internalRun();
		}
	}

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first callers get the same
	 * object.
	 */
	public static synchronized TaskDownloadChaptersQueue getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new TaskDownloadChaptersQueue();
		return sharedInstance;
	}

	public void start() {
		// A second call while running does nothing, so only one worker thread exists.
		if (!running) {
			thread = new Thread(internalRunnable);
			thread.setDaemon(true);
			running = true;
			thread.start();
		}
	}

	public void cancelTasks() {
		if (running) {
			stop();
			// No task has been taken from the queue yet
			if (task != null) {
				task.cancel(true);
			}
			synchronized (tasks) {
				while (!tasks.isEmpty()) {
					AsyncTask<String, Void, Object> task = getNextTask();
					String UrlToCancel = getNextXmlUrl();
					running = false;
					task.cancel(true);
					Log.d(ME, "Cancelada tarea: " + UrlToCancel);
				}
			}
		}
	}

	public void stop() {
		running = false;
		Thread worker = thread;
		// When stop() runs on the worker itself, from the interrupt handler in getNextTask, it
		// does not interrupt its own thread.
		if (worker != null && worker != Thread.currentThread()) {
			worker.interrupt();
		}
	}

	public void addTask(AsyncTask<String, Void, Object> task, String xmlUrl) {
		Log.d(ME, "addTask");
		synchronized (tasks) {
			tasks.addLast(task);
			xmlUrls.addLast(xmlUrl);
			// Wakes the worker if it is waiting in getNextTask.
			tasks.notify();
		}
	}

	private AsyncTask<String, Void, Object> getNextTask() {
		Log.d(ME, "getNextTask");
		AsyncTask<String, Void, Object> result = null;

		synchronized (tasks) {
			// Waits only once; if the thread is woken or interrupted with nothing queued,
			// removeFirst throws and the method returns null.
			if (tasks.isEmpty()) {
				try {
					tasks.wait();
				} catch (InterruptedException e) {
					Log.e(ME, "Task interrupted");
					stop();
				}
			}

			try {
				result = tasks.removeFirst();
			} catch (NoSuchElementException e) {
				Log.e(ME, "No Element");
			}
		}

		return result;
	}

	private String getNextXmlUrl() {
		String xmlUrl = null;

		synchronized (tasks) {
			try {
				xmlUrl = xmlUrls.removeFirst();
			} catch (NoSuchElementException e) {
				Log.e(ME, "No Element");
			}
		}

		return xmlUrl;
	}

	private void internalRun() {
		while (running) {
			String xmlUrl;
			synchronized (tasks) {
				// Both heads are taken in one synchronized block so no other thread can remove an
				// entry between the two calls and split a pair.
				this.task = getNextTask();
				xmlUrl = getNextXmlUrl();
			}

			// A null task or URL means nothing was dequeued; the loop then re-checks running.
			if (this.task != null && xmlUrl != null) {
				try {
					// Run on the shared thread pool where the API allows it
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlUrl);
					} else {
						this.task.execute(xmlUrl);
					}
					Thread.yield();
				} catch (Throwable th) {
					Log.e(ME, "Task threw an exception");
				}
			}
		}
	}

}
