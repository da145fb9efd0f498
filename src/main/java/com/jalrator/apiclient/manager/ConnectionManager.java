/*
 * Runs web service requests on AsyncTasks that are added to a caller-supplied task queue, and
 * hands each result to a listener in onPostExecute. getListaDatos downloads a response and turns a
 * non-200 or unreadable status into a SymbolsError. Otherwise it parses the response into a list
 * whose first element, a Petition, is stamped with the raw JSON, URL, time, type and cache hash
 * and offered to the database delegate. getListaRawDatos returns the raw body, and sendSyncServer
 * posts a SyncReader's parameters and deletes its stored record once the server answers 200. Every
 * non-200 response passes through sendTrace, which broadcasts a logout or a trace intent.
 */
package com.jalrator.apiclient.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.jalrator.apiclient.connection.Connection;
import com.jalrator.apiclient.controller.ApiClient24SymbolsDelegateDataBase;
import com.jalrator.apiclient.model.Petition;
import com.jalrator.apiclient.model.SyncReader;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.parser.JSONParser;
import com.jalrator.apiclient.thread.TaskQueue;
import com.jalrator.apiclient.thread.TaskSyncReaderQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para controlar las peticiones http a los web services.
 */
public class ConnectionManager {

    /**
     * Log tag shared by every Log call in this class.
     */
    public static final String TAG = "ConnectionManager";

    /**
     * interfaz con el listener de vuelta
     */
    public interface ConnectionManagerListener {
        /**
         * Called with the SymbolsError that handleError builds when getListaDatos sees a status
         * other than 200, or a body whose status cannot be read.
         */
        void onError(SymbolsError error);

        /**
         * Called for every other getListaDatos outcome. It receives the parsed list, or null when
         * the download or the parser returned null, or a one-element list holding Boolean true
         * when the database delegate declined the petition.
         */
        void onSectionListParsed(List<?> result);
    }

    /**
     * interfaz con el listener de vuelta, JSON sin parear
     */
    public interface ConnectionManagerRawListener {
        /**
         * Receives the raw response string from getListaRawDatos, or null when the download
         * returned null or its status could not be read as JSON.
         */
        void onSendData(Object result);
    }

    /**
     * interfaz con el listener de vuelta con variables de control intermedias
     */
    public interface ConnectionManagerSyncReaderListener {
        /**
         * Receives the sendSyncServer result. That is the parsed User list for Subscription, the
         * updated SyncReader for Highlight, or the Boolean from the database delete for other
         * types. It is false for a non-200 status, and null when nothing was downloaded or the
         * JSON failed.
         */
        void onSendSync(Object result);
    }

    /**
     * realiza una llamada a una petición a los web services y realiza un parseo con JSONParser.getObjetosString() parseando el JSON antes de enviarselo
     * al listener
     *
     * @param context,
     *            contexto de la aplicacion.
     * @param url,
     *            url de la llamada
     * @param paramsConnection
     *            , parametros que se enviaran por HTTPMethod POST
     * @param type
     *            , tipo de objeto que se devolvera despues de ser parseado
     * @param delegateDB,
     *            interfaz para realizar operaciones con la base de datos
     * @param listener,
     *            listener que recibira respuesta de la llamada pero vuelve despues de ser parseado el JSON
     */
    @SuppressWarnings("unchecked")
    public static void getListaDatos(final Context context, TaskQueue taskQueue, String url, final HashMap<String, String> paramsConnection,
                                     final String type, final ApiClient24SymbolsDelegateDataBase delegateDB, final ConnectionManagerListener listener) {
        // The task is only built here. doInBackground takes the URL from params[0], so whatever
        // runs it must pass the URL as the first argument.
        AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {
            @SuppressWarnings("rawtypes")
            @Override
            protected Object doInBackground(String... params) {
                Log.d(TAG, "Start get Json");
                String data;
                // A non-null map sends the request with those parameters as POST; a null map uses
                // the parameterless Connection call instead.
                if (paramsConnection != null) {
                    data = Connection.getStringFromUrlWithParams(context, params[0], paramsConnection, "POST");
                } else {
                    data = Connection.getStringFromUrl(context, params[0]);
                }
                // Stays null if the download returns null, and the listener then gets
                // onSectionListParsed(null).
                List resultList = null;
                if (data != null) {
                    // The status check runs before parsing. A body that is not a JSON object also
                    // counts as an error, and handleError then returns a SymbolsError with no
                    // fields set.
                    if (ConnectionManager.isErrorResponse(data)) {
                        // The broadcast is sent before the error is returned, so a 401 fires the
                        // logout intent and the listener still gets onError.
                        sendTrace(context, params[0], data);
                        return handleError(data);
                    }
                    Log.d(TAG, "Start parse Json");
                    // type is handed to the parser as the name of the model to build.
                    resultList = JSONParser.getObjetosString(data, context, type);
                    if (resultList != null) {
                        // The parser must return a non-empty list whose first element is a
                        // Petition subclass; otherwise get(0) or the cast throws inside
                        // doInBackground.
                        Petition pet = (Petition) resultList.get(0);
                        // Read from the nested data object, not the top level. For
                        // {"status":200,"data":{"cache_hash":"h1"}} this yields "h1", and it is
                        // null when data or the key is missing.
                        String cacheHash = ConnectionManager.getValueFromJsonString(data, "cache_hash");
                        pet.setJson(data);
                        pet.setUrlPetition(params[0]);
                        pet.setLastPetition(new Date().getTime());
                        pet.setPetition_Type(type);
                        pet.setCacheHash(cacheHash);

                        // Without a cache hash the database is not consulted, and the parsed list
                        // goes to the listener unchanged.
                        if (cacheHash != null) {
                            // When the delegate returns false the parsed models are dropped and
                            // the listener receives a list holding only Boolean true, so callers
                            // must check for that marker before casting elements.
                            if (!delegateDB.checkAddPetitionInDB(pet)) {
                                Log.d(TAG, "List already exist, DONT update: " + type);
                                resultList = new ArrayList();
                                resultList.add(new Boolean(true));
                            }
                        }
                    }
                }
                return resultList;
            }

            // Runs on the UI thread. Only a SymbolsError goes to onError; null, the Boolean marker
            // and parsed lists all go to onSectionListParsed.
            protected void onPostExecute(Object result) {
                if (result instanceof SymbolsError) {
                    listener.onError((SymbolsError) result);
                } else {
                    listener.onSectionListParsed((List<?>) result);
                }

                super.onPostExecute(result);
            }
        };
        // The task is registered under its URL, and start is called after every addTask rather
        // than once per queue.
        taskQueue.addTask(task, url);
        taskQueue.start();
    }

    /**
     * Returns true unless the body parses as a JSON object whose integer status is exactly 200.
     * Status 201 counts as an error, and a missing status or a non-JSON body keeps the default
     * true.
     */
    private static boolean isErrorResponse(String data) {
        boolean isError = true;
        try {
            final JSONObject jsonOBJ = new JSONObject(data);
            if (jsonOBJ.getInt("status") == 200) {
                isError = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isError;
    }

    /**
     * Fields are copied in the order status, message, title, button, image. getString throws at
     * the first missing key, so the fields after it stay unset; for example, a body without title
     * keeps only status and message. Null data returns an empty SymbolsError.
     */
    public static SymbolsError handleError(String data) {
        SymbolsError symbolsError = new SymbolsError();

        if (data != null) {
            try {
                JSONObject jsonOBJ = new JSONObject(data);
                symbolsError.setStatus(jsonOBJ.getInt("status"));
                symbolsError.setMessage(jsonOBJ.getString("message"));
                symbolsError.setTitle(jsonOBJ.getString("title"));
                symbolsError.setButton(jsonOBJ.getString("button"));
                symbolsError.setImage(jsonOBJ.getString("image"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return symbolsError;
    }

    /**
     * Cola que ejecuta peticiones en hilo
     *
     * @param context
     * @param taskQueue
     * @param url
     * @param listener
     */
    public static void getListaRawDatos(final Context context, TaskSyncReaderQueue taskQueue, String url, final HashMap<String, String> paramsConnection, final String type, final ApiClient24SymbolsDelegateDataBase delegateDB,
                                        final ConnectionManagerRawListener listener) {
        // Same download as getListaDatos but with no parsing or database work. The listener gets
        // the body as a String even when its status is not 200.
        AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {
            @SuppressWarnings("rawtypes")
            @Override
            protected Object doInBackground(String... params) {
                Log.d(TAG, "Start get Json");
                String data;
                if (paramsConnection != null) {
                    data = Connection.getStringFromUrlWithParams(context, params[0], paramsConnection, "POST");
                } else {
                    data = Connection.getStringFromUrl(context, params[0]);
                }
                // The status is read only to decide whether to send a trace. A body that is not
                // JSON, or has no integer status, makes the task return null instead of the body.
                try {
                    if (data != null && (getPetitionStatus(data) != 200)) {
                        sendTrace(context, params[0], data);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing JSON-->" + params[0]);
                    e.printStackTrace();
                    return null;
                }
                return data;
            }

            protected void onPostExecute(Object result) {
                // Runs on the UI thread with the String body or null.
                listener.onSendData(result);
                super.onPostExecute(result);
            }

        };

        // Registers the task under its URL and starts the queue, as getListaDatos does.
        taskQueue.addTask(task, url);
        taskQueue.start();

    }

    /**
     * metodo para enviar datos de sincronización al servidor, usando los parametros que nos provee el objeto SyncReader pasado como parametro.
     *
     * @param context
     * @param taskQueue
     * @param sync
     * @param type
     * @param delegateDB
     * @param listener
     */
    public static void sendSyncServer(final Context context, TaskSyncReaderQueue taskQueue, final SyncReader sync, final String type, final ApiClient24SymbolsDelegateDataBase delegateDB,
                                      final ConnectionManagerSyncReaderListener listener) {
        AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            protected Object doInBackground(String... params) {
                Log.d(TAG, "Start get Json");
                String data = null;
                // With a null sync nothing is sent and data stays null, so the task returns null.
                if (sync != null) {
                    // type chooses which SyncReader parameter set to post, compared ignoring case.
                    // An unrecognised type posts this empty map.
                    HashMap paramsConnection = new HashMap<>();
                    if (type.equalsIgnoreCase("Session")) {
                        paramsConnection = sync.getSessionParams();
                    } else if (type.equalsIgnoreCase("Bookmark")) {
                        paramsConnection = sync.getBookmarkParams();
                    } else if (type.equalsIgnoreCase("Highlight")) {
                        paramsConnection = sync.getHighlightParams();
                    } else if (type.equalsIgnoreCase("Subscription")) {
                        paramsConnection = sync.getSubscriptionParams();
                    } else if (type.equalsIgnoreCase("Event")) {
                        paramsConnection = sync.getEventParams();
                    }

                    // Always sent as POST to params[0], whatever the type.
                    data = Connection.getStringFromUrlWithParams(context, params[0], paramsConnection, "POST");
                }

                List resultList = null;

                if (data != null) {
                    try {
                        JSONObject res = new JSONObject(data);
                        // The stored sync record is deleted before the response is interpreted, so
                        // a later failure leaves it removed anyway. For example, a Highlight reply
                        // whose data is not an integer throws after the delete, and the task
                        // returns null.
                        if (res.getInt("status") == 200) {
                            boolean deleted = delegateDB.deleteSyncPetitionInDB(sync);
                            Log.d(TAG, "Sync Petition deleted from DB: " + deleted);
                            if (type.equalsIgnoreCase("Subscription")) {
                                // Subscription replies are parsed with the User model rather than
                                // with the type passed in.
                                resultList = JSONParser.getObjetosString(data, context, "User");
                                return resultList;
                            } else if (type.equalsIgnoreCase("Highlight")) {
                                // The integer in data becomes the highlight's new ID as text, so
                                // data 57 gives "57". The updated SyncReader is returned.
                                sync.setNewHighlightID(String.valueOf(res.getInt("data")));
                                return sync;
                            } else {
                                // Other types report only whether the database delete succeeded.
                                return deleted;
                            }
                        } else {
                            // A non-200 reply keeps the sync record in the database, sends a trace
                            // and reports false.
                            sendTrace(context, params[0], data);
                            return false;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing JSON sendSyncServer-->" + params[0]);
                        e.printStackTrace();
                    }
                }
                // Reached when sync was null, the download returned null, or the JSON could not be
                // read.
                return null;
            }

            protected void onPostExecute(Object result) {
                listener.onSendSync(result);
                super.onPostExecute(result);
            }
        };
        // Unlike the other methods, the queue key comes from the SyncReader itself, so sync must
        // not be null here.
        taskQueue.addTask(task, sync.getUrlPetition());
        taskQueue.start();

    }

    /**
     * Obtiene el estatus de una respuesta a partir del JSON.
     *
     * @param data
     *            respuesta del WS en JSONString
     * @return int
     * @throws JSONException
     */
    private static int getPetitionStatus(String data) throws JSONException {
        // Throws JSONException when the body is not a JSON object or has no integer status.
        // Callers handle this differently: getListaRawDatos returns null, and sendTrace falls back
        // to -1.
        JSONObject obj = new JSONObject(data);
        return obj.getInt("status");
    }

    /**
     * Obtiene un valor especifico a partir de un JSON en String
     *
     * @param data
     *            respuesta del WS en JSONString
     * @param key
     *            clave a la qie se le desea obtener el valor
     * @return
     */
    private static String getValueFromJsonString(String data, String key) {
        // Returns the value of key inside the top-level data object. It returns null when the body
        // cannot be parsed, when data is missing or not an object, or when the key is missing.
        // getString turns a numeric value into its text.
        JSONObject jSONObject = JSONParser.getJSONfromString(data);
        if (jSONObject == null) {
            return null;
        }
        try {
            JSONObject subJson = jSONObject.getJSONObject("data");
            return subJson.getString(key);
        } catch (JSONException e) {
            Log.w(TAG, "Error getting value for " + key);
        }
        return null;
    }

    /**
     * Status 401 sends only the logout broadcast. Any other code, including -1 when the status
     * cannot be read, sends a trace broadcast. Both action names start with the app's package
     * name, so receivers must register with that prefix.
     */
    private static void sendTrace(Context context, String url, String data) {
        int code = -1;
        try {
            code = getPetitionStatus(data);
        } catch (JSONException ignore) {
        }

        if (code == 401) {
            Intent in = new Intent();
            in.setAction(context.getPackageName() + ".intent.action.LOGOUT");
            context.sendBroadcast(in);
        } else {
            // The trace carries the request URL, the current epoch time in milliseconds and the
            // full response body, sent under the TRACE extra.
            String msg = "Request: " + url + "\n Time: " + new Date().getTime() + "\n Response: " + data;
            Intent intent = new Intent();
            intent.setAction(context.getPackageName() + ".intent.action.TRACE");
            intent.putExtra("TRACE", msg);
            context.sendBroadcast(intent);
        }
    }
}
