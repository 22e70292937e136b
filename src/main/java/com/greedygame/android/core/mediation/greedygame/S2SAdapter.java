/*
 * Mediation adapter for a server-to-server campaign whose ad data arrives with the MediationData,
 * so no network SDK is loaded. load() checks that the cover image and redirect URLs are non-empty,
 * downloads the cover image and icon into the cache directory, and reports success or fail from
 * the download listener. createMediationAd wraps the same ad data with no ad object and the
 * S2S_CLIENT source.
 */
package com.greedygame.android.core.mediation.greedygame;

import android.content.Context;

import com.greedygame.android.common.logging.Logger;
import com.greedygame.android.core.analytics.Tracker;
import com.greedygame.android.core.campaign.AssetCache;
import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.mediation.AssetLoadable;
import com.greedygame.android.core.mediation.MediationAd;
import com.greedygame.android.core.mediation.MediationAdapter;
import com.greedygame.android.core.mediation.MediationCallback;
import com.greedygame.android.core.mediation.MediationData;
import com.greedygame.android.core.request.AdRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class S2SAdapter extends MediationAdapter implements AssetLoadable {

    /**
     * The same object as the inherited mediationData; createMediationAd reads it under both names.
     */
    MediationData s2sCampaign;

    public S2SAdapter(Context context, AdRequest adRequest, MediationData mediationData, MediationCallback callback) {
        super(context, adRequest, mediationData, callback);
        s2sCampaign = mediationData;
    }

    @Override
    public void init() {

    }

    @Override
    public void load() {
        if (hasValidAssets()) {
            List<String> assets = new ArrayList<>();
            assets.add(s2sCampaign.getAdData().getCoverImageUrl());
            // Both URLs go into one downloadAll call, and success needs the listener's onSuccess.
            assets.add(s2sCampaign.getAdData().getIconUrl());

            // Same storage-root, cacheDirName, trailing-separator layout as FacebookAdapter.
            String destinationDirPath = GreedygameManager.getInstance().getStorage().getRootPath() + File.separator + cacheDirName + File.separator;
            Tracker.trackEvent("S2S download start");
            GreedygameManager.getInstance().getAssetDownloader().downloadAll(assets, destinationDirPath, new AssetCache.AssetDownloadListener() {
                @Override
                public void onSuccess() {
                    Logger.debug("GGS2SME", "Asset cache success");
                    success(s2sCampaign);
                }

                @Override
                public void onFailure(String message) {
                    Logger.debug("GGS2SME", "Asset cache failed: " + message);
                    fail("Asset cache failed : s2s level");

                }
            });

        }else{
            // An invalid campaign fails at once, without any download.
            fail("Asset not valid : s2s level");
        }
    }

    @Override
    public MediationAd createMediationAd() {
        return new MediationAd<>(null, s2sCampaign.getAdData(), MediationAd.AdSource.S2S_CLIENT, mediationData);
    }

    @Override
    public void destroy() {
    }

    /**
     * True only when both the cover image URL and the redirect URL are non-empty; the icon and
     * other fields are not checked.
     */
    private boolean hasValidAssets() {
        if (!s2sCampaign.getAdData().getCoverImageUrl().isEmpty()
                && !s2sCampaign.getAdData().getRedirectUrl().isEmpty()) {
            return true;
        }
        return false;
    }

}
