package com.nortavo.game.ads;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.k;
import com.nortavo.game.LudoApp;
import com.startapp.android.publish.adsCommon.StartAppAd;

public class AdManager {
    private k interstitialAd;
    private boolean adLoaded;
    private boolean adShowing = false;
    private static AdManager instance;

    private AdManager() {}


    public void loadAd() {
        if (interstitialAd == null) {
            interstitialAd = new k(LudoApp.getInstance(), "YOUR_PLACEMENT_ID");
            interstitialAd.a(new com.facebook.ads.a_2() {
                @Override
                public void a(Ad ad, AdError adError) {
                    super.a(ad, adError);
                    adLoaded = true;
                }

                @Override
                public void d(Ad ad) {
                    super.d(ad);
                    loadIfNeeded();
                }

                @Override
                public void a(Ad ad) {
                    super.a(ad);
                    adLoaded = false;
                }

                @Override
                public void c(Ad ad) {
                    super.c(ad);
                    adShowing = false;
                }
            });
        }
        loadIfNeeded();
    }

    public void showAd() {
        if(adLoaded) {
            StartAppAd.showAd(LudoApp.getInstance());
        }else if (interstitialAd != null) {
            if (interstitialAd.c()) {
                try {
                    interstitialAd.d();
                    adShowing = true;
                } catch (Exception e) {
                    adShowing = false;
                }

            }
        }
    }

    private void loadIfNeeded(){
        if (interstitialAd != null) {
            if (!interstitialAd.c() && !adShowing)
                interstitialAd.a();
        }
    }

    public static AdManager getInstance(){
        if (instance == null) instance = new AdManager();
        return instance;
    }


    public void destroy() {
        if (interstitialAd != null)
            interstitialAd.b();
    }
}
