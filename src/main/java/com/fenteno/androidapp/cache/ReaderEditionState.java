/*
 * Persists one Edition in a private SharedPreferences file so it can be restored later: the
 * Edition is serialized to JSON and saved together with a flag. existEditionState reads only the
 * flag, restoreEditionState parses the JSON back, and removeEditionState deletes both keys. Saving
 * happens on an AsyncTask, so a call to existEditionState right after saveEditionState may still
 * see false.
 */
package com.fenteno.androidapp.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.database.InternalStorage;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class ReaderEditionState {
    public static final String TAG = "ReaderEditionState";
    private static final String PREFERENCES_NAME = "ReaderEditionState";
    private static final String PREFERENCES_KEY = "EditionState";
    private static final String PREFERENCES_BOOLEAN_KEY = "EditionState_Boolean";

    public static void saveEditionState(final Context context, final Edition edition){
        // A null edition is ignored and leaves any earlier saved state in place.
        if (edition != null) {
            AsyncTask<Void, Void,Void> getBackground = new AsyncTask<Void, Void,Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    SharedPreferences mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = mPrefs.edit();
                    InternalStorage intStorage = new InternalStorage(context, null);
                    // The JSON text comes from InternalStorage.saveJsonFormat and is what
                    // restoreEditionState later parses as an Edition.
                    String jsonValue = intStorage.saveJsonFormat(edition).getJson();
                    prefsEditor.putString(PREFERENCES_KEY, jsonValue);
                    prefsEditor.putBoolean(PREFERENCES_BOOLEAN_KEY, true);
                    // JSON and flag go in one commit, so readers see both or neither.
                    prefsEditor.commit();

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    Log.d(TAG, "Edition restore saved");
                }
            };

            getBackground.execute();
        }
    }

    public static boolean existEditionState(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean exist = mPrefs.getBoolean(PREFERENCES_BOOLEAN_KEY, false);
        return exist;
    }

    public static Edition restoreEditionState(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // When nothing was saved the parser receives an empty string, and edition stays null
        // unless checkLista accepts the result.
        String jsonInfo = mPrefs.getString(PREFERENCES_KEY, "");
        List editions = JSONParser.getObjetosString(jsonInfo, context, "Edition");
        Edition edition = null;
        if(Utils.checkLista(editions)){
            // Only the first parsed element is used.
            edition = (Edition)editions.get(0);
            if (edition != null)
                Log.d(TAG, "Edition restore: " + edition.getBook().getTitle());
        }

        return edition;
    }

    public static void removeEditionState(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.remove(PREFERENCES_KEY);
        prefsEditor.remove(PREFERENCES_BOOLEAN_KEY);
        // commit runs synchronously on the calling thread, so the state is gone when this method
        // returns.
        prefsEditor.commit();
        Log.d(TAG, "Edition restore REMOVED");
    }

}
