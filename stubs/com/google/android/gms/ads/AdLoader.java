package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Stands in for the Google Mobile Ads SDK's AdLoader in this app's build. There is no ad network
 * here: a load fails (ERROR_CODE_NETWORK_ERROR, 2) on the main thread, unless a test has put an ad
 * in testAd, which then goes to the listener for its format.
 */
public class AdLoader {
    public static NativeAd testAd;
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest adRequest) {
        final NativeAd ad = testAd;
        new Handler(Looper.getMainLooper()).post(() -> {
            // A test ad whose format has no listener falls through to the failure, whereas the SDK
            // never returns a format that was not requested.
            if (ad instanceof NativeContentAd && builder.contentListener != null) {
                builder.contentListener.onContentAdLoaded((NativeContentAd) ad);
            } else if (ad instanceof NativeAppInstallAd && builder.appInstallListener != null) {
                builder.appInstallListener.onAppInstallAdLoaded((NativeAppInstallAd) ad);
            } else if (builder.adListener != null) {
                builder.adListener.onAdFailedToLoad(2);
            }
        });
    }

    public static class Builder {
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * Ignores the options entirely.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
