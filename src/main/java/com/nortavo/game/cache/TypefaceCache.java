package com.nortavo.game.cache;

import android.graphics.Typeface;

/**
 * Class is used for caching android Typeface
 */
public class TypefaceCache {
    private static TypefaceCache instance = null;
    private final android.support.v4.g.g<String, Typeface> typefaceCache;

    private TypefaceCache() {
        typefaceCache = new android.support.v4.g.g<String, Typeface>(8);
    }

    public static TypefaceCache getInstance() {
        if (instance != null) return instance;
        instance = new TypefaceCache();
        return instance;
    }

    public Typeface getTypeface(String identifier) {
        return typefaceCache.get(identifier);
    }

    public void putTypeface(String identifier, Typeface typeface) {
        typefaceCache.put(identifier, typeface);
    }
}
