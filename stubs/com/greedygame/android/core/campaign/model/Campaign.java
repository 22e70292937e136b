package com.greedygame.android.core.campaign.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the GreedyGame SDK's campaign model in this app's build: an ad's texts, image URLs
 * and tracking URLs. The adapters also fill it as MediationData's assets, under both API versions'
 * names (description/body, image/cover image, icon/logo). Empty until set.
 */
public class Campaign {
    private String title = "";
    private String body = "";
    private String callToAction = "";
    private String imageUrl = "";
    private String iconUrl = "";
    private String redirectUrl = "";
    private final Assets assets = new Assets();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        body = description;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        imageUrl = coverImageUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getHeadline() {
        return title;
    }

    public String getDescription() {
        return body;
    }

    public String getCtaText() {
        return callToAction;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCoverImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getLogoUrl() {
        return iconUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public Assets getAssets() {
        return assets;
    }

    /** The tracking URLs fired on impression, click and destroy (lists to add to). */
    public static final class Assets {
        private final List<String> impressionUrls = new ArrayList<>();
        private final List<String> clickUrls = new ArrayList<>();
        private final List<String> destroyUrls = new ArrayList<>();

        public List<String> getImpressionUrls() {
            return impressionUrls;
        }

        public List<String> getClickUrls() {
            return clickUrls;
        }

        public List<String> getDestroyUrls() {
            return destroyUrls;
        }
    }
}
