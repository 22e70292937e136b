package com.greedygame.android.core.campaign;

/** Stands in for the GreedyGame SDK's Campaign in this app's build (its download listener only). */
public class Campaign {
    public interface AssetDownloadListener {
        void onDownloadSuccess();

        void onDownloadFailed(String url);
    }
}
