package com.greedygame.android.core.network.request;

import android.util.Log;

import com.greedygame.android.core.campaign.GreedygameManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stands in for the GreedyGame SDK's AssetDownloader in this app's build: a thread that fetches
 * one URL, into the asset cache when cache is true (else only to fire it, as tracking URLs are).
 */
public class AssetDownloader extends Thread {
    private final String url;
    private final boolean cache;

    public AssetDownloader(String url, boolean cache) {
        this.url = url;
        this.cache = cache;
    }

    @Override
    public void run() {
        try {
            fetch(url, cache ? GreedygameManager.getInstance().getAssetDownloader().getFile(url) : null);
        } catch (IOException e) {
            Log.d("GGAssetDownloader", "Failed: " + url, e);
        }
    }

    /** Reads the URL into the file, or reads it to the end when file is null. */
    public static void fetch(String url, File file) throws IOException {
        if (file != null) {
            file.getParentFile().mkdirs();
        }
        try (InputStream in = new URL(url).openStream();
             OutputStream out = file != null ? new FileOutputStream(file) : null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (out != null) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }
}
