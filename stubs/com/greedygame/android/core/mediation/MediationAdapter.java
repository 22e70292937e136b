package com.greedygame.android.core.mediation;

import android.content.Context;
import android.util.Log;

import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.request.AdRequest;

import java.util.HashMap;

/**
 * Stands in for the GreedyGame SDK's MediationAdapter in this app's build. The adapters were
 * written against two versions of its API, so both method sets are here and none is abstract: the
 * first set (initialize, loadAd, fillExtras, buildMediatedAd) calls the second (init, load,
 * addParams, createMediationAd), and the second set's notifications call the first's. Outcomes are
 * logged and reported to the callback; a ready ad becomes GreedygameManager's current MediationAd.
 */
public abstract class MediationAdapter {
    public static final String CACHE_FOLDER = "gg_assets";
    protected final Context context;
    protected final MediationData mediationData;
    protected String cacheDirName = CACHE_FOLDER;
    private final MediationCallback callback;

    public MediationAdapter(Context context, AdRequest request, MediationData data, MediationCallback callback) {
        this.context = context;
        this.mediationData = data;
        this.callback = callback;
        GreedygameManager.init(context);
    }

    public void initialize() {
        init();
    }

    public void loadAd() {
        load();
    }

    public void fillExtras(HashMap<String, String> extras) {
        addParams(extras);
    }

    public MediationAd buildMediatedAd() {
        return createMediationAd();
    }

    public void destroy() {
    }

    public void init() {
    }

    public void load() {
    }

    public void addParams(HashMap<String, String> params) {
    }

    public MediationAd createMediationAd() {
        return null;
    }

    protected void onAdFailed(String reason) {
        log("failed: " + reason);
    }

    protected void onAssetsParsed() {
        log("assets parsed");
    }

    protected void onAdReady(MediationData data) {
        GreedygameManager.getInstance().setMediationAd(buildMediatedAd());
        log("ready");
    }

    protected void onAdClicked() {
        log("clicked");
    }

    protected void onAdOpened() {
        log("opened");
    }

    protected void onAdLoaded() {
        log("loaded");
    }

    protected void onAdImpression() {
        log("impression");
    }

    protected void onAdClosed() {
        log("closed");
    }

    protected void fail(String reason) {
        onAdFailed(reason);
    }

    protected void notifyReady() {
        onAssetsParsed();
    }

    protected void success(MediationData data) {
        onAdReady(data);
    }

    protected void notifyClick() {
        onAdClicked();
    }

    protected void notifyShown() {
        onAdOpened();
    }

    protected void notifyClosed() {
        onAdClosed();
    }

    protected void notifyImpression() {
        onAdImpression();
    }

    private void log(String event) {
        Log.d("GGMediation", getClass().getSimpleName() + " " + event);
        if (callback != null) {
            callback.onReport(event);
        }
    }
}
