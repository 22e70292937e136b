package com.greedygame.android.core.campaign;

import android.content.Context;
import android.content.Intent;

import com.greedygame.android.core.mediation.MediationAd;

import java.io.File;

/**
 * Stands in for the GreedyGame SDK's GreedygameManager in this app's build. It keeps the current
 * MediationAd and the asset cache, under the cache dir of the context given to init (adapters and
 * ad activities call it).
 */
public class GreedygameManager {
    private static final GreedygameManager INSTANCE = new GreedygameManager();
    private static Context context;
    private final AssetCache assetCache = new AssetCache();
    private MediationAd mediationAd;

    public static GreedygameManager getInstance() {
        return INSTANCE;
    }

    public static void init(Context c) {
        if (c != null) {
            context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        }
    }

    public Storage getStorage() {
        return new Storage();
    }

    public AssetCache getAssetDownloader() {
        return assetCache;
    }

    public MediationAd getMediationAd() {
        return mediationAd;
    }

    public void setMediationAd(MediationAd mediationAd) {
        this.mediationAd = mediationAd;
    }

    /**
     * The cached image of the current ad, which every float unit shows, or null while there is
     * none.
     */
    public String getFloatUnitPath(String unitId) {
        if (mediationAd == null) return null;
        File image = assetCache.getCachedPath(mediationAd.getCampaign().getImageUrl());
        return image.exists() ? image.getPath() : null;
    }

    /**
     * Opens the current ad full screen (the unit's engagement window) in the activity of the
     * network that filled it; does nothing while there is no ad.
     */
    public void showUII(String unitId) {
        if (mediationAd == null) return;
        String name = mediationAd.getPartner().getName();
        String activity = name.startsWith("ADMOB") ? "admob.GGAdMobActivity"
                : name.equals("S2S_CLIENT") ? "greedygame.GGS2SActivity" : "facebook.GGFacebookActivity";
        context.startActivity(new Intent().setClassName(context, "com.greedygame.android.core.mediation." + activity)
                .putExtra("unit_id", unitId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Both API versions' names for the SDK's folder in the app's cache dir. */
    public static final class Storage {
        public String getRootPath() {
            return new File(context.getCacheDir(), "greedygame").getPath();
        }

        public String getBasePath() {
            return getRootPath();
        }
    }
}
