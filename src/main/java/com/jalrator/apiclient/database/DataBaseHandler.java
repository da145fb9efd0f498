/*
 * Stores two kinds of records in one SQLite database: cached request results in the Petition
 * table, keyed by their URL, and pending reader sync entries in the SyncReader table, which rows
 * are matched by their timestamp text. The synchronous methods open the helper's database on each
 * call and copy values between ContentValues or Cursor columns and Petition or SyncReader objects.
 * The background wrappers run those same methods in an AsyncTask. They keep the most recent task
 * of each kind in a static field, so cancelTasks can stop it, and they report lookups to a
 * ConnectionDatabaseManagerListener on the main thread.
 */
package com.jalrator.apiclient.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.jalrator.apiclient.model.Petition;
import com.jalrator.apiclient.model.SyncReader;

import java.util.ArrayList;
import java.util.List;

/**
 * The helper builds the schema lazily: the tables are created on the first getReadableDatabase or
 * getWritableDatabase call, not in the constructor.
 */
public class DataBaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
     * onUpgrade drops both tables, so every stored row is lost.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "24symbolsApiDB";
    private static final String TABLE_PETITION = "Petition";
    private static final String TABLE_SYNC_READER = "SyncReader";

    private static final String TAG = "DataBaseHandler";
    private Context context;

    /**
     * Petition column names, declared in table order: url, lastPetition, cache, type, json.
     * Because of that order, the SELECT * reads in getAllPetitions can use cursor indices 0 to 4.
     */
    private static final String KEY_URL = "url";
    private static final String KEY_LAST_PETITION = "lastPetition";
    private static final String KEY_CACHE = "cache";
    private static final String KEY_TYPE = "type";
    private static final String KEY_JSON = "json";

    /**
     * SyncReader column names. The id column comes first, so any SELECT * on this table puts url
     * at index 1 and timestamp at index 18, one higher than in the explicit projection of
     * getSyncPetitionByTimestamp.
     */
    private static final String KEY_SYNC_ID ="id";
    private static final String KEY_SYNC_URL ="url";
    private static final String KEY_SYNC_AUTH_TOKEN ="auth";
    private static final String KEY_SYNC_EDITION_ID ="editionId";
    private static final String KEY_SYNC_CHAPTER_ID ="chapterId";
    private static final String KEY_SYNC_START_OFFSET ="startOffset";
    private static final String KEY_SYNC_END_OFFSET ="endOffset";
    private static final String KEY_SYNC_PERCENT ="percent";
    private static final String KEY_SYNC_NOTE ="note";
    private static final String KEY_SYNC_TEXT ="text";
    private static final String KEY_SYNC_CONTENT ="content";
    private static final String KEY_SYNC_HL_ID ="hl_id";
    private static final String KEY_SYNC_VERSION ="version";
    private static final String KEY_SYNC_TIMEZONE ="timezone";
    private static final String KEY_SYNC_TYPE ="type";
    private static final String KEY_SYNC_PURCHASE="purchase";
    private static final String KEY_SYNC_PRODUCT="product";
    private static final String KEY_SYNC_USER_ID ="userID";
    private static final String KEY_SYNC_TIMESTAMP ="timestamp";




    /**
     * Only records the context and the fixed name and version; nothing is opened until a database
     * getter is called.
     */
    public DataBaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called once by SQLiteOpenHelper when the database file has no tables, and again from
        // onUpgrade after the drops.
        createPetitionTable(db);

    }

    /**
     * Despite its name, creates both tables. Calling it on a database that already has them fails,
     * because CREATE TABLE here has no IF NOT EXISTS.
     */
    public void createPetitionTable(SQLiteDatabase db){
        // url is the primary key, so at most one row exists per URL; every other column is TEXT,
        // including the numeric last-petition time.
        String table = "CREATE TABLE " + TABLE_PETITION + "("
                + KEY_URL + " TEXT PRIMARY KEY,"
                + KEY_LAST_PETITION + " TEXT,"
                + KEY_CACHE + " TEXT,"
                + KEY_TYPE + " TEXT,"
                + KEY_JSON + " TEXT"
                  + ")";
        db.execSQL(table);

        // AUTOINCREMENT ids are never used for lookups; rows are found by timestamp, which has no
        // uniqueness constraint, so several rows may share one.
        table = "CREATE TABLE " + TABLE_SYNC_READER + "("
                + KEY_SYNC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_SYNC_URL + " TEXT,"
                + KEY_SYNC_AUTH_TOKEN + " TEXT,"
                + KEY_SYNC_EDITION_ID + " TEXT,"
                + KEY_SYNC_CHAPTER_ID + " TEXT,"
                + KEY_SYNC_START_OFFSET + " TEXT,"
                + KEY_SYNC_END_OFFSET + " TEXT,"
                + KEY_SYNC_PERCENT + " TEXT,"
                + KEY_SYNC_NOTE + " TEXT,"
                + KEY_SYNC_TEXT + " TEXT,"
                + KEY_SYNC_CONTENT + " TEXT,"
                + KEY_SYNC_HL_ID + " TEXT,"
                + KEY_SYNC_VERSION + " TEXT,"
                + KEY_SYNC_TIMEZONE + " TEXT,"
                + KEY_SYNC_TYPE + " TEXT,"
                + KEY_SYNC_PURCHASE + " TEXT,"
                + KEY_SYNC_PRODUCT + " TEXT,"
                + KEY_SYNC_USER_ID + " TEXT,"
                + KEY_SYNC_TIMESTAMP + " TEXT"
                + ")";
        db.execSQL(table);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PETITION);
        // Both drops must run before onCreate, otherwise the CREATE TABLE statements would fail on
        // tables that still exist; the upgrade keeps no data across versions.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SYNC_READER);

        // Create tables again
        onCreate(db);
    }

    /**
     * Removes all rows but keeps both tables, then closes the connection; a later
     * getReadableDatabase or getWritableDatabase call opens it again.
     */
    public void clearDatabase(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PETITION, null, null);
        db.delete(TABLE_SYNC_READER, null, null);
        db.close();
    }

    /**
     * Inserts a new row only. Since url is the primary key, a second addPetition for the same URL
     * makes insert return -1 and leaves the old row untouched; use updatePetition for existing
     * URLs.
     */
    public void addPetition(Petition petition) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_URL, petition.getUrlPetition()); // petition URL
        values.put(KEY_LAST_PETITION, petition.getLastPetition()); // petition last timestamp
        values.put(KEY_CACHE, petition.getCacheHash()); // petition cache
        values.put(KEY_TYPE, petition.getPetition_Type()); // petition type
        values.put(KEY_JSON, petition.getJson()); // petition json

        // Inserting Row
        db.insert(TABLE_PETITION, null, values);
    }

    /**
     *  Insertar petition a BD en background
     * */
    public static AsyncTask<Petition, Void, Boolean> insertPetition;
    /**
     * Runs addPetition when add is true and updatePetition otherwise, off the main thread. Each
     * call replaces the static insertPetition reference, so cancelTasks can only reach the most
     * recently started task.
     */
    public void add_update_PetitionDB_background(final Petition petition, final Boolean add) {

        insertPetition = new AsyncTask<Petition, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Petition... params) {

                try {
                    // A null add fails when unboxed here; that exception is caught below like any
                    // database error and the task yields false.
                    if(add){
                        addPetition(params[0]);
                    }else{
                        updatePetition(params[0]);
                    }

                    // True means only that no exception was thrown; a failed insert (-1) or an
                    // update that matched zero rows still reports true.
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "Error guardando datos de petition en BD " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            }

            // The result is not passed anywhere, so callers get no notice of success or failure.
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }

        }.execute(petition);
    }



    /**
     * Looks up the single row whose url equals the argument. It returns null when no row matches,
     * and closes the cursor on both paths.
     */
    public Petition getPetition(String url) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_PETITION,
                new String[] { KEY_URL, KEY_LAST_PETITION ,KEY_CACHE,KEY_TYPE, KEY_JSON}, KEY_URL + "=?",
                new String[]{ String.valueOf(url) }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            Petition petition = new Petition();
            petition.setUrlPetition(cursor.getString(0));
            // lastPetition is stored as text and must parse as a decimal long; a null or
            // non-numeric value makes Long.parseLong throw NumberFormatException before the cursor
            // is closed.
            petition.setLastPetition(Long.parseLong(cursor.getString(1)));
            petition.setCacheHash(cursor.getString(2));
            petition.setPetition_Type(cursor.getString(3));
            petition.setJson(cursor.getString(4));
            cursor.close();

            return petition;
        }
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     *  Obtener petition dada por el URL desde BD en background
     * */
    public static AsyncTask<String, Void, List<Petition>> getPetition;
    /**
     * Runs getPetition in the background and hands the result to the listener. The task ignores
     * its execute parameter and uses the captured urlPetition, which is the same value.
     */
    public void getListaPetitionFromDB(final String urlPetition, final ConnectionDatabaseManagerListener DatabaseListener){


        getPetition = new AsyncTask<String, Void, List<Petition>>() {

            protected List<Petition> doInBackground(String... params) {



                List<Petition> listPetition = new ArrayList<Petition>();
                // This call is the instance method, not the static AsyncTask field of the same
                // name; Java resolves it by the parentheses.
                Petition petition = getPetition(urlPetition);
                // The list always has exactly one element, and that element is null when no row
                // matched. Listeners must check it rather than rely on the list being empty.
                listPetition.add(petition);

                return listPetition;
            }

            @Override
            protected void onPostExecute(List< Petition > listaPetition) {
                // onPostExecute runs on the main thread. If the task is cancelled, it is not
                // called, so the listener never hears back.
                DatabaseListener.onDatabaseFinish(listaPetition);
            }

        }.execute(urlPetition);



    }

    // Getting All Petitions
    public List<Petition> getAllPetitions() {
        // Reads every Petition row in the order SQLite returns them, which is unspecified without
        // ORDER BY; an empty table yields an empty list.
        List<Petition> pageList = new ArrayList<Petition>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_PETITION;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        try {
            if (cursor.moveToFirst()) {
                do {
                    Petition page = new Petition();

                    page.setUrlPetition(cursor.getString(0));
                    // Same parse rule as in getPetition; one bad lastPetition value aborts the
                    // whole read, but the finally block still closes the cursor.
                    page.setLastPetition(Long.parseLong(cursor.getString(1)));
                    page.setCacheHash(cursor.getString(2));
                    page.setPetition_Type(cursor.getString(3));
                    page.setJson(cursor.getString(4));

                    // Adding petition to list
                    pageList.add(page);
                } while (cursor.moveToNext());
            }
        } finally { // this gets called even if there is an exception somewhere above
            cursor.close();
        }

        // return petition list
        return pageList;
    }

    // Updating single petition
    public int updatePetition(Petition petition) {
        // Rewrites all five columns of the row whose url matches petition's URL and returns the
        // number of rows changed: 1 when the URL exists, 0 when it does not, in which case nothing
        // is inserted.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_URL, petition.getUrlPetition()); // petition URL
        values.put(KEY_LAST_PETITION, petition.getLastPetition()); // petition last timestamp
        values.put(KEY_CACHE, petition.getCacheHash()); // petition cache
        values.put(KEY_TYPE, petition.getPetition_Type()); // petition type
        values.put(KEY_JSON, petition.getJson()); // petition json


        // updating row
        return db.update(TABLE_PETITION, values, KEY_URL + " = ?",
                new String[] { String.valueOf(petition.getUrlPetition()) });
    }

    /**
     * Counts by fetching every row and asking the cursor for its size, so the cost grows with the
     * table rather than using SQL COUNT.
     */
    public int getPetitionsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_PETITION;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        // return count
        return count;
    }

    // Deleting single petition
    public void deletePetition(Petition petition) {
        // Deletes by URL; because url is the primary key, at most one row goes, and an unknown URL
        // deletes nothing silently.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PETITION, KEY_URL + " = ?",
                new String[] { String.valueOf(petition.getUrlPetition()) });
    }



    /**
     * Inserts a new SyncReader row with a fresh id. It returns false only when insert reports -1.
     * Duplicate timestamps are accepted, which later makes timestamp-based update and delete touch
     * every matching row.
     */
    public boolean addSyncPetition(SyncReader petition) {

        boolean result = false;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SYNC_URL, petition.getUrlPetition()); //  URL
        values.put(KEY_SYNC_AUTH_TOKEN, petition.getAuthToken());
        values.put(KEY_SYNC_EDITION_ID, petition.getEditionId());
        values.put(KEY_SYNC_CHAPTER_ID, petition.getChapterId());
        values.put(KEY_SYNC_START_OFFSET, petition.getStartOffset());
        values.put(KEY_SYNC_END_OFFSET, petition.getEndOffset());
        values.put(KEY_SYNC_PERCENT, petition.getPercent());
        values.put(KEY_SYNC_NOTE, petition.getNote());
        values.put(KEY_SYNC_TEXT, petition.getText());
        values.put(KEY_SYNC_CONTENT, petition.getContent());
        values.put(KEY_SYNC_HL_ID, petition.getTmpHighlightID());

        values.put(KEY_SYNC_VERSION, petition.getVersion());
        values.put(KEY_SYNC_TIMEZONE, petition.getTimezone());
        values.put(KEY_SYNC_TYPE, petition.getType());
        values.put(KEY_SYNC_PURCHASE, petition.getPurchaseJson());
        values.put(KEY_SYNC_PRODUCT, petition.getProductJson());
        values.put(KEY_SYNC_USER_ID, petition.getUserId());
        values.put(KEY_SYNC_TIMESTAMP, petition.getTimestamp());


        // Inserting Row
        long insert = db.insert(TABLE_SYNC_READER, null, values);
        // SQLiteDatabase.insert returns the new row id, or -1 on error; any other value, including
        // 1 for the first row, counts as success.
        if(insert != -1){
            result = true;
        }

        return result;
    }

    public static AsyncTask<SyncReader, Void, Boolean> insertSyncPetition;
    /**
     * Same pattern as add_update_PetitionDB_background for SyncReader rows. The boolean from
     * addSyncPetition and the row count from updateSyncPetition are not inspected, so the task
     * reports true whenever no exception is thrown.
     */
    public void add_update_SynckPetitionDB_background(final SyncReader petition, final Boolean add) {

        insertSyncPetition = new AsyncTask<SyncReader, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(SyncReader... params) {

                try {
                    if(add){
                        addSyncPetition(params[0]);
                    }else{
                        updateSyncPetition(params[0]);
                    }

                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "Error guardando datos de synck petition en BD " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }

        }.execute(petition);
    }



    /**
     * Projects the columns explicitly, without id, so url is index 0 and timestamp index 17. If
     * several rows share the timestamp, only the first returned is read. No match gives null.
     */
    public SyncReader getSyncPetitionByTimestamp(String timestamp) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_SYNC_READER,
                new String[] { KEY_SYNC_URL, KEY_SYNC_AUTH_TOKEN ,KEY_SYNC_EDITION_ID,KEY_SYNC_CHAPTER_ID, KEY_SYNC_START_OFFSET,
                        KEY_SYNC_END_OFFSET, KEY_SYNC_PERCENT, KEY_SYNC_NOTE,
                        KEY_SYNC_TEXT, KEY_SYNC_CONTENT, KEY_SYNC_HL_ID, KEY_SYNC_VERSION,
                        KEY_SYNC_TIMEZONE,KEY_SYNC_TYPE,KEY_SYNC_PURCHASE, KEY_SYNC_PRODUCT, KEY_SYNC_USER_ID,  KEY_SYNC_TIMESTAMP}
                , KEY_SYNC_TIMESTAMP + "=?", new String[]{ String.valueOf(timestamp) }, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            SyncReader petition = new SyncReader();
            petition.setUrlPetition(cursor.getString(0));
            petition.setAuthToken(cursor.getString(1));
            petition.setEditionId(cursor.getString(2));
            petition.setChapterId(cursor.getString(3));
            petition.setStartOffset(cursor.getString(4));
            petition.setEndOffset(cursor.getString(5));
            petition.setPercent(cursor.getString(6));
            petition.setNote(cursor.getString(7));
            petition.setText(cursor.getString(8));
            petition.setContent(cursor.getString(9));
            petition.setTmpHighlightID(cursor.getString(10));
            petition.setVersion(cursor.getString(11));
            petition.setTimezone(cursor.getString(12));
            petition.setType(cursor.getString(13));
            petition.setPurchaseJson(cursor.getString(14));
            petition.setProductJson(cursor.getString(15));
            petition.setUserId(cursor.getString(16));
            petition.setTimestamp(cursor.getString(17));
            cursor.close();

            return petition;
        }
        if (cursor != null) cursor.close();
        return null;
    }



    /**
     * Unlike the other single-row readers, this returns an empty SyncReader rather than null when
     * the table has no rows, so callers cannot test for null to detect an empty queue.
     */
    public SyncReader getFirstSyncPetition() {
        SyncReader resultado = new SyncReader();
        String selectQuery = "SELECT  * FROM " + TABLE_SYNC_READER;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // moveToFirst on an empty cursor returns false, and the getCount check below then skips
        // the reads, so no column access happens without a row.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {

            resultado = new SyncReader();
            // Indices start at 1 because SELECT * includes id at index 0; for example, index 18 is
            // timestamp, the 19th column created.
            resultado.setUrlPetition(cursor.getString(1));
            resultado.setAuthToken(cursor.getString(2));
            resultado.setEditionId(cursor.getString(3));
            resultado.setChapterId(cursor.getString(4));
            resultado.setStartOffset(cursor.getString(5));
            resultado.setEndOffset(cursor.getString(6));
            resultado.setPercent(cursor.getString(7));
            resultado.setNote(cursor.getString(8));
            resultado.setText(cursor.getString(9));
            resultado.setContent(cursor.getString(10));
            resultado.setTmpHighlightID(cursor.getString(11));
            resultado.setVersion(cursor.getString(12));
            resultado.setTimezone(cursor.getString(13));
            resultado.setType(cursor.getString(14));
            resultado.setPurchaseJson(cursor.getString(15));
            resultado.setProductJson(cursor.getString(16));
            resultado.setUserId(cursor.getString(17));
            resultado.setTimestamp(cursor.getString(18));
        }
        cursor.close();

        return resultado;
    }



    /**
     *  Obtener SynckPetition dada por el TIMESTAMP desde BD en background
     * */
    public static AsyncTask<String, Void, List<SyncReader>> getSyncPetition;
    /**
     * Background wrapper for getSyncPetitionByTimestamp with the same contract as
     * getListaPetitionFromDB: one-element list, possibly holding null, delivered on the main
     * thread unless cancelled.
     */
    public void getListaSyncPetitionFromDB(final String timestamp, final ConnectionDatabaseManagerListener DatabaseListener){


        getSyncPetition = new AsyncTask<String, Void, List<SyncReader>>() {

            protected List<SyncReader> doInBackground(String... params) {



                List<SyncReader> listPetition = new ArrayList<SyncReader>();
                SyncReader petition = getSyncPetitionByTimestamp(timestamp);
                listPetition.add(petition);

                return listPetition;
            }

            @Override
            protected void onPostExecute(List< SyncReader > listaPetition) {
                DatabaseListener.onDatabaseFinish(listaPetition);
            }

        }.execute(timestamp);



    }

    // Getting All SynckPetition
    public List<SyncReader> getAllSyncPetitions() {
        // Reads every SyncReader row with SELECT *, using the same shifted indices as
        // getFirstSyncPetition; the id itself is never copied into the objects.
        List<SyncReader> pageList = new ArrayList<SyncReader>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SYNC_READER;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        try {
            if (cursor.moveToFirst()) {
                do {
                    SyncReader petition = new SyncReader();

                    petition.setUrlPetition(cursor.getString(1));
                    petition.setAuthToken(cursor.getString(2));
                    petition.setEditionId(cursor.getString(3));
                    petition.setChapterId(cursor.getString(4));
                    petition.setStartOffset(cursor.getString(5));
                    petition.setEndOffset(cursor.getString(6));
                    petition.setPercent(cursor.getString(7));
                    petition.setNote(cursor.getString(8));
                    petition.setText(cursor.getString(9));
                    petition.setContent(cursor.getString(10));
                    petition.setTmpHighlightID(cursor.getString(11));
                    petition.setVersion(cursor.getString(12));
                    petition.setTimezone(cursor.getString(13));
                    petition.setType(cursor.getString(14));
                    petition.setPurchaseJson(cursor.getString(15));
                    petition.setProductJson(cursor.getString(16));
                    petition.setUserId(cursor.getString(17));
                    petition.setTimestamp(cursor.getString(18));

                    // Adding petition to list
                    pageList.add(petition);
                } while (cursor.moveToNext());
            }
        } finally { // this gets called even if there is an exception somewhere above
            cursor.close();
        }

        // return petition list
        return pageList;
    }


    // Updating single SynckPetition
    public int updateSyncPetition(SyncReader petition) {
        // Rewrites every column except id on all rows whose timestamp equals petition's timestamp
        // and returns how many changed. With two rows sharing a timestamp, both receive the same
        // values and 2 is returned.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SYNC_URL, petition.getUrlPetition()); //  URL
        values.put(KEY_SYNC_AUTH_TOKEN, petition.getAuthToken());
        values.put(KEY_SYNC_EDITION_ID, petition.getEditionId());
        values.put(KEY_SYNC_CHAPTER_ID, petition.getChapterId());
        values.put(KEY_SYNC_START_OFFSET, petition.getStartOffset());
        values.put(KEY_SYNC_END_OFFSET, petition.getEndOffset());
        values.put(KEY_SYNC_PERCENT, petition.getPercent());
        values.put(KEY_SYNC_NOTE, petition.getNote());
        values.put(KEY_SYNC_TEXT, petition.getText());
        values.put(KEY_SYNC_CONTENT, petition.getContent());
        values.put(KEY_SYNC_HL_ID, petition.getTmpHighlightID());

        values.put(KEY_SYNC_VERSION, petition.getVersion());
        values.put(KEY_SYNC_TIMEZONE, petition.getTimezone());
        values.put(KEY_SYNC_TYPE, petition.getType());
        values.put(KEY_SYNC_PURCHASE, petition.getPurchaseJson());
        values.put(KEY_SYNC_PRODUCT, petition.getProductJson());
        values.put(KEY_SYNC_USER_ID, petition.getUserId());
        values.put(KEY_SYNC_TIMESTAMP, petition.getTimestamp());

        // updating row
        return db.update(TABLE_SYNC_READER, values, KEY_SYNC_TIMESTAMP + " = ?",
                new String[] { String.valueOf(petition.getTimestamp()) });
    }

    /**
     * Counts SyncReader rows the same way getPetitionsCount does, by loading them all into a
     * cursor.
     */
    public int getSyncPetitionsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_SYNC_READER;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        // return count
        return count;
    }

    // Deleting single SynckPetition
    public boolean deleteSyncPetition(SyncReader petition) {
        // Returns true when at least one row was removed. Since timestamp is not unique, a call
        // can delete several rows, for example 3 rows sharing one timestamp gives deleteResult 3
        // and still just true.
        boolean delete = false;
        SQLiteDatabase db = this.getWritableDatabase();
        int deleteResult = db.delete(TABLE_SYNC_READER, KEY_SYNC_TIMESTAMP + " = ?",
                new String[] { String.valueOf(petition.getTimestamp()) });

        if(deleteResult != 0){
            delete = true;
        }
        return delete;
    }

    /**
     *  Cancelar todos los taks si estan activos
     * */
    public void cancelTasks() {
        // Each field holds only the most recent task of its kind, shared by all instances because
        // the fields are static. cancel(true) may interrupt a running task, and a cancelled lookup
        // skips onPostExecute, so its listener is never called.
        if (insertPetition != null && insertPetition.getStatus() != AsyncTask.Status.FINISHED) {
            insertPetition.cancel(true);
        }
        if (getPetition != null && getPetition.getStatus() != AsyncTask.Status.FINISHED) {
            getPetition.cancel(true);
        }

        if (insertSyncPetition != null && insertSyncPetition.getStatus() != AsyncTask.Status.FINISHED) {
            insertSyncPetition.cancel(true);
        }
        if (getSyncPetition != null && getSyncPetition.getStatus() != AsyncTask.Status.FINISHED) {
            getSyncPetition.cancel(true);
        }

    }

    /**
     *  Simple Interface.
     *  Define las acciones a realizar
     *  después de terminar las acciones con la BD
     * */
    public interface ConnectionDatabaseManagerListener {
        /**
         * Receives a List of Petition or SyncReader objects from the lookup wrappers, always with
         * one possibly-null element. Its element type is unchecked, so each implementation must
         * know which wrapper it was passed to.
         */
        void onDatabaseFinish(List<?> results);
    }

}
