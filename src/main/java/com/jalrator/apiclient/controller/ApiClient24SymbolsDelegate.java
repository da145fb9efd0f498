/*
 * Coordinates cached storage and network requests for list data and for sync records. Most methods
 * start an AsyncTask that reads or writes through the database helper in doInBackground, then in
 * onPostExecute reports to the listener or passes the work to the server helper. The single
 * instance owns one database helper and one server helper, both built from the application
 * Context, so every caller shares them. For list requests any cached copy is delivered first, and
 * a server request follows whether or not a cache entry was found. onStop and onDestroy forward
 * lifecycle events to the helpers.
 */
package com.jalrator.apiclient.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.jalrator.apiclient.model.SyncReader;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiClient24SymbolsDelegate {

    private static final String TAG = "ApiClient24SymbolsDelegate";
    /**
     * Assigned only inside getSharedInstance, which holds the class lock while it checks and sets
     * it.
     */
    protected static ApiClient24SymbolsDelegate sharedInstance;

    /**
     * Creates one instance per process on first use. It is synchronized so two first callers
     * cannot build two instances. The first caller's application Context is kept for the life of the instance.
     */
    protected static synchronized ApiClient24SymbolsDelegate getSharedInstance(Context context){
        if (sharedInstance==null) {
            sharedInstance = new ApiClient24SymbolsDelegate(context.getApplicationContext());
        }
        return sharedInstance;
    }

    private ApiClient24SymbolsDelegateDataBase delegateDataBase;
    private ApiClient24SymbolsDelegateServer delegateServer;
    private Context context;
    private ExecutorService executorService;


    private ApiClient24SymbolsDelegate(Context context) {
        super();
        this.context = context;
        delegateDataBase = new ApiClient24SymbolsDelegateDataBase(context);
        delegateServer = new ApiClient24SymbolsDelegateServer(context);
        executorService = Executors.newFixedThreadPool(5);
    }

    /**
     * Only the server queues are stopped here; the database helper is left running.
     */
    void onStop(){
        delegateServer.onStop();
    }

    /**
     * Cancels the queued server tasks first and then the database handler's tasks.
     */
    void onDestroy(){
        delegateServer.onDestroy();
        delegateDataBase.cancelTasks();
    }


    void clearDatabase(){
        delegateDataBase.clearDatabase();
    }


    /**
     * Filtering is done by getAllSyncPetitionInDB: "Bookmark", "Highlight" or "Session" (any case)
     * keep that type, and any other string returns every record. The listener receives the list on
     * the main thread. An empty database yields an empty list, not null.
     */
    protected void getAllSyncReaderPetitionFromDB(final ApiClient24Symbols.ApiClient24SymbolsReaderListener apiListener, final boolean dataBaseEnabled, final String type){
        AsyncTask<Void, Void, List<SyncReader>> task = new AsyncTask<Void, Void, List<SyncReader>>() {
            @Override
            protected List<SyncReader> doInBackground(Void... params) {
                return delegateDataBase.getAllSyncPetitionInDB(type);
            }
            @Override
            protected void onPostExecute(List<SyncReader> list) {
                if (apiListener != null) {
                    apiListener.onFinish(list);
                }
            }
        };
        task.execute();
    }


    /**
     * The listener gets false when the database could not be opened, otherwise the handler's
     * delete result.
     */
    protected void deleteSyncReaderPetitionFromDB(final ApiClient24Symbols.ApiClient24SymbolsReaderListener apiListener, final boolean dataBaseEnabled, final SyncReader sync){
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return delegateDataBase.deleteSyncPetitionInDB(sync);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (apiListener != null) {
                    apiListener.onFinish(result);
                }
            }
        };
        task.execute();
    }


    /**
     * Stores the record under the given type, then sends every stored record of every type, so
     * records left over from earlier calls are sent again alongside the new one. Sending happens
     * even when the insert returned false, for example for a duplicate timestamp. The listener is
     * called once per record sent.
     */
    protected void sendSyncReaderPetition(final SyncReader sync, final ApiClient24Symbols.ApiClient24SymbolsReaderListener apiListener, final boolean dataBaseEnabled, final String type){

        AsyncTask<SyncReader, Void, Boolean> task = new AsyncTask<SyncReader, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(SyncReader... params) {
                sync.setType(type);
                return delegateDataBase.addSyncPetitionInDB(sync);
            }
            @Override
            protected void onPostExecute(Boolean list) {
                // Send every pending sync petition stored in the database
                List<SyncReader> listdb = delegateDataBase.getAllSyncPetitionInDB("all");
                for (SyncReader syncReader : listdb) {
                    delegateServer.sendSyncServer(syncReader, apiListener, syncReader.getType(), delegateDataBase);
                }

            }
        };
        task.execute(sync);
    }

    /**
     * Stores the record like sendSyncReaderPetition but sends only this record, whatever the
     * insert result was.
     */
    protected void sendSyncReaderPetitionInOrder(final SyncReader sync, final ApiClient24Symbols.ApiClient24SymbolsReaderListener apiListener, final boolean dataBaseEnabled, final String type){

        AsyncTask<SyncReader, Void, Boolean> task = new AsyncTask<SyncReader, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(SyncReader... params) {
                sync.setType(type);
                return delegateDataBase.addSyncPetitionInDB(sync);
            }
            @Override
            protected void onPostExecute(Boolean list) {
                delegateServer.sendSyncServer(sync, apiListener, sync.getType(), delegateDataBase);

            }
        };
        task.execute(sync);
    }

    /**
     * Unlike getLista, hands the listener the raw cached Petition wrapped in a one-element list,
     * unparsed, or null when nothing is cached or caching is disabled.
     */
    protected void getPetition(final String url, final ApiClient24Symbols.ApiClient24SymbolsListener apiListener, final boolean dataBaseEnabled){
        AsyncTask<String, Void, List<?>> task = new AsyncTask<String, Void, List<?>>() {

            @Override
            protected List<?> doInBackground(String... params) {
                String url = params[0];
                return delegateDataBase.getPetitionFromDB(context, url, dataBaseEnabled);
            }


            @Override
            protected void onPostExecute(List<?> list) {
                if (apiListener != null) {
                    apiListener.onDatabaseFinish(list);
                    Log.d(TAG, "Datos obtenidos de la base de datos");
                }
            }
        };
        task.execute(url);
    }

    /**
     * Same as the full overload with no request parameters.
     */
    protected void getLista(final String url, final ApiClient24Symbols.ApiClient24SymbolsListener apiListener, final boolean dataBaseEnabled, final String type){
        getLista(url, null, apiListener, dataBaseEnabled, type);
    }

    protected void getLista(final String url, final HashMap<String, String> params, final ApiClient24Symbols.ApiClient24SymbolsListener apiListener, final boolean dataBaseEnabled, final String type){
        AsyncTask<String, Void, List<?>> task = new AsyncTask<String, Void, List<?>>() {

            @Override
            protected List<?> doInBackground(String... params) {
                String url = params[0];
                // Parsed objects from the cached JSON, or null when caching is disabled, the
                // database is unavailable, or the URL has no entry.
                return delegateDataBase.checkPetitionInDB(context, url, dataBaseEnabled);
            }


            @Override
            protected void onPostExecute(List<?> list) {
                //Get data from database
                if ((dataBaseEnabled) && (list != null)) {
                    if (apiListener != null) {
                        apiListener.onDatabaseFinish(list);
                    }
                    Log.d(TAG, "Data obtained from DB: " + type);
                }
                else if (list == null) {
                    Log.d(TAG, "No DB data: " + type);
                }

                // Request for server petition
                Log.d(TAG, "Request updated data: " + type);
                // Runs for every outcome, so a listener can receive onDatabaseFinish with cached
                // data and later onServerFinish with fresh data for the same call.
                delegateServer.getListaServer(url, params, type, apiListener, delegateDataBase);
            }
        };

        // From API 11 a plain execute() runs tasks one at a time; the thread pool executor lets
        // several list lookups read the cache in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            task.execute(url);
        }
    }

    /**
     * No cache lookup is done; the task only moves on to the server request.
     */
    protected void getRawData(final String url, final HashMap<String, String> params, final ApiClient24Symbols.ApiClient24SymbolsReaderListener apiListener, final boolean dataBaseEnabled, final String type){
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return true;
            }

            @Override
            protected void onPostExecute(Boolean bool) {

            // Request for server petition
                delegateServer.getRawDataServer(url, params, type, apiListener, delegateDataBase);
            }
        };
        task.execute(url);
    }

}
