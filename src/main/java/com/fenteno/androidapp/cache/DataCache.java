package com.fenteno.androidapp.cache;

/**
 * Writing and clearing only. Reads are declared in TemporaryDataCache.
 */
public interface DataCache {

    /**
     * Save data in the cache
     *
     * @param entity data model
     * @param key    model id
     */
    void put(String key, Object entity);

    /**
     * Clears the Cache
     */
    void clear();

    /**
     * Removes an item from the cache.
     *
     * @param key key
     */
    void remove(String key);

    /**
     * Result of a background read. Callers get either the object or the key.
     */
    interface DataCacheCallback<T> {
        /**
         * Success getting an object from cache
         *
         * @param object object model
         * @param key    key
         */
        void onSuccess(T object, String key);

        /**
         * Error getting object from cache
         *
         * @param key key
         */
        void onError(String key);
    }
}
