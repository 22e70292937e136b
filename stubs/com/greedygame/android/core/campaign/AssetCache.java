package com.greedygame.android.core.campaign;

import android.os.Handler;
import android.os.Looper;

import com.greedygame.android.core.network.request.AssetDownloader;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stands in for the GreedyGame SDK's asset cache in this app's build. A download fetches each URL
 * (file:, http:...) into the given folder on a background thread, then reports on the main thread:
 * success once all are saved, or failure with the first URL that could not be.
 */
public class AssetCache {
    public interface AssetDownloadListener {
        void onSuccess();

        void onFailure(String message);
    }

    private final Map<String, File> files = new ConcurrentHashMap<>();

    public void downloadAll(List<String> urls, String dirPath, AssetDownloadListener listener) {
        download(urls, dirPath, listener::onSuccess, listener::onFailure);
    }

    public void downloadAssets(List<String> urls, String dirPath, Campaign.AssetDownloadListener listener) {
        download(urls, dirPath, listener::onDownloadSuccess, listener::onDownloadFailed);
    }

    /** Where the URL's file was saved; a URL not downloaded maps to a file under the root path. */
    public File getFile(String url) {
        File file = files.get(String.valueOf(url));
        return file != null ? file : new File(GreedygameManager.getInstance().getStorage().getRootPath(), name(url));
    }

    public File getCachedPath(String url) {
        return getFile(url);
    }

    private void download(List<String> urls, String dirPath, Runnable success, Consumer<String> failure) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            for (String url : urls) {
                File file = new File(dirPath, name(url));
                try {
                    AssetDownloader.fetch(url, file);
                } catch (Exception e) {
                    main.post(() -> failure.accept(url));
                    return;
                }
                files.put(url, file);
            }
            main.post(success);
        }).start();
    }

    private static String name(String url) {
        return Integer.toHexString(String.valueOf(url).hashCode());
    }
}
