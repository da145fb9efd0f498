/*
 * Stores downloaded editions, their book records and resource files as JSON in internal storage,
 * through an InternalStorage scoped by the logged-in user's id. Editions and books are filed under
 * the book id as a string, and updates delete the stored edition file and write it again. Reading
 * parses the stored JSON back into an Edition marked complete. The background variants run the
 * same work in an AsyncTask, and the listing variant hands its result to a DownloadsManager
 * listener.
 */
package com.fenteno.androidapp.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.database.InternalStorage;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class InternalStorageManager {

    private Context context;
    private Gson gson;
    private InternalStorage is;

    public InternalStorageManager(Context context){
        this.context = context;
        is = new InternalStorage(context ,String.valueOf(((AppApplication)context.getApplicationContext()).getMyUser().getId()));
        gson = new Gson();
    }

    // Save in internal storage
    public void saveEditionInternalStorage(Edition edition) {
        String result = is.saveJsonFormat(edition).getJson();
        is.saveEditionToInternalFile(result, String.valueOf(edition.getBook().getId()));
    }

    // Replace the stored edition
    public void updateEditionInternalStorage(Edition edition){
        // onlyEdition true keeps the book file and the resources; only the edition JSON is
        // replaced.
        deleteEditionInternalStorage(edition.getBook().getId(), true);
        saveEditionInternalStorage(edition);
    }

    // Save only the Book
    public void saveBookInternalStorage(Book book) {
        String json = gson.toJson(book);
        // Wraps the Gson output under a book key, for example {book:{...}}.
        String jsonResult = "{book:" + json + "}";
        is.saveBookToInternalFile(jsonResult, String.valueOf(book.getId()));
    }

    // Internal file name for an edition resource
    public String getEditionResourceNameInternalStorage(String url) {
        return is.saveEditionResourceToInternalFileName(url);
    }

    // Update changes in background
    public void updateEditionInternalStorageBackground(final Edition editionDownloaded){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Same as updateEditionInternalStorage but on a worker thread, with no callback
                // telling the caller when it finishes.
                deleteEditionInternalStorage(editionDownloaded.getBook().getId(), true);
                saveEditionInternalStorage(editionDownloaded);
                return null;
            }
        }.execute();
    }

    public boolean deleteEditionInternalStorage(int idEdition, boolean onlyEdition){
        // With onlyEdition true, only the edition file's result is returned. Otherwise the book
        // file is deleted only if the edition deletion succeeded, and resources only if both did.
        // Example: edition deleted but book file not deleted returns false and leaves the
        // resources. The resource deletion's result is not returned.
        boolean success = is.deleteEditionFromInternalFile(String.valueOf(idEdition));
        if(onlyEdition)
            return success;
        else {
            if(success){
                success = is.deleteBookFromInternalFile(String.valueOf(idEdition));
                if(success){
                    // Delete Edition Resources
                    is.deleteEditionResourceToInternalFileName(String.valueOf(idEdition));
                }
            }
            return success;
        }

    }

    public boolean existEditionInternalStorage(int idEdition){
        return is.checkFileFromInternalFile(String.valueOf(idEdition));
    }

    public Edition getEditionInternalStorage(int idEdicion){
        String edicion = is.readFromInternalFile(String.valueOf(idEdicion));
        if(edicion != null){
            // A missing file, a null parse or an empty list all return null.
            List<?> lista = JSONParser.getObjetosString(edicion, context, "Edition");
            if(lista != null){
                if (Utils.checkLista(lista)) {
                    Edition edi = ((Edition) lista.get(0));
                    edi.setComplete(true);
                    return edi;
                }
            }
        }
        return null;
    }

    public List<Edition> getAllEditionBookInternalStorage(){
        return is.readAllEditionBookFromInternalFile();
    }

    public void getAllEditionBookInternalStorageInBackground(final DownloadsManager.DownloadManagerListener listener){
        new AsyncTask<Void, Void, List<?>>() {
            @Override
            protected List<?> doInBackground(Void... voids) {
                return getAllEditionBookInternalStorage();
            }

            @Override
            protected void onPostExecute(List<?> editions) {
                // Called on the main thread with whatever list was read.
                listener.onGetAllDownloads(editions);
            }
        }.execute();
    }
}
