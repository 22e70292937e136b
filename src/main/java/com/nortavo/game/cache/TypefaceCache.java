/*
 * Process-wide cache of up to eight Typeface objects keyed by identifier. Adding a ninth evicts
 * the least recently used entry.
 */
package com.nortavo.game.cache;

import android.graphics.Typeface;
import android.support.v4.util.LruCache;

/**
 * Class is used for caching android Typeface
 */
public class TypefaceCache {
    private static TypefaceCache instance = null;
    private final LruCache<String, Typeface> typefaceCache;

    private TypefaceCache() {
        typefaceCache = new LruCache<String, Typeface>(8);
    }

    public static TypefaceCache getInstance() {
        if (instance != null) return instance;
        instance = new TypefaceCache();
        return instance;
    }

    /**
     * Returns null on a miss; a hit also marks that entry as recently used.
     */
    public Typeface getTypeface(String identifier) {
        return typefaceCache.get(identifier);
    }

    public void putTypeface(String identifier, Typeface typeface) {
        typefaceCache.put(identifier, typeface);
    }
}
