/*
 * Stores each user's edition and book JSON strings as files in the app's private files directory.
 * Each file name is the caller's name, an underscore, the user id and a suffix for the kind of
 * file. Every read, save and delete method first builds that name, adding the suffix only when the
 * name does not already end with it, so callers may pass either a bare name or a full file name.
 * Reads return the file text or wrap it in a new Edition, and I/O failures are logged and turned
 * into null, false or nothing. saveJsonFormat and setEditionJson rewrite an Edition's JSON as a
 * "data"-wrapped Gson serialization of the edition.
 */
package com.fenteno.androidapp.database;

import android.content.Context;

import com.google.gson.Gson;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalStorage {

    private static final String TAG = "InternalStorageManager";
    private static final String EDITION_EXTENSION = "_24symbols.txt";
    private static final String BOOK_EXTENSION = "_book_24symbols.txt";
    private static final String RESOURCES_EXTENSION = "_book_resources_24symbols";

    /**
     * Part of every file name, so instances with different user ids see separate sets of files in
     * the same directory.
     */
    private String userId;

    private Context context;
    /**
     * Used only by setEditionJson to serialize editions.
     */
    private Gson gson;

    public InternalStorage(Context context, String userId) {
        this.context = context;
        this.userId = userId;

        gson = new Gson();
    }

    public boolean checkFileFromInternalFile(final String name) {
        // Example: with userId "u1", name "abc" becomes "abc_u1" followed by EDITION_EXTENSION;
        // passing that result back in leaves it unchanged because the endsWith check matches.
        String path = (name.endsWith("_" + userId + EDITION_EXTENSION)) ? name : name + "_" + userId + EDITION_EXTENSION;
        // getFileStreamPath resolves the name inside the same files directory that openFileInput
        // and openFileOutput use.
        File file = context.getFileStreamPath(path);
        return file.exists();
    }

    /**
     * Returns the whole file decoded with the platform default charset, or null when the file is
     * missing or cannot be read.
     */
    public String readFromInternalFile(final String name) {
        FileInputStream fis = null;
        String path = (name.endsWith("_" + userId + EDITION_EXTENSION)) ? name : name + "_" + userId + EDITION_EXTENSION;

        String json = null;

        try {
            fis = context.openFileInput(path);
            json = IOUtils.toString(fis);

        } catch (IOException e) {
            Log.d(TAG, "Cannot create or write to file");

        } finally {
            closeStreamSilently(fis);
        }
        return json;
    }


    /**
     * Reads every edition file for this user, found by a suffix match on the directory listing,
     * into a new Edition marked complete; any IOException drops the partial list and returns null.
     */
    @Deprecated
    public List<Edition> readAllEditionFromInternalFile() {
        List<Edition> list = new ArrayList<>();
        String path;
        FileInputStream fis = null;

        try {
            // list() returns bare file names, which openFileInput accepts directly because they
            // have no path separators.
            String[] fileList = context.getFilesDir().list();

            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].endsWith("_" + userId + EDITION_EXTENSION)) {
                    path = fileList[i];
                    fis = context.openFileInput(path);

                    // The text is taken back at once with get() and then cleared; the Edition
                    // keeps its own strong reference to the string.
                    SoftReference<String> json = new SoftReference<>(readStreamAsString(fis));

                    Edition edition = new Edition();
                    edition.setJson(json.get());
                    json.clear();
                    edition.setComplete(true);

                    list.add(edition);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Cannot create or write to file");
            return null;

        } finally {
            closeStreamSilently(fis);
        }

        return list;
    }

    /**
     * Same suffix scan as the edition reader but for book files; each Edition is marked complete,
     * and a read failure returns null instead of a partial list.
     */
    public List<Edition> readAllEditionBookFromInternalFile() {
        List<Edition> list = new ArrayList<>();
        String path;

        FileInputStream fis = null;

        try {
            String[] fileList = context.getFilesDir().list();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].endsWith("_" + userId + BOOK_EXTENSION)) {
                    path = fileList[i];

                    fis = context.openFileInput(path);
                    SoftReference<String> json = new SoftReference<>(IOUtils.toString(fis));
                    // Each stream is closed right after its text is read, before the next file is
                    // opened.
                    closeStreamSilently(fis);
                    Edition edition = new Edition();
                    edition.setJson(json.get());
                    json.clear();
                    edition.setComplete(true);

                    list.add(edition);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Cannot create or write to file");
            return null;

        } finally {
            closeStreamSilently(fis);
        }

        return list;
    }

    /**
     * Unlike the list readers, the returned Edition is not marked complete; null is returned when
     * the file is missing or unreadable.
     */
    public Edition readEditionBookFromInternalFile(final String name) {
        FileInputStream fis = null;
        String path =  (name.endsWith("_" + userId + BOOK_EXTENSION)) ? name : name + "_" + userId + BOOK_EXTENSION;

        try {
            fis = context.openFileInput(path);

            SoftReference<String> stream = new SoftReference<>(IOUtils.toString(fis));

            Edition edition = new Edition();
            edition.setJson(stream.get());
            stream.clear();
            return edition;

        } catch (IOException e) {
            Log.d(TAG, "Cannot create or write to file");

        } finally {
            closeStreamSilently(fis);
        }
        return null;
    }

    /**
     * openFileOutput with MODE_PRIVATE and no append flag replaces any existing file. The bytes
     * use the default charset. A failure is only logged, so the caller cannot tell whether the
     * write happened.
     */
    public void saveEditionToInternalFile(final String json, final String name) {
        String path =  (name.endsWith("_" + userId + EDITION_EXTENSION)) ? name : name + "_" + userId + EDITION_EXTENSION;

        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(path, Context.MODE_PRIVATE);
            fos.write(json.getBytes());

        } catch (IOException e) {
            Log.d(TAG, "Cannot create or write to file");

        } finally {
            closeStreamSilently(fos);
        }
    }


    /**
     * Same write behaviour as saveEditionToInternalFile, but with the book suffix.
     */
    public void saveBookToInternalFile(String data, String name) {
        String path =  (name.endsWith("_" + userId + BOOK_EXTENSION)) ? name : name + "_" + userId + BOOK_EXTENSION;
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput(path, Context.MODE_PRIVATE);
            fos.write(data.getBytes());

        } catch (IOException e) {
            Log.d(TAG, "Cannot create or write to file");

        } finally {
            closeStreamSilently(fos);
        }
    }


    /**
     * Only builds the resources name and creates nothing. For example, "abc" with user "u1" gives
     * "abc_u1" followed by RESOURCES_EXTENSION.
     */
    public String saveEditionResourceToInternalFileName(String name) {
        String path =  (name.endsWith("_" + userId + RESOURCES_EXTENSION)) ? name : name + "_" + userId + RESOURCES_EXTENSION;
        return path;
    }


    public boolean deleteEditionResourceToInternalFileName(final String name) {
        String path =  (name.endsWith("_" + userId + RESOURCES_EXTENSION)) ? name : name + "_" + userId + RESOURCES_EXTENSION;

        // The path is joined with "/" under the files directory and passed to
        // Utils.deleteRecursive, whose result is returned.
        return Utils.deleteRecursive(new File(context.getFilesDir().getPath() + "/" + path));
    }

    /**
     * File.delete returns false both when the file is absent and when deletion fails, so callers
     * cannot tell these cases apart.
     */
    public boolean deleteEditionFromInternalFile(final String name) {
        String path =  (name.endsWith("_" + userId + EDITION_EXTENSION)) ? name : name + "_" + userId + EDITION_EXTENSION;

        File dir = context.getFilesDir();
        File file = new File(dir, path);
        return  file.delete();
    }

    public boolean deleteBookFromInternalFile(final String name) {
        String path =  (name.endsWith("_" + userId + BOOK_EXTENSION)) ? name : name + "_" + userId + BOOK_EXTENSION;

        File dir = context.getFilesDir();
        File file = new File(dir, path);
        return  file.delete();
    }

    /**
     * Copies in chunks of up to 23 KiB until read returns -1, then flushes. Closing the buffered
     * wrappers in finally also closes the given streams, and close errors are logged rather than
     * thrown.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(input, 23*1024);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(output, 23*1024);

        final byte[] buffer = new byte[23*1024];
        int n = 0;
        try {
            while (-1 != (n = bufferedInputStream.read(buffer, 0, buffer.length))) {
                bufferedOutputStream.write(buffer, 0, n);
            }
            bufferedOutputStream.flush();

        } finally {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * The collected bytes are decoded with the platform default charset by
     * ByteArrayOutputStream.toString.
     */
    private String readStreamAsString(final InputStream inputStream)
            throws FileNotFoundException, IOException {
        String result = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            copy(inputStream, byteArrayOutputStream);
            result = byteArrayOutputStream.toString();
        } finally {
            if (byteArrayOutputStream != null) {
                closeStreamSilently(byteArrayOutputStream);
            }
        }
        return result;
    }

    /**
     * Null is ignored so callers can pass a stream that was never opened. An IOException on close
     * becomes an unchecked RuntimeException that escapes the caller's finally block.
     */
    private void closeStreamSilently(OutputStream closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            throw new RuntimeException("This shouldn't happen. exception closing a file", e);
        }
    }

    private void closeStreamSilently(InputStream closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            throw new RuntimeException("This shouldn't happen. exception closing a file", e);
        }
    }


    /**
     * Unwraps the "data" object from the stored json, if present, and then re-wraps the edition.
     */
    public Edition saveJsonFormat(Edition edition) {
        // A null or empty JSON string skips unwrapping and goes straight to serialization.
        if(edition.getJson()!= null && !edition.getJson().equalsIgnoreCase("")) {
            SoftReference<JSONObject> data = null;
            try {
                SoftReference<JSONObject> jsonObject = new SoftReference<>(new JSONObject(edition.getJson()));
                // For example, {"data":{"id":1}} yields the inner object, whose text {"id":1}
                // replaces the edition's JSON before it is re-serialized.
                data = new SoftReference<>(jsonObject.get().optJSONObject("data"));
                jsonObject.clear();

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "saveJsonFormat--> Error creating json: " + e.getMessage());
            }

            // Both checks are needed: data stays null when parsing throws, and it holds null when
            // "data" is missing or is not an object.
            if(data == null || data.get() == null) {
                setEditionJson(edition);

            } else {
                edition.setJson(data.get().toString());
                data.clear();
                setEditionJson(edition);
            }
        }else {
            setEditionJson(edition);
        }
        return edition;
    }

    /**
     * Replaces the edition's JSON with "{data:" + Gson output + "}", with an unquoted key. For
     * example, Gson output {"id":1} becomes {data:{"id":1}}. org.json's parser accepts unquoted
     * keys, so saveJsonFormat can find "data" when it reads this back.
     */
    public void setEditionJson(Edition edition){
        try {
            String json = gson.toJson(edition);
            edition.setJson("{" + "data:" + json + "}");

        } catch (OutOfMemoryError o) {
            o.printStackTrace();
            // After an OutOfMemoryError, asks for a garbage collection and tries serialization
            // once more; a second failure is only printed, which leaves the edition's JSON as it
            // was.
            System.gc();
            try {
                String json = gson.toJson(edition);
                edition.setJson("{" + "data:" + json + "}");
            } catch (OutOfMemoryError r) {
                r.printStackTrace();
            }
        }
    }
}
