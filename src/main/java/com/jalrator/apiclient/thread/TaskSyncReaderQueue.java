/*
 * Runs queued AsyncTasks, each paired with a URL string, from one background daemon thread in FIFO
 * order. addTask appends the task and URL to parallel lists under the tasks lock and notifies. The
 * consumer loop waits for work and starts each task with plain execute. On API 11 and later,
 * execute runs tasks one at a time on AsyncTask's serial executor. start launches the consumer;
 * stop and cancelTasks clear the running flag.
 */
package com.jalrator.apiclient.thread;

import android.os.AsyncTask;

import com.jalrator.apiclient.utils.Log;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class TaskSyncReaderQueue {
    /**
     * Shares its log tag with TaskQueue, so log lines from the two cannot be told apart.
     */
    final private String ME = "TaskQueue";

    public static TaskSyncReaderQueue sharedInstance = null;
    private volatile boolean running = false;
    private LinkedList<AsyncTask<String, Void, Object>> tasks;
    private LinkedList<String> xmlUrls;
    private AsyncTask<String, Void, Object> task;
    private Thread thread;
    private Runnable internalRunnable;

    public TaskSyncReaderQueue() {
        super();

        tasks = new LinkedList<AsyncTask<String, Void, Object>>();
        xmlUrls = new LinkedList<String>();
        internalRunnable = new InternalRunnable();
    }

    public static synchronized TaskSyncReaderQueue getSharedInstance()    {

        if (sharedInstance == null){

            sharedInstance = new TaskSyncReaderQueue();
        }

        return sharedInstance;
    }

    public void start() {
        if (!running) {
            this.thread = new Thread( internalRunnable );
            this.thread.setDaemon( true );
            running = true;
            thread.start();
        }
    }

    /**
     * Drains the queue under the lock, cancelling each task and dropping its paired URL. running
     * is cleared only if something was queued.
     */
    public void cancelTasks(){
        if (!running) return;
        if (task != null) {
            task.cancel(true);
        }
        synchronized (tasks) {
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
     * A consumer blocked in wait is not woken; it handles one more added task before the loop
     * checks the flag.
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
     * Returns null when woken with the list still empty. The caller holds the lock, so this nested
     * synchronized simply re-enters it.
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
     * Callers hold the tasks monitor, which keeps it in step with getNextTask.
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
                    // A task started twice throws IllegalStateException, which is caught and
                    // logged below.
                    task.execute(url);
                    Thread.yield();
                }catch( Throwable t ){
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
