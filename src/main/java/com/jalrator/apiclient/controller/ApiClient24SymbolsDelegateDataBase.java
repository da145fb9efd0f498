/*
 * Wraps DataBaseHandler for two stores: cached responses keyed by URL, held as Petition records
 * with JSON and a cache hash, and pending sync records, held as SyncReader. Most methods first
 * check that the handler exists, since a failure while creating it is caught and logged and leaves
 * it null; they then return null, an empty list or false. checkPetitionInDB turns a cached entry
 * into model objects with JSONParser. checkAddPetitionInDB stores a response and reports whether
 * it differs from the cached one by comparing cache hashes.
 */
package com.jalrator.apiclient.controller;

import android.content.Context;
import android.util.Log;

import com.jalrator.apiclient.database.DataBaseHandler;
import com.jalrator.apiclient.model.Petition;
import com.jalrator.apiclient.model.SyncReader;
import com.jalrator.apiclient.parser.JSONParser;

import java.util.ArrayList;
import java.util.List;

public class ApiClient24SymbolsDelegateDataBase {

    private static final String TAG = "ApiClient24SymbolsDelegateDataBase";
    /**
     * Stays null when the constructor's creation attempt throws.
     */
    private DataBaseHandler db;
    private Context context;

    protected ApiClient24SymbolsDelegateDataBase(Context context) {
        super();
        this.context = context;
        try {
            db = new DataBaseHandler(context);
        } catch (Exception e) {
            Log.e(TAG, "Exception was caught creating DataBase "+ e.getMessage());
        }
    }

    /**
     * At most one Petition comes back from getPetitionFromDB; its JSON is parsed according to its
     * petition type. Returns null when nothing is cached, rather than an empty list.
     */
    public List<?> checkPetitionInDB(Context context, String string_url, boolean dataBaseEnabled) {
        List<?> objetos = null;
        List<?> list_petition_DB = getPetitionFromDB(context, string_url, dataBaseEnabled);
        if (list_petition_DB != null) {
            if (list_petition_DB.size() > 0) {
                Petition petition = (Petition) list_petition_DB.get(0);
                Log.d(TAG, "Start Parse petition DB: " + petition.getPetition_Type());
                objetos = JSONParser.getObjetosString(petition.getJson(), context, petition.getPetition_Type());
            }
        }
        return objetos;
    }

    /**
     * Returns null, not an empty list, when caching is off, the handler is missing, or the URL has
     * no entry; a hit is wrapped in a one-element list.
     */
    public List<?> getPetitionFromDB(final Context context, String url, boolean dataBaseEnabled){
        List<Petition> petitionDB = null;
        if (dataBaseEnabled) {
            if (db != null) {
                Petition petition = db.getPetition(url);
                if (petition != null) {
                    petitionDB = new ArrayList<Petition>();
                    petitionDB.add(petition);
                }
            }
        }
        return petitionDB;
    }

    public void cancelTasks (){
        db.cancelTasks();
    }

    void clearDatabase(){
        db.clearDatabase();
    }



    /////
    /////SYNC
    /////


    public Boolean addSyncPetitionInDB(SyncReader sync){
        // Timestamps detect duplicates: if a record with the same timestamp is already stored,
        // nothing is added and false is returned. The result is also false when the handler is
        // missing.
        Boolean insert = false;
        if (db != null) {
            SyncReader syncDB = db.getSyncPetitionByTimestamp(sync.getTimestamp());
            if (syncDB == null) {
                insert = db.addSyncPetition(sync);
            }
            else {
                Log.d(TAG, "SyncPetition already in DB");
            }
        }
        return insert;

    }

    public Boolean deleteSyncPetitionInDB(SyncReader sync){
        Boolean delete = false;
        if (db != null) {
            delete = db.deleteSyncPetition(sync);
        }
        return delete;

    }

    /**
     * The type is compared case-insensitively against each record's type. For example, type
     * "session" keeps the records typed "Session", while "all" or any other string returns the
     * full list. The result is a new empty list when there is no handler or no record.
     */
    public List<SyncReader> getAllSyncPetitionInDB(String type){
        List<SyncReader> listFinal = new ArrayList<SyncReader>();
        List<SyncReader> list = new ArrayList<SyncReader>();
        List<SyncReader> listBookmark = new ArrayList<SyncReader>();
        List<SyncReader> listHighlight = new ArrayList<SyncReader>();
        List<SyncReader> listSession = new ArrayList<SyncReader>();
        if (db != null) {
            list = db.getAllSyncPetitions();
        }
        if (list.size() > 0) {
            if (type.equalsIgnoreCase("Bookmark")) {
                for (SyncReader sync : list) {
                    if (sync.getType().equalsIgnoreCase("Bookmark")) {
                        listBookmark.add(sync);
                    }
                }
                listFinal = listBookmark;
            }
            else if (type.equalsIgnoreCase("Highlight")) {
                for (SyncReader sync : list) {
                    if (sync.getType().equalsIgnoreCase("Highlight")) {
                        listHighlight.add(sync);
                    }
                }
                listFinal = listHighlight;
            }
            else if (type.equalsIgnoreCase("Session")) {
                for (SyncReader sync : list) {
                    if (sync.getType().equalsIgnoreCase("Session")) {
                        listSession.add(sync);
                    }
                }
                listFinal = listSession;
            }
            else {
                listFinal = list;
            }
        }
        return listFinal;

    }

    /**
     * Returns true when the response is new or changed and false when it matches the cache. A
     * missing entry is added, passing true to the handler. An existing entry is rewritten in both
     * cases, passing false. With no handler nothing is stored and true is returned.
     */
    public Boolean checkAddPetitionInDB(Petition petition) {

        Boolean bool = true;
        if (db != null) {
            Petition petitionDB = db.getPetition(petition.getUrlPetition());
            Log.w("AAAAAA", "Petition: " + petition.getUrlPetition());
            if (petitionDB == null) {
                Log.w("AAAAAA", "petitionDB NULL");
                db.add_update_PetitionDB_background(petition, true);
                bool = true;
            } else {
                Log.w("AAAAAA", "petitionDB: " + petitionDB.getUrlPetition());
                // A stored hash of null always counts as changed. For example, stored "ab12"
                // against incoming "AB12" compares equal, so the method returns false.
                if ((petitionDB.getCacheHash() == null) || (!petitionDB.getCacheHash().equalsIgnoreCase(petition.getCacheHash()))) {
                    db.add_update_PetitionDB_background(petition, false);
                    bool = true;
                }
                else {
                    db.add_update_PetitionDB_background(petition, false);
                    bool = false;
                }
            }
        }

        return bool;
    }
}
