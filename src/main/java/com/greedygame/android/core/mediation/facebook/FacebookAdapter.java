/*
 * Mediation adapter that loads one Facebook native ad and copies its text and image URLs into the
 * shared MediationData ad data. It then downloads the cover image and icon into a local cache
 * before reporting success to the mediation layer. load() builds the NativeAd and registers a
 * listener. The listener's onAdLoaded fills the ad data, calls notifyReady and starts the
 * download, whose result calls success or fail. Clicks and impressions from the SDK are passed on
 * through the notify methods inherited from MediationAdapter. createMediationAd, addParams and
 * destroy all read the nativeAd field, which is set only once load() has run with the SDK present.
 */
package com.greedygame.android.core.mediation.facebook;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.greedygame.android.common.logging.Logger;
import com.greedygame.android.core.analytics.Tracker;
import com.greedygame.android.core.campaign.AssetCache;
import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.mediation.MediationAd;
import com.greedygame.android.core.mediation.MediationAdapter;
import com.greedygame.android.core.mediation.MediationCallback;
import com.greedygame.android.core.mediation.MediationData;
import com.greedygame.android.core.request.AdRequest;
import com.greedygame.android.core.utils.sdk.SdkChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public class FacebookAdapter extends MediationAdapter {
	private static final String TAG = FacebookAdapter.class.getSimpleName();

	/**
	 * Created in load() and kept for the ad's life; it is null before load() and stays null when
	 * the SDK check fails.
	 */
	private NativeAd nativeAd;
	/**
	 * Lets onLoggingImpression call notifyImpression at most once per adapter instance; it is
	 * never reset.
	 */
	private boolean impressionFired;

	public FacebookAdapter(Context context, AdRequest adRequest, MediationData mediationData, MediationCallback callback) {
		super(context, adRequest, mediationData, callback);
	}

	@Override
	public void init() {

	}

	@Override
	public void load() {
		// When SdkChecker reports the Facebook SDK absent, the adapter fails at once and no
		// NativeAd is created.
		if (!SdkChecker.isFacebookAvailable()) {
			fail("Facebook sdk not found");
		} else {
			nativeAd = new NativeAd(context, mediationData.getPlacementId());
			nativeAd.setAdListener(new com.facebook.ads.AdListener() {
				// Load failed
				@Override
				public void onError(Ad ad, AdError adError) {
					Logger.debug(TAG, "Ad load failed: " + adError.getErrorCode());
					fail("Facebook ad load failed-" + adError.getErrorMessage());
				}

				// Load succeeded
				@Override
				public void onAdLoaded(Ad ad) {
					Logger.debug(TAG, "Facebook ad loaded");

					// Set assets
					if (nativeAd.getAdCallToAction() != null) {
						mediationData.getAdData().setCallToAction(nativeAd.getAdCallToAction());
					}
					if(nativeAd.getAdBody() != null) {
						mediationData.getAdData().setBody(nativeAd.getAdBody());
					}
					if (nativeAd.getAdTitle() != null) {
						mediationData.getAdData().setTitle(nativeAd.getAdTitle());
					}

					if (nativeAd.getAdCoverImage() != null) {
						mediationData.getAdData().setCoverImageUrl(nativeAd.getAdCoverImage().getUrl());
					}

					if (nativeAd.getAdIcon() != null) {
						mediationData.getAdData().setIconUrl(nativeAd.getAdIcon().getUrl());
					}

					// Ready is signalled before the assets are cached; success or fail comes later
					// from the download listener.
					notifyReady();

					// Start caching assets
					List<String> assets = new ArrayList<>();
					// The cover URL is always added, the icon URL only when it is non-empty; an ad
					// with a cover but no icon downloads a one-item list.
					assets.add(mediationData.getAdData().getCoverImageUrl());
					if(!TextUtils.isEmpty(mediationData.getAdData().getIconUrl())) {
						assets.add(mediationData.getAdData().getIconUrl());
					}

					// Files go under the storage root, then cacheDirName, with a trailing
					// separator on the path.
					String destinationDirPath = GreedygameManager.getInstance().getStorage().getRootPath() + File.separator + cacheDirName + File.separator;
					Tracker.trackEvent("FAN download start");
					GreedygameManager.getInstance().getAssetDownloader().downloadAll(assets, destinationDirPath, new AssetCache.AssetDownloadListener() {
						@Override
						public void onSuccess() {
							success(mediationData);
							Logger.debug(TAG, "Asset cache success");
						}

						@Override
						public void onFailure(String message) {
							fail("Facebook asset cache failed");
							Logger.debug(TAG, "Asset cache failed: " + message);
						}
					});
				}

				// Ad clicked
				@Override
				public void onAdClicked(Ad ad) {
					// One SDK click is reported to the mediation layer as click, then shown, then
					// closed, in that order.
					notifyClick();
					notifyShown();
					notifyClosed();
				}

				// Impression logged
				@Override
				public void onLoggingImpression(Ad ad) {
					if(impressionFired) {
						Logger.debug(TAG, "[ERROR] Impression already fired");
					} else {
						notifyImpression();
						impressionFired = true;
					}
				}
			});

			// Starts from an empty flag set so the SDK pre-caches video only; images come from the
			// adapter's own download in onAdLoaded.
			EnumSet<NativeAd.MediaCacheFlag> cacheFlags = EnumSet.noneOf(NativeAd.MediaCacheFlag.class);
			cacheFlags.add(NativeAd.MediaCacheFlag.VIDEO);
			nativeAd.loadAd(cacheFlags);
		}
	}

	@Override
	public void addParams(HashMap<String, String> params) {
		super.addParams(params);

		// Adds the placement id under the ad_network key, and the social context only when
		// non-empty, on top of the params filled by the superclass.
		if (nativeAd.getPlacementId() != null) {
			params.put("ad_network", nativeAd.getPlacementId().toString());
		}

		if (!TextUtils.isEmpty(nativeAd.getAdSocialContext())) {
			params.put("social_context", nativeAd.getAdSocialContext());
		}
	}

	@Override
	public MediationAd createMediationAd() {
		// Wraps the native ad with the shared ad data and source EMPTY; returns null when load()
		// never created the ad.
		return nativeAd != null ? new MediationAd<>(nativeAd, mediationData.getAdData(), MediationAd.AdSource.EMPTY, mediationData) : null;
	}

	@Override
	public void destroy() {
		if(nativeAd != null) {
			nativeAd.destroy();
		}
	}
}
