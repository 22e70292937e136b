package com.nortavo.game.network;

import android.graphics.Bitmap;
import android.support.v4.g.g;

import com.android.a.a.k;
import com.android.a.n;
import com.android.a.o;
import com.nortavo.game.LudoApp;

/**
 * Process-wide singleton holding the request queue, created on the first getInstance call.
 */
public class RequestManager {

    private static RequestManager instance = null;

    private k imageLoader;
    private o requestQueue;

    private RequestManager() {
        imageLoader = new k(requestQueue, new BitmapCache());
        requestQueue = com.android.a.a.o.a(LudoApp.getContext(), new NetworkStack());
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void add(n<?> request, String tag) {
        request.a((Object) tag);
        addToQueue(request);
    }

    private void addToQueue(n<?> request) {
        requestQueue.a(request);
    }

    class BitmapCache implements k.a_2 {

        private final g<String, Bitmap> cache;

        BitmapCache() {
            // an eighth of the available memory, in kilobytes
            final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            // For example, a 268435456-byte heap gives 268435456 / 1024 / 8 = 32768.
            cache = new g<String, Bitmap>(cacheSize);
        }

    }

}
