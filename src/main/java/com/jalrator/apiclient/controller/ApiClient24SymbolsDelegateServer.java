/*
 * Sends network work to ConnectionManager and turns its callbacks into calls on the caller's
 * listener. List requests go through taskQueue, while sync sends and raw data requests both use
 * taskSyncReaderQueue. The database helper is passed through to ConnectionManager with each
 * request. onStop and onDestroy stop or cancel both queues.
 */
package com.jalrator.apiclient.controller;

import android.content.Context;
import android.util.Log;

import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.SyncReader;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.thread.TaskQueue;
import com.jalrator.apiclient.thread.TaskSyncReaderQueue;

import java.util.HashMap;
import java.util.List;

public class ApiClient24SymbolsDelegateServer {

    private static final String TAG = "ApiClient24SymbolsDelegateServer";
    private Context context;
    /**
     * Obtained from TaskQueue.getSharedInstance in the constructor and used only for list
     * requests.
     */
    private TaskQueue taskQueue;
    /**
     * Also carries raw data requests, so stopping or cancelling it affects them as well as sync
     * sends.
     */
    private TaskSyncReaderQueue taskSyncReaderQueue;


    protected ApiClient24SymbolsDelegateServer(Context context) {
        super();
        this.context = context;
        taskQueue = TaskQueue.getSharedInstance();
        taskSyncReaderQueue = TaskSyncReaderQueue.getSharedInstance();
    }

    /**
     * Stops both queues; onDestroy cancels their tasks instead.
     */
    protected void onStop(){
        taskQueue.stop();
        taskSyncReaderQueue.stop();
    }

    protected void onDestroy(){
        taskQueue.cancelTasks();
        taskSyncReaderQueue.cancelTasks();
    }


    /**
     * The listener gets onServerFinish even when the parsed list is null and onServerError for
     * failures, both only when it is non-null.
     */
    protected void getListaServer(final String url, final HashMap<String, String> params, final String type, final ApiClient24Symbols.ApiClient24SymbolsListener apiListener, final ApiClient24SymbolsDelegateDataBase delegateDataBase){
        ConnectionManager.getListaDatos(context, taskQueue, url, params, type, delegateDataBase, new ConnectionManager.ConnectionManagerListener() {
            @Override
            public void onSectionListParsed(List<?> objetos) {
                // A null result is passed on to the listener but is not logged.
                if (objetos != null) {
                    Log.d(TAG, "Data obtain from server: " + type);
                }
                if (apiListener != null) {
                    apiListener.onServerFinish(objetos);
                }
            }

            @Override
            public void onError(SymbolsError symbolsError) {
                if (apiListener != null) {
                    apiListener.onServerError(symbolsError);
                }
            }
        });
    }

    /**
     * The type argument only labels the log line here; it is also passed on to ConnectionManager.
     * Each result is forwarded unchanged to onFinish.
     */
    protected void sendSyncServer(SyncReader sync, final ApiClient24Symbols.ApiClient24SymbolsReaderListener apiListener, final String type, final ApiClient24SymbolsDelegateDataBase delegateDataBase){
        ConnectionManager.sendSyncServer(context, taskSyncReaderQueue, sync, type, delegateDataBase, new ConnectionManager.ConnectionManagerSyncReaderListener() {
            @Override
            public void onSendSync(Object result) {
                Log.d(TAG, "Sync result for "+ type +": " + result);
                if (apiListener != null) {
                    apiListener.onFinish(result);
                }
            }
        });
    }

    protected void getRawDataServer(final String url, final HashMap<String, String> params, final String type, final ApiClient24Symbols.ApiClient24SymbolsReaderListener apiListener, final ApiClient24SymbolsDelegateDataBase delegateDataBase){
        // Uses the sync queue rather than taskQueue, and forwards whatever result arrives without
        // checking it.
        ConnectionManager.getListaRawDatos(context, taskSyncReaderQueue, url, params, type, delegateDataBase, new ConnectionManager.ConnectionManagerRawListener() {
            @Override
            public void onSendData(Object result) {
                if (apiListener != null) {
                    apiListener.onFinish(result);
                }
            }
        });
    }


}
