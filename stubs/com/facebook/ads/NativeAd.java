package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.EnumSet;
import java.util.List;

/**
 * Stands in for the Audience Network SDK's NativeAd in this app's build. There is no ad network
 * here: a load reports an error on the main thread, unless a test has put an ad in testAd (a
 * subclass answering the asset getters), whose assets this ad then reports.
 */
public class NativeAd implements Ad {
    public enum MediaCacheFlag { VIDEO }

    public static NativeAd testAd;
    private final String placementId;
    private AdListener listener;
    private NativeAd loaded;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The cache flags are ignored, as nothing is fetched or cached here.
     */
    public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            loaded = testAd;
            if (loaded != null) {
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, AdError.NETWORK_ERROR);
            }
        });
    }

    /** A click on any of the views reports onAdClicked; the ad, now shown, logs an impression. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        // The impression is posted at once, whether or not the view is ever on screen, unlike the
        // SDK, which logs one only when the ad is seen.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onLoggingImpression(this);
            }
        });
        for (View v : clickableViews) {
            v.setOnClickListener(x -> {
                if (listener != null) {
                    listener.onAdClicked(this);
                }
            });
        }
    }

    public Image getAdIcon() {
        return loaded == null ? null : loaded.getAdIcon();
    }

    public Image getAdCoverImage() {
        return loaded == null ? null : loaded.getAdCoverImage();
    }

    public String getAdTitle() {
        return loaded == null ? null : loaded.getAdTitle();
    }

    public String getAdBody() {
        return loaded == null ? null : loaded.getAdBody();
    }

    public String getAdCallToAction() {
        return loaded == null ? null : loaded.getAdCallToAction();
    }

    public String getAdSocialContext() {
        return loaded == null ? null : loaded.getAdSocialContext();
    }

    public String getPlacementId() {
        return placementId;
    }

    public void destroy() {
        listener = null;
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
