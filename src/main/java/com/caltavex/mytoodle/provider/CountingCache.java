/*
 * Wraps an LRU cache of up to 100 string-to-integer entries that keeps only the first value stored
 * for a key. toString reports the hit, put and eviction counts.
 */
package com.caltavex.mytoodle.provider;

import android.support.v4.util.LruCache;

public class CountingCache {
    private StringIntLruCache cache;

    public CountingCache () {
        cache = new StringIntLruCache(100);
    }

    private class StringIntLruCache extends LruCache<String,Integer> {
        public StringIntLruCache(int maxSize) {
            super(maxSize);
        }
    }

    Integer get(String key) {
        return cache.get(key);
    }

    public String toString() {
        String hitCount = "HitCount: "+cache.hitCount();
        String putCount = "PutCount: "+cache.putCount();
        String evictionCount = "EvictionCount: "+ cache.evictionCount();

        return "Cache info -- "+hitCount+" -- "+putCount+" -- "+evictionCount;

    }

    public void put(String key, int value) {
        synchronized (cache) {
            // A key that is already cached keeps its value, so put never overwrites. The check and
            // the insert run under one lock on the cache.
            if (cache.get(key) == null) {
                cache.put(key, value);
            }
        }
    }

    public void clear() {
        cache.evictAll();
    }

}
