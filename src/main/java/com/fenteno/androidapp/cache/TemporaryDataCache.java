package com.fenteno.androidapp.cache;

import java.lang.reflect.Type;

/**
 * Adds reads, typed by a reflection Type, to DataCache.
 */
public interface TemporaryDataCache extends DataCache {

    /**
     * Simple GET
     */
    Object get(String key, Type cast);

    /**
     * Background GET, result delivered through the callback
     */
    void get(String key, Type cast, DataCacheCallback callback);
}
