package com.greedygame.android.core.mediation;

import com.greedygame.android.core.campaign.model.Campaign;

/** Stands in for the GreedyGame SDK's MediationAd in this app's build: a loaded ad and its assets. */
public class MediationAd<T> {
    public enum AdSource { ADMOB_CONTENT_AD, ADMOB_APP_INSTALL_AD, INVALID, EMPTY, S2S_CLIENT }

    private final T ad;
    private final Campaign assets;
    private final Partner partner;

    public MediationAd(T ad, Campaign assets, AdSource source, MediationData data) {
        this.ad = ad;
        this.assets = assets;
        this.partner = new Partner(source);
    }

    public T getNativeAd() {
        return ad;
    }

    public T getAd() {
        return ad;
    }

    public Campaign getNativeAssets() {
        return assets;
    }

    public Campaign getCampaign() {
        return assets;
    }

    public Partner getPartner() {
        return partner;
    }

    /** The source that filled the ad, as the click reports name it. */
    public static final class Partner {
        private final AdSource source;

        Partner(AdSource source) {
            this.source = source;
        }

        public String getName() {
            return source.name();
        }

        public String getType() {
            return "native";
        }

        public String getVersion() {
            return "0";
        }
    }
}
