/*
 * Feeds AsyncTasks, each paired with a URL string, to one background daemon thread that starts
 * them in FIFO order. addTask appends the task and URL to two parallel lists under the tasks lock
 * and wakes the consumer. The consumer blocks while the lists are empty, then takes a task and URL
 * together and runs the task with the URL as its parameter. start must be called before anything
 * runs; stop and cancelTasks clear the running flag.
 */
package com.jalrator.apiclient.thread;

import android.os.AsyncTask;
import android.os.Build;

import com.jalrator.apiclient.utils.Log;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskQueue {
    final private String ME = "TaskQueue";    

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 200;

    private static final BlockingQueue<Runnable> sWorkQueue =
            new LinkedBlockingQueue<Runnable>(20);

    /**
     * With a bounded queue of 20, threads beyond the 5 core ones are added only once the queue is
     * full.
     */
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1000,
            TimeUnit.SECONDS, sWorkQueue);

    public static TaskQueue sharedInstance = null;
    private volatile boolean running = false;
    /**
     * Parallel lists: the nth task goes with the nth URL, and both are guarded by the tasks
     * monitor.
     */
    private LinkedList<AsyncTask<String, Void, Object>> tasks;
    private LinkedList<String> xmlUrls;
    /**
     * Last task taken by the consumer, so cancelTasks can cancel the one already started.
     */
    private AsyncTask<String, Void, Object> task;
    private Thread thread;
    private Runnable internalRunnable;

    public TaskQueue() {
        super();

        tasks = new LinkedList<AsyncTask<String, Void, Object>>();
        xmlUrls = new LinkedList<String>();
        internalRunnable = new InternalRunnable();        
    }

    /**
     * Class-level lock makes concurrent first calls share one instance.
     */
    public static synchronized TaskQueue getSharedInstance()    {

        if (sharedInstance == null){

            sharedInstance = new TaskQueue();
        }

        return sharedInstance;
    }

    /**
     * running prevents a second consumer thread while one runs, but a consumer waiting for a task
     * when stop() ran stays alive. The daemon flag keeps the thread from holding the process open.
     */
    public void start() {
        if (!running) {
            this.thread = new Thread( internalRunnable );
            this.thread.setDaemon( true );
            running = true;
            thread.start();
        }
    }
    
    /**
     * Cancels the current task, then drains and cancels every queued task with its URL. running is
     * cleared only when the queue was non-empty. Cancelling a task that has not started keeps it
     * from running at all.
     */
    public void cancelTasks(){
    	if (!running) return;

		if (task != null) {
			task.cancel(true);
		}
		synchronized( tasks ) {
			while (!tasks.isEmpty()) {
				AsyncTask<String, Void, Object> nextTask = getNextTask();
				getNextXmlUrl();
				running = false;
				nextTask.cancel(true);
				Log.d(ME, "Cancelada tarea ");
			}
		}
    }

    /**
     * Clears the flag only. A consumer blocked in wait stays blocked until the next addTask and
     * runs that task before checking the flag again.
     */
    public void stop() {
        this.running = false;
    }


    public void addTask( AsyncTask<String, Void, Object> task, String xml ) {
        Log.d( ME, "addTask" );

        synchronized( tasks ) {
            tasks.addLast(task);
            xmlUrls.addLast(xml);

            tasks.notify();
        }
    }

    /**
     * Waits at most once. If it wakes with the list still empty, after an interrupt or a spurious
     * wakeup, removeFirst throws and null is returned, which internalRun skips.
     */
    private AsyncTask<String, Void, Object> getNextTask() {

        Log.d( ME, "getNextTask" );

        AsyncTask<String, Void, Object> task = null;

        synchronized( tasks ) {
            if ( tasks.isEmpty() ) {
                try{
                    tasks.wait();

                }
                catch( InterruptedException e ){
                    Log.e( ME, "Task interrupted" );
                    stop();
                }
            }

            try{
                task = tasks.removeFirst();
            }catch( NoSuchElementException e ){
                Log.e( ME, "No Element" );
            }
        }
        return task;
    }

    /**
     * Has no lock of its own; every caller already holds the tasks monitor.
     */
    private String getNextXmlUrl() {
        String url = null;

        try{
            url = xmlUrls.removeFirst();
        }catch( NoSuchElementException e ){
            Log.e( ME, "No Element" );
        }
        return url;
    }

    private void internalRun() {

        while( running ){

            // A consumer still waiting when stop() ran keeps going next to the one start() adds,
            // so each takes a task and its URL together, into locals.
            AsyncTask<String, Void, Object> task;
            String url;
            synchronized( tasks ) {
                task = this.task = getNextTask();
                url = getNextXmlUrl();
            }

            if( task != null && url != null ){
                try{
                    // executeOnExecutor exists from API 11. With THREAD_POOL_EXECUTOR, queued
                    // tasks can run in parallel.
                    if (Build.VERSION.SDK_INT >= 11)
                    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    else
                    	task.execute(url);
                    Thread.yield();
                }catch( Throwable t ){
                    // Starting a task that was already executed throws IllegalStateException,
                    // which is logged here so the loop continues.
                    Log.e( ME, "Task threw an exception" );
                }
            }
        }
    }

    private class InternalRunnable implements Runnable {

        @Override
        public void run() {

            internalRun();
        }

    }

}
