/*
 * Keeps the signed-in user and that user's download records in a local SQLite database through
 * SQLiteOpenHelper. The user table holds profile rows written by addUser and read back by column
 * position in getUserDetails. The downloads table stores each Edition's JSON, request URL and
 * completion flag, keyed by book id and user token. The plain methods run the SQL directly, and
 * the background variants wrap them in AsyncTasks that report to a DatabaseListener on the main
 * thread. The task references sit in static fields so that cancelTasks can stop them.
 */
package com.fenteno.androidapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.User;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    private final static String TAG = "DatabaseHandler24Symbols";
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 5;

    // Database Name
    private static final String DATABASE_NAME = "24symbolsDB";

    // Login table name
    private static final String TABLE_LOGIN = "user";
    // Downloads table name
    private static final String TABLE_DOWNLOADS = "downloads";

    // Login Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_READINGS = "readings";
    private static final String KEY_PROFILE_PATH = "profilePath";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_API_VERSION = "api_version";
    private static final String KEY_PREMIUM = "premium";
    private static final String KEY_WEB = "web";
    private static final String KEY_GENDER = "sex";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_NAME = "name";
    private static final String KEY_SURNAME = "surname";
    private static final String KEY_INVITATION_TOKEN = "invitation_token";
    private static final String KEY_PROMOTION_ACTIVE = "promotion_active";
    private static final String KEY_CAN_BE_PREMIUM = "can_be_premium";
    private static final String KEY_SHOW_CATEGORIES = "show_categories";
    private static final String KEY_SHOW_SEARCH = "show_search";

    // Downloads Table Columns names
    private static final String KEY_DOWNLOADS_ID = "id";
    private static final String KEY_DOWNLOADS_NAME = "name";
    private static final String KEY_DOWNLOADS_EDITION_JSON = "json";
    private static final String KEY_DOWNLOADS_EDITION_URL = "url";
    private static final String KEY_DOWNLOADS_TIMESTAMP = "timestamp";
    private static final String KEY_DOWNLOADS_COMPLETE = "complete";

    // variables asyncTask
    public static AsyncTask<Integer, Void, List<Edition>> getEditionDownloaded;
    /**
     * Like getEditionDownloaded, this field is static, so across all DatabaseHandler objects it
     * holds only the most recently started task of its kind. Starting another task replaces the
     * reference, and cancelTasks can then reach only the newest one.
     */
    public static AsyncTask<Edition, Void, List<Edition>> insertEditionDownloaded;

    /**
     * Opening is lazy: onCreate or onUpgrade runs on the first getReadableDatabase or
     * getWritableDatabase call, not in this constructor.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w("DATABASE", "onCreate database ");
        // The column order fixes the cursor positions that getUserDetails reads: 0 is id, 1 is
        // name, and so on up to 17 for userId and 22 for show_search. id is an INTEGER PRIMARY
        // KEY, so SQLite fills it itself because addUser never sets it. Because email is UNIQUE, a
        // second row with the same email is rejected.
        String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_LOGIN + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_SURNAME + " TEXT,"
                + KEY_USERNAME + " TEXT,"
                + KEY_AVATAR + " TEXT,"
                + KEY_EMAIL + " TEXT UNIQUE,"
                + KEY_LOCALE + " TEXT,"
                + KEY_FAVORITES + " INTEGER,"
                + KEY_READINGS + " INTEGER,"
                + KEY_PROFILE_PATH + " TEXT,"
                + KEY_TOKEN + " TEXT,"
                + KEY_PREMIUM + " TEXT,"
                + KEY_TIMESTAMP + " TEXT,"
                + KEY_API_VERSION + " TEXT,"
                + KEY_WEB + " TEXT,"
                + KEY_GENDER + " TEXT,"
                + KEY_BIRTHDAY + " TEXT,"
                + KEY_USER_ID + " INTEGER,"
                + KEY_INVITATION_TOKEN + " TEXT,"
                + KEY_PROMOTION_ACTIVE + " TEXT,"
                + KEY_CAN_BE_PREMIUM + " TEXT,"
                + KEY_SHOW_CATEGORIES + " TEXT,"
                + KEY_SHOW_SEARCH + " TEXT" + ")";
        // The primary key is the id with the token, so each token keeps its own row for a book,
        // and a repeated insert for the same token fails instead of replacing the row.
        String CREATE_DOWNLOADS_TABLE = "CREATE TABLE " + TABLE_DOWNLOADS + "("
                + KEY_DOWNLOADS_ID + " TEXT,"
                + KEY_TOKEN + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_DOWNLOADS_EDITION_JSON + " TEXT,"
                + KEY_DOWNLOADS_EDITION_URL + " TEXT,"
                + KEY_DOWNLOADS_TIMESTAMP + " TEXT,"
                + KEY_DOWNLOADS_COMPLETE + " TEXT,"
                + "PRIMARY KEY (" + KEY_DOWNLOADS_ID + ", " + KEY_TOKEN + "))";
        // onCreate runs only when no database file exists, so a fresh install gets the full
        // version-5 schema at once and never passes through onUpgrade.
        db.execSQL(CREATE_LOGIN_TABLE);
        db.execSQL(CREATE_DOWNLOADS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DATABASE", "onUpgrade database ");
        Log.w("DATABASE", "onUpgrade oldversion= " + oldVersion);
        // SQLiteOpenHelper calls onUpgrade only when the stored version is below DATABASE_VERSION,
        // which is 5, so every upgrade takes this branch. Steps for any later version need their
        // own checks.
        if (oldVersion < 5) {
            Log.w("DATABASE", "onUpgrade oldversion < 5 ");
            String UPGRADE_TABLE_LOGIN_5 = "ALTER TABLE " + TABLE_LOGIN + " ADD COLUMN " + KEY_CAN_BE_PREMIUM + " TEXT";
            String UPGRADE_TABLE_LOGIN_6 = "ALTER TABLE " + TABLE_LOGIN + " ADD COLUMN " + KEY_SHOW_CATEGORIES + " TEXT";
            String UPGRADE_TABLE_LOGIN_7 = "ALTER TABLE " + TABLE_LOGIN + " ADD COLUMN " + KEY_SHOW_SEARCH + " TEXT";
            // Add the columns introduced in version 5
            db.execSQL(UPGRADE_TABLE_LOGIN_5);
            db.execSQL(UPGRADE_TABLE_LOGIN_6);
            db.execSQL(UPGRADE_TABLE_LOGIN_7);
        }
    }

    // reset Database
    public void resetTables() {
        // Empties both tables but keeps their schema. After the close, the next
        // getWritableDatabase or getReadableDatabase call reopens the database.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_LOGIN, null, null);
        db.delete(TABLE_DOWNLOADS, null, null);
        db.close(); // Closing database connection
    }

    // reset Database
    public int resetUserTable() {
        // Clears only the user rows; download records for every token stay in place.
        SQLiteDatabase db = this.getWritableDatabase();
        int delete = db.delete(TABLE_LOGIN, null, null);
        db.close(); // Closing database connection
        return delete;
    }

    // User table operations

    /**
     * Storing user details in database
     */
    public void addUser(User user) {
        Log.w("DATABASE", "addUser ");
        // Longs and booleans are stored as text through String.valueOf, so a premium_until of 0
        // becomes "0" and true becomes "true". getUserDetails parses these back with Long.valueOf
        // and Boolean.valueOf. Existing rows are not removed first, so users with different emails
        // pile up as separate rows.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_NAME, user.getName());
        values.put(KEY_SURNAME, user.getSurname());
        values.put(KEY_USERNAME, user.getUsername());
        values.put(KEY_AVATAR, user.getAvatar());
        values.put(KEY_EMAIL, user.getEmail());
        values.put(KEY_LOCALE, user.getBooks_language());
        values.put(KEY_FAVORITES, user.getFavoritesCount());
        values.put(KEY_READINGS, user.getReadingsCount());
        values.put(KEY_PROFILE_PATH, user.getProfile_path());
        values.put(KEY_TOKEN, user.getAuth_token());
        values.put(KEY_PREMIUM, String.valueOf(user.getPremium_until()));
        values.put(KEY_TIMESTAMP, String.valueOf(user.getTimestamp()));
        values.put(KEY_API_VERSION, String.valueOf(user.getApi_version()));
        values.put(KEY_WEB, String.valueOf(user.getWeb()));
        values.put(KEY_GENDER, String.valueOf(user.getGender()));
        values.put(KEY_BIRTHDAY, String.valueOf(user.getBirthday()));
        values.put(KEY_USER_ID, user.getId());
        values.put(KEY_INVITATION_TOKEN, user.getInvitation_token());
        values.put(KEY_PROMOTION_ACTIVE, String.valueOf(user.getPromotion_active()));
        values.put(KEY_CAN_BE_PREMIUM, String.valueOf(user.can_be_premium()));
        values.put(KEY_SHOW_CATEGORIES, String.valueOf(user.show_categories()));
        values.put(KEY_SHOW_SEARCH, String.valueOf(user.show_search()));

        // Inserting Row
        db.insert(TABLE_LOGIN, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Retrieve user data from database
     */
    public User getUserDetails() {
        // When the table is empty, this User is returned unfilled rather than null.
        User user = new User();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_LOGIN;

        Cursor cursor = db.rawQuery(selectQuery, null);

        // Move to first row
        cursor.moveToFirst();
        // Only the first row is read, even if several users were stored.
        if (cursor.getCount() > 0) {
            user.setName(cursor.getString(1));
            user.setSurname(cursor.getString(2));
            user.setUsername(cursor.getString(3));
            user.setAvatar(cursor.getString(4));
            user.setEmail(cursor.getString(5));
            user.setBooks_Language(cursor.getString(6));
            user.setFavoritesCount(cursor.getInt(7));
            user.setReadingsCount(cursor.getInt(8));
            user.setProfile_path(cursor.getString(9));
            user.setAuth_token(cursor.getString(10));
            // Long.valueOf needs numeric text in these columns, which holds for values written by
            // addUser through String.valueOf of a number.
            user.setPremium_until(Long.valueOf(cursor.getString(11)));
            user.setTimestamp(Long.valueOf(cursor.getString(12)));
            user.setApi_version(cursor.getString(13));
            user.setWeb(cursor.getString(14));
            user.setGender(cursor.getString(15));
            user.setBirthday(cursor.getString(16));
            user.setId(cursor.getInt(17));
            user.setInvitation_token(cursor.getString(18));
            user.setPromotion_active(Long.valueOf(cursor.getString(19)));
            // Boolean.valueOf returns true only for "true", in any letter case; any other text, or
            // NULL, gives false.
            user.setCan_be_premium(Boolean.valueOf(cursor.getString(20)));
            user.setShow_categories(Boolean.valueOf(cursor.getString(21)));
            user.setShow_search(Boolean.valueOf(cursor.getString(22)));
        }
        cursor.close();
        db.close();
        // return user
        return user;
    }

    /**
     * Getting user login status: returns the number of rows in the user table
     */
    public int isUserLogged() {
        // Counts by loading every user row, and 0 means no user is stored. The count can exceed 1
        // when addUser ran for different emails without a reset in between.
        String countQuery = "SELECT  * FROM " + TABLE_LOGIN;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();

        // return row count
        return rowCount;
    }


    // Downloads table operations

    /**
     * Storing download in database, by an Edition and user token
     */
    public boolean addDownload(Edition edition, String token) {
        boolean success = false;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // The id column has TEXT affinity, so SQLite stores a numeric id as text, and lookups that
        // bind String.valueOf(id) then match it.
        values.put(KEY_DOWNLOADS_ID, edition.getBook().getId());
        values.put(KEY_TOKEN, token);
        values.put(KEY_NAME, edition.getBook().getTitle());
        values.put(KEY_DOWNLOADS_EDITION_JSON, edition.getJson());
        values.put(KEY_DOWNLOADS_EDITION_URL, edition.getUrlPetition());
        // Wall-clock milliseconds are stored as text; updateDownload refreshes this value on each
        // update.
        values.put(KEY_DOWNLOADS_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        // Stored as "true" or "false" and read back with Boolean.parseBoolean, which also turns
        // NULL into false.
        values.put(KEY_DOWNLOADS_COMPLETE, String.valueOf(edition.getComplete()));

        // Inserting Row and checking success
        long insertId = db.insert(TABLE_DOWNLOADS, null, values);
        // An existing record for the same book and token makes the insert return -1, so such a
        // record has to be changed through updateDownload.
        if (insertId != -1) {
            Log.i(TAG, "Download insert");
            success = true;
        }
        return success;
    }

    /**
     * Inserting or Updating in Background download in database, by an Edition and user token
     */
    public void add_update_DownloadDB_background(final Edition edition, final String userToken, final Boolean add, final DatabaseListener databaseListener) {
        // The add flag picks insert or update. On success the listener gets a one-element list
        // holding the same Edition, and on failure it gets null.
        insertEditionDownloaded = new AsyncTask<Edition, Void, List<Edition>>() {

            @Override
            protected List<Edition> doInBackground(Edition... params) {
                // add is unboxed here, so it must not be null.
                if (add) {
                    if (addDownload(params[0], userToken)) {
                        List<Edition> editionList = new ArrayList<>();
                        editionList.add(params[0]);
                        return editionList;
                    }
                } else {
                    if (updateDownload(params[0], userToken)) {
                        List<Edition> editionList = new ArrayList<>();
                        editionList.add(params[0]);
                        return editionList;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Edition> editionList) {
                // onPostExecute runs on the main thread, and the listener is optional. A task that
                // was cancelled skips this method, so its listener hears nothing.
                if (databaseListener != null) {
                    databaseListener.onDatabaseFinish(editionList);
                }
                super.onPostExecute(editionList);
            }
        }.execute(edition);
    }


    /**
     * Retrieve a download by an id from database
     */
    public Edition getDownloadById(int editionId, String userToken) {
        Edition edition = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // The projection fixes the positions read below: 1 is the token, 3 the JSON, 4 the URL and
        // 6 the complete flag. String.valueOf turns a null token into the text "null" for the
        // match.
        Cursor cursor = db.query(TABLE_DOWNLOADS,
                new String[]{KEY_DOWNLOADS_ID, KEY_TOKEN, KEY_NAME, KEY_DOWNLOADS_EDITION_JSON, KEY_DOWNLOADS_EDITION_URL, KEY_DOWNLOADS_TIMESTAMP, KEY_DOWNLOADS_COMPLETE},
                KEY_DOWNLOADS_ID + "=? AND " + KEY_TOKEN + " = ?",
                new String[]{String.valueOf(editionId), String.valueOf(userToken)}, null, null, null, null);
        // Returns null when no record matches the book id and token.
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getString(1).equalsIgnoreCase(userToken)) {
                // Only the JSON, the URL and the complete flag are restored; the book and its
                // other fields stay unset on this Edition.
                edition = new Edition();
                edition.setJson(cursor.getString(3));
                edition.setUrlPetition(cursor.getString(4));
                edition.setComplete(Boolean.parseBoolean(cursor.getString(6)));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return edition;
    }

    /**
     * Retrieve a download by an id from database in background
     */
    public void getListDownloadByIdFromDB(final int id, final String userToken, final DatabaseListener databaseListener) {
        getEditionDownloaded = new AsyncTask<Integer, Void, List<Edition>>() {

            @Override
            protected List<Edition> doInBackground(Integer... params) {
                // The list always holds exactly one element, which is null when nothing matched,
                // so listeners see [null] rather than an empty list.
                List<Edition> downloadEdition = new ArrayList<>();
                downloadEdition.add(getDownloadById(params[0], userToken));
                return downloadEdition;
            }

            @Override
            protected void onPostExecute(List<Edition> downloaded) {
                if (databaseListener != null) {
                    databaseListener.onDatabaseFinish(downloaded);
                }
            }
        }.execute(id);
    }

    /**
     * Retrieve all downloads from database
     */
    public List<Edition> getAllDownloads(String token) {
        List<Edition> downloadList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOADS + " WHERE " + KEY_TOKEN + "= ?";
        SQLiteDatabase db = this.getWritableDatabase();
        // SELECT * returns columns in table order, so positions 3, 4 and 6 are the JSON, the URL
        // and the complete flag, as in getDownloadById.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(token)});
        try {
            // With no matching rows the loop is skipped and an empty list is returned, never null.
            if (cursor.moveToFirst()) {
                do {
                    Edition tempEdition = new Edition();
                    tempEdition.setJson(cursor.getString(3));
                    tempEdition.setUrlPetition(cursor.getString(4));
                    tempEdition.setComplete(Boolean.parseBoolean(cursor.getString(6)));
                    downloadList.add(tempEdition);
                }
                while (cursor.moveToNext()); //Moves the cursor to the next row. This method will return false if the cursor is already past the last entry in the result set.//
            }
        } finally {
            cursor.close();
        }
        return downloadList;
    }

    /**
     * Retrieve all downloads from database in background
     */
    public void getAllDownloadFromDB(final String userToken, final DatabaseListener databaseListener) {
        // This task shares getEditionDownloaded with getListDownloadByIdFromDB, so starting it
        // replaces that task's reference. execute takes no arguments because the token is captured
        // from the method parameter.
        getEditionDownloaded = new AsyncTask<Integer, Void, List<Edition>>() {

            @Override
            protected List<Edition> doInBackground(Integer... params) {
                return getAllDownloads(userToken);
            }

            @Override
            protected void onPostExecute(List<Edition> downloaded) {
                // The listener is called without a null check here, so callers must pass one.
                databaseListener.onDatabaseFinish(downloaded);
            }
        }.execute();
    }

    /**
     * Update a download by an Edition and user token
     */
    public boolean updateDownload(Edition edition, String token) {
        boolean success = false;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Every column is rewritten, including the key columns with the same values, and the
        // timestamp is refreshed.
        values.put(KEY_DOWNLOADS_ID, String.valueOf(edition.getBook().getId()));
        values.put(KEY_TOKEN, token);
        values.put(KEY_NAME, edition.getBook().getTitle());
        values.put(KEY_DOWNLOADS_EDITION_JSON, edition.getJson());
        values.put(KEY_DOWNLOADS_EDITION_URL, edition.getUrlPetition());
        values.put(KEY_DOWNLOADS_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        values.put(KEY_DOWNLOADS_COMPLETE, String.valueOf(edition.getComplete()));

        // updating row and checking success
        long updateID = db.update(TABLE_DOWNLOADS, values, KEY_DOWNLOADS_ID + "=? AND " + KEY_TOKEN + " = ?",
                new String[]{String.valueOf(edition.getBook().getId()), String.valueOf(token)});
        // update returns the number of matched rows; 0 means there was no record for this book and
        // token, and no row is created then.
        if (updateID > 0) {
            Log.i(TAG, "Download update");
            success = true;
        }
        return success;
    }

    /**
     * Getting download Count
     */
    public int getDownloadsCount(String token) {
        // Counts by loading every matching row for this token.
        String countQuery = "SELECT  * FROM " + TABLE_DOWNLOADS + " WHERE " + KEY_TOKEN + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(token)});
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    /**
     * Delete a download by an id Edition and user token
     */
    public boolean deleteDownload(int editionId, String token) {
        SQLiteDatabase db = this.getWritableDatabase();
        int deleteID = db.delete(TABLE_DOWNLOADS, KEY_DOWNLOADS_ID + " = ? AND " + KEY_TOKEN + " = ?",
                new String[]{String.valueOf(editionId), String.valueOf(token)});
        // The key on id and token lets at most one row match, so the count is 0 or 1, and 0 means
        // nothing was removed.
        if (deleteID == 0) {
            return false;
        }
        Log.i(TAG, "Download delete");
        return true;
    }

    /**
     * Cancel all running background tasks
     */
    public void cancelTasks() {
        // A task that has finished is left alone. cancel(true) may interrupt the background
        // thread, and a cancelled task calls onCancelled instead of onPostExecute, so its listener
        // is not notified.
        if (insertEditionDownloaded != null && insertEditionDownloaded.getStatus() != AsyncTask.Status.FINISHED) {
            insertEditionDownloaded.cancel(true);
        }
        if (getEditionDownloaded != null && getEditionDownloaded.getStatus() != AsyncTask.Status.FINISHED) {
            getEditionDownloaded.cancel(true);
        }
    }

    /**
     * Listener notified when a background database operation finishes
     */
    public interface DatabaseListener {
        /**
         * Receives a List of Edition, or null when a background insert or update failed; a lookup
         * by id gives a single element that may itself be null.
         */
        void onDatabaseFinish(List<?> item);
    }
}
