package com.greedygame.android.core.mediation;

import com.greedygame.android.core.campaign.model.Campaign;

/**
 * Stands in for the GreedyGame SDK's MediationData in this app's build: a partner's ids and the
 * ad's assets, which both API versions' getters (getNativeAssets, getAdData) return.
 */
public class MediationData {
    private final String appId;
    private final String adUnitId;
    private final String placementId;
    private final Campaign assets = new Campaign();

    public MediationData(String appId, String adUnitId, String placementId) {
        this.appId = appId;
        this.adUnitId = adUnitId;
        this.placementId = placementId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public Campaign getNativeAssets() {
        return assets;
    }

    public Campaign getAdData() {
        return assets;
    }
}
