/*
 * Keeps objects in memory as Gson JSON strings inside an LruCache, so each get builds a fresh
 * object of the requested Type and later changes to a stored object are not seen. The synchronous
 * get returns null for a missing key or a failed parse. The callback form parses on a new thread
 * and delivers the result through ImplHandler on the thread that called it.
 */
package com.fenteno.androidapp.cache;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.collection.LruCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class MemoryDataCache implements TemporaryDataCache {

    /**
     * No sizeOf override is given to the LruCache, so this limit counts entries rather than bytes:
     * 134,217,728 strings.
     */
    private static final int DEFAULT_SIZE = 128 * 1024 * 1024;

    private LruCache responseCache;
    private Gson gson;

    public MemoryDataCache() {
        this(DEFAULT_SIZE);
    }

    public MemoryDataCache(int size) {
        // Zero or negative sizes fall back to the default instead of reaching LruCache, which
        // rejects them.
        if (size <= 0) {
            size = DEFAULT_SIZE;
        }
        responseCache = new LruCache(size);
        gson = new GsonBuilder().create();
    }

    @Override
    public void put(String key, Object object) {
        if (key == null || object == null) {
            return; // invalid cache parameters
        }
        String json = gson.toJson(object);
        responseCache.put(key, json);
    }

    @Override
    public Object get(String key, Type cast) {
        String json = (String)internalGet(key);
        Object object;
        try {
            // A missing key gives a null json, for which Gson returns null.
            object = gson.fromJson(json, cast);
        }
        catch (Exception e) {
            Log.w("MemoryDataCache", "Exception: " + e.getMessage());
            object = null;
        }
        return object;
    }

    @Override
    public void get(String key, Type cast, DataCacheCallback callback) {
        getKeyInBackground(key, cast, callback);
    }

    Object internalGet(String key) {
        if (key != null) {
            return responseCache.get(key);
        } else {
            return null;
        }
    }

    @Override
    public void remove(String key) {
        if (key != null) {
            responseCache.remove(key);
        }
    }

    @Override
    public void clear() {
        responseCache.evictAll();
    }

    /************************************************
     * internal methods
     ************************************************/


    private void getKeyInBackground(final String key, final Type listType, final DataCacheCallback callback) {

        // The handler is bound to the calling thread's Looper, so the callback form of get must be
        // called from a thread that has one, such as the main thread.
        final Handler dataHandler = new ImplHandler(key, callback);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Message m = new Message();
                String json = (String)internalGet(key);
                Object object;
                try {
                    object = gson.fromJson(json, listType);
                }
                catch (Exception e) {
                    // Unlike the synchronous get, a parse failure here also evicts the entry.
                    remove(key);
                    object = null;
                }
                m.obj = object;
                dataHandler.sendMessage(m);
            }
        });
        t.start();
    }

    private class ImplHandler extends Handler {

        private DataCacheCallback callback;
        private String key;

        ImplHandler(String key, DataCacheCallback callback) {
            this.callback = callback;
            this.key = key;
        }

        @Override
        public void handleMessage(Message message) {
            // A null result, from a missing key or a failed parse, goes to onError.
            if (message != null && message.obj != null) {
                callback.onSuccess(message.obj, key);
            } else {
                callback.onError(key);
            }
        }
    }
}
