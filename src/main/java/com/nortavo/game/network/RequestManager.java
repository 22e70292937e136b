/*
 * Lazily creates a single process-wide holder for a Volley request queue and an image loader. The
 * queue is built from the application context and a NetworkStack. The image loader shares that
 * queue and caches bitmaps in memory through the inner BitmapCache. add tags each request and then
 * queues it.
 */
package com.nortavo.game.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.nortavo.game.LudoApp;

public class RequestManager {

    private static RequestManager instance = null;

    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    private RequestManager() {
        requestQueue = Volley.newRequestQueue(LudoApp.getAppContext(), new NetworkStack());
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());
    }

    /**
     * synchronized keeps two threads from each building a queue on first use.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void add(Request<?> request, String tag) {
        request.setTag(tag);
        addToQueue(request);
    }

    private void addToQueue(Request<?> request) {
        requestQueue.add(request);
    }

    class BitmapCache implements ImageLoader.ImageCache {

        private final LruCache<String, Bitmap> cache;

        BitmapCache() {
            // an eighth of the available memory, in kilobytes
            final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            // For example, a 256 MB heap gives 262144 / 8 = 32768 as the cache's maximum size.
            cache = new LruCache<String, Bitmap>(cacheSize);
        }

        @Override
        public Bitmap getBitmap(String url) {
            // A null result is a cache miss, after which ImageLoader loads the image through the
            // queue.
            return cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }

    }

}
