/*
 * Lazily creates one shared CacheManager whose job is to own a single MemoryDataCache; init is
 * synchronized so concurrent first calls still share one instance.
 */
package com.fenteno.androidapp.cache;

public class CacheManager {

    private static CacheManager sharedInstance = null;

    private MemoryDataCache memoryDataCache;

    public synchronized static CacheManager init() {
        if (sharedInstance == null) {
            sharedInstance = new CacheManager();
        }
        return sharedInstance;
    }

    CacheManager() {
        memoryDataCache = new MemoryDataCache();
    }

    public MemoryDataCache getCache() {
        return memoryDataCache;
    }
}
