/*
 * Keeps one lazily created Facebook interstitial per process and falls back to a StartApp ad when
 * the last load reported an error. loadAd builds the interstitial and its listener once, then
 * requests a load. The listener keeps loadFailed in step with load results and starts the next
 * load when an ad is dismissed. showAd reads loadFailed to pick the network, and destroy releases
 * the interstitial so a later loadAd builds a fresh one. All state lives in the single instance
 * from getInstance.
 */
package com.nortavo.game.ads;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.InterstitialAd;
import com.nortavo.game.LudoApp;
import com.startapp.android.publish.adsCommon.StartAppAd;

public class AdManager {
    private InterstitialAd interstitialAd;
    /**
     * Set by the error callback and cleared on a successful load; while true, showAd uses StartApp
     * instead of the interstitial.
     */
    private boolean loadFailed;
    /**
     * Blocks loadIfNeeded from starting a load; set once show() returns, cleared in the displayed
     * callback or when show() throws.
     */
    private boolean adShowing = false;
    private static AdManager instance;

    private AdManager() {}


    public void loadAd() {
        // The listener is attached only once, so repeated loadAd calls just request another load
        // through loadIfNeeded.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(LudoApp.getAppContext(), "YOUR_PLACEMENT_ID");
            interstitialAd.setAdListener(new AbstractAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    super.onError(ad, adError);
                    loadFailed = true;
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    super.onInterstitialDismissed(ad);
                    // Reloading on dismissal keeps an ad ready for the next showAd call.
                    loadIfNeeded();
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    super.onAdLoaded(ad);
                    loadFailed = false;
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    super.onInterstitialDisplayed(ad);
                    adShowing = false;
                }
            });
        }
        loadIfNeeded();
    }

    public void showAd() {
        if(loadFailed) {
            StartAppAd.showAd(LudoApp.getAppContext());
        }else if (interstitialAd != null) {
            if (interstitialAd.isAdLoaded()) {
                try {
                    interstitialAd.show();
                    adShowing = true;
                } catch (Exception e) {
                    adShowing = false;
                }

            }
        }
    }

    private void loadIfNeeded(){
        if (interstitialAd != null) {
            // Skips the request when an ad is already loaded or marked as showing, so a loaded ad
            // is not replaced.
            if (!interstitialAd.isAdLoaded() && !adShowing)
                interstitialAd.loadAd();
        }
    }

    public static AdManager getInstance(){
        if (instance == null) instance = new AdManager();
        return instance;
    }


    public void destroy() {
        if (interstitialAd != null)
            interstitialAd.destroy();
        // Clearing the field lets the next loadAd create and wire a new interstitial.
        interstitialAd = null;
    }
}
