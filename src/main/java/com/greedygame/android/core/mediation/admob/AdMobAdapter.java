/*
 * Loads one AdMob native ad through an AdLoader that accepts either an app install ad or a content
 * ad. It copies the ad's text and image URLs into the mediation data's native assets, downloads
 * the image and icon into the cache folder, and only then reports the ad ready through the base
 * adapter. The loaded ad is kept in one of two fields, which fillExtras, buildMediatedAd and
 * destroy read later, so those give ad-specific results only after a load callback has run. AdMob
 * listener events are forwarded to the base adapter's methods of the same names. initialize does
 * nothing, so loadAd is the entry point.
 */
package com.greedygame.android.core.mediation.admob;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.greedygame.android.utils.logging.Logger;
import com.greedygame.android.core.tracking.Tracker;
import com.greedygame.android.core.sdk.checks.SdkChecker;
import com.greedygame.android.core.request.AdRequest;
import com.greedygame.android.core.campaign.Campaign;
import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.mediation.MediationAd;
import com.greedygame.android.core.mediation.MediationAdapter;
import com.greedygame.android.core.mediation.MediationCallback;
import com.greedygame.android.core.mediation.MediationData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for Admob native & Content ads.
 */
public final class AdMobAdapter extends MediationAdapter {

    /**
     * Holds the ad from the last onAppInstallAdLoaded call and stays null until then. fillExtras
     * checks this field before contentAd, so its extras win when both are set.
     */
    private NativeAppInstallAd nativeAppInstallAd;
    /**
     * Holds the ad from the last onContentAdLoaded call. buildMediatedAd prefers this field over
     * nativeAppInstallAd when both are set.
     */
    private NativeContentAd contentAd;

    /**
     * Constructor to parse the {@link AdRequest} and {@link MediationData}
     *
     * @param context  {@link android.content.Context}
     * @param request  {@link AdRequest}
     * @param data     {@link MediationData}
     * @param callback {@link MediationCallback}
     */
    public AdMobAdapter(Context context, AdRequest request, MediationData data,
                        MediationCallback callback) {
        super(context, request, data, callback);
    }

    /**
     * Left empty because all setup, including MobileAds.initialize, happens inside loadAd.
     */
    @Override
    public void initialize() {
    }

    /**
     * The result is asynchronous: a missing SDK fails at once, and otherwise the outcome reaches
     * the base class later through onAdReady, onAdFailed or the forwarded listener events.
     */
    @Override
    public void loadAd() {
        // 1. Create an Adloader
        if (!SdkChecker.isAdmobAvailable()) {
            onAdFailed("Admob sdk not found");
        } else {
            // MobileAds is initialized on every loadAd call with the app id from the mediation
            // data, and the ad unit id comes from the same data.
            MobileAds.initialize(this.context, mediationData.getAppId());
            AdLoader adLoader = new AdLoader.Builder(this.context, this.mediationData.getAdUnitId())
                    // 2. Set a native app install ad listener
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                            Logger.debug("MedAdpt", "App install ad loaded");
                            // The ad is stored before parsing, so buildMediatedAd and fillExtras
                            // can reach it once onAdReady fires.
                            nativeAppInstallAd = ad;
                            // 3. Parse the appinstall ad
                            if (ad.getCallToAction() != null) {
                                // Each asset is copied only when AdMob returns it non-null, so a
                                // missing field keeps whatever value the native assets already
                                // held.
                                mediationData.getNativeAssets().setCallToAction(ad.getCallToAction().toString());
                            }
                            if (ad.getBody() != null) {
                                mediationData.getNativeAssets().setDescription(ad.getBody().toString());
                            }
                            if (ad.getHeadline() != null) {
                                mediationData.getNativeAssets().setTitle(ad.getHeadline().toString());
                            }
                            // Only the first image is used, and the guard covers a null list, an
                            // empty list and a null first entry.
                            if (ad.getImages() != null && ad.getImages().size() > 0 && ad.getImages().get(0) != null) {
                                mediationData.getNativeAssets().setImageUrl(ad.getImages().get(0).getUri().toString());
                            }
                            if (ad.getIcon() != null) {
                                mediationData.getNativeAssets().setIconUrl(ad.getIcon().getUri().toString());
                            }
                            // Called before the download starts, so the base class sees the parsed
                            // text and URLs even if caching fails later.
                            onAssetsParsed();
                            List<String> assetList = new ArrayList<>();
                            // The image URL is always queued, even when getImages() gave none. The
                            // icon is queued only when non-empty.
                            assetList.add(mediationData.getNativeAssets().getImageUrl());
                            if (!TextUtils.isEmpty(mediationData.getNativeAssets().getIconUrl())) {
                                assetList.add(mediationData.getNativeAssets().getIconUrl());
                            } else {
                                Logger.debug("MedAdpt", "[ERROR] Icon image not available");
                            }
                            // The path is built as base path, separator, CACHE_FOLDER, separator,
                            // so the downloader gets a directory path that ends in a separator.
                            String cachePath = GreedygameManager
                                    .getInstance().getStorage().getBasePath() + File.separator + CACHE_FOLDER + File.separator;
                            Tracker.track("Admob download start");
                            // Readiness waits on the download. onAdReady fires only from the
                            // downloader's success callback, and a failure reports onAdFailed and
                            // logs the URL the downloader passed.
                            GreedygameManager.getInstance().getAssetDownloader().downloadAssets(

                                    assetList, cachePath, new Campaign.AssetDownloadListener() {
                                        @Override
                                        public void onDownloadSuccess() {
                                            onAdReady(mediationData);
                                            Logger.debug("MedAdpt", "Asset cache success");
                                        }

                                        @Override
                                        public void onDownloadFailed(String url) {
                                            onAdFailed("admob asset cache failed");
                                            Logger.debug("MedAdpt", "Asset cache failed: " + url);
                                        }
                                    });
                        }
                    }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd ad) {
                            Logger.debug("MedAdpt", "Content ad loaded");
                            // Mirrors the app install path, except that the icon URL is taken from
                            // getLogo() instead of getIcon().
                            contentAd = ad;
                            // 3. Parse the content ad
                            if (ad.getCallToAction() != null) {
                                mediationData.getNativeAssets().setCallToAction(ad.getCallToAction().toString());
                            }
                            if (ad.getBody() != null) {
                                mediationData.getNativeAssets().setDescription(ad.getBody().toString());
                            }
                            if (ad.getHeadline() != null) {
                                mediationData.getNativeAssets().setTitle(ad.getHeadline().toString());
                            }
                            if (ad.getImages() != null && ad.getImages().size() > 0 && ad.getImages().get(0) != null) {
                                mediationData.getNativeAssets().setImageUrl(ad.getImages().get(0).getUri().toString());
                            }
                            if (ad.getLogo() != null) {
                                mediationData.getNativeAssets().setIconUrl(ad.getLogo().getUri().toString());
                            }
                            onAssetsParsed();
                            List<String> assetList = new ArrayList<>();
                            // As in the app install path, the image URL is queued even when no
                            // image was parsed, but an empty icon is skipped here without a log
                            // line.
                            assetList.add(mediationData.getNativeAssets().getImageUrl());
                            if (!TextUtils.isEmpty(mediationData.getNativeAssets().getIconUrl())) {
                                assetList.add(mediationData.getNativeAssets().getIconUrl());
                            }
                            String cachePath = GreedygameManager
                                    .getInstance().getStorage().getBasePath() + File.separator + CACHE_FOLDER + File.separator;
                            Tracker.track("Admob download start");
                            // The same download gate as for app install ads: onAdReady is called
                            // only on download success, and onAdFailed is called on failure.
                            GreedygameManager.getInstance().getAssetDownloader().downloadAssets(

                                    assetList, cachePath, new Campaign.AssetDownloadListener() {
                                        @Override
                                        public void onDownloadSuccess() {
                                            Logger.debug("MedAdpt", "Asset cache success");
                                            onAdReady(mediationData);
                                        }

                                        @Override
                                        public void onDownloadFailed(String url) {
                                            Logger.debug("MedAdpt", "Asset cache failed: " + url);
                                            onAdFailed("admob asset cache failed");
                                        }
                                    });
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            // The AdMobAdapter.this qualifier is needed because this anonymous
                            // AdListener declares methods with the same names. Without it, the
                            // call would recurse into the listener method itself.
                            AdMobAdapter.this.onAdClicked();
                        }

                        @Override
                        public void onAdOpened() {
                            AdMobAdapter.this.onAdOpened();
                        }

                        @Override
                        public void onAdLoaded() {
                            AdMobAdapter.this.onAdLoaded();
                        }

                        @Override
                        public void onAdImpression() {
                            AdMobAdapter.this.onAdImpression();
                        }

                        // Left-application events are not forwarded to the base adapter.
                        @Override
                        public void onAdLeftApplication() {
                        }

                        @Override
                        public void onAdClosed() {
                            AdMobAdapter.this.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Logger.debug("MedAdpt", "Ad load failed: " + errorCode);
                            // The numeric AdMob error code is appended to the message, so code 3
                            // gives "Admob ad load failed-3".
                            AdMobAdapter.this.onAdFailed("Admob ad load failed-" + errorCode);
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder()
                            .setReturnUrlsForImageAssets(true)
                            .setImageOrientation(2)
                            .setAdChoicesPlacement(3)
                            .build())
                    .build();

            // The fully qualified Google AdRequest is used because the imported AdRequest is this
            // SDK's own type. It is built without any targeting.
            adLoader.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        }
    }

    /**
     * The base extras are filled first. Then only one ad type contributes: the app install ad adds
     * price, star_rating and store when present, and the content ad adds advertiser only when
     * there is no app install ad. A star rating of 4.5 is stored as the string "4.5".
     */
    @Override
    public void fillExtras(HashMap<String, String> extras) {
        super.fillExtras(extras);
        if (nativeAppInstallAd != null) {
            if (!TextUtils.isEmpty(nativeAppInstallAd.getPrice())) {
                extras.put("price", nativeAppInstallAd.getPrice().toString());
            }
            if (nativeAppInstallAd.getStarRating() != null) {
                extras.put("star_rating", nativeAppInstallAd.getStarRating().toString());
            }
            if (!TextUtils.isEmpty(nativeAppInstallAd.getStore())) {
                extras.put("store", nativeAppInstallAd.getStore().toString());
            }
        } else if (contentAd != null && !TextUtils.isEmpty(contentAd.getAdvertiser())) {
            extras.put("advertiser", contentAd.getAdvertiser().toString());
        }

    }

    /**
     * Checks the content ad first, then the app install ad. With neither loaded, it still returns
     * a MediationAd with a null ad, source INVALID and the current native assets.
     */
    @Override
    public MediationAd buildMediatedAd() {
        return contentAd != null ? new MediationAd<>(contentAd, mediationData.getNativeAssets(),
                MediationAd.AdSource.ADMOB_CONTENT_AD, mediationData)
                : nativeAppInstallAd != null ? new MediationAd<>(nativeAppInstallAd, mediationData.getNativeAssets(),
                MediationAd.AdSource.ADMOB_APP_INSTALL_AD, mediationData)
                : new MediationAd<>(null, mediationData.getNativeAssets(), MediationAd.AdSource.INVALID, mediationData);
    }

    /**
     * Each ad is destroyed on its own null check, so both are released if both were loaded.
     */
    @Override
    public void destroy() {
        if (contentAd != null) {
            contentAd.destroy();
        }
        if (nativeAppInstallAd != null) {
            nativeAppInstallAd.destroy();
        }
    }
}
