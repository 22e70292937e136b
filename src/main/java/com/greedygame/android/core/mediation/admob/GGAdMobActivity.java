/*
 * Shows an AdMob native ad full screen. onCreate takes the shared mediation ad from
 * GreedygameManager before the base activity sets up, and showNativeAd picks a layout by the ad's
 * runtime type. Each bind method fills the views from the AdMob ad and decodes images from the
 * files the asset downloader cached for the URLs the adapter stored. Each bound view is registered
 * on the AdMob ad view before setNativeAd attaches the ad. The event and click methods tag reports
 * with the ad type, partner and unit id.
 */
package com.greedygame.android.core.mediation.admob;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.greedygame.android.R;
import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.campaign.uii.CloseImageView;
import com.greedygame.android.core.mediation.MediationActivity;
import com.greedygame.android.core.mediation.MediationAd;
import com.greedygame.android.core.reporting.events.EventParam;
import com.greedygame.android.core.reporting.events.ParamEncoder;
import com.greedygame.android.core.reporting.events.EventReporter;
import com.greedygame.android.core.data.constants.EventType;

import java.util.List;

/**
 * Native/Content Ad activity for Admob
 */
public class GGAdMobActivity extends MediationActivity {
    /**
     * The field is set before super.onCreate so it is already in place during the base setup. When
     * the manager holds no ad, the field keeps its existing value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (GreedygameManager.getInstance().getMediationAd() != null) {
            this.mediationAd = GreedygameManager.getInstance().getMediationAd();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Adds an "ad" param only for the two AdMob types, so any other ad type, including a null
     * native ad (instanceof is false for null), adds nothing beyond the base params.
     */
    @Override
    public void addAdTypeParams(List<EventParam> params) {
        super.addAdTypeParams(params);
        if (this.mediationAd.getNativeAd() instanceof NativeContentAd) {
            params.add(new EventParam("ad", ParamEncoder.encode("admob_content_ad")));
        } else if (this.mediationAd.getNativeAd() instanceof NativeAppInstallAd) {
            params.add(new EventParam("ad", ParamEncoder.encode("admob_app_install_ad")));
        }
    }

    /**
     * Applies the same type tagging as addAdTypeParams, but to the details list.
     */
    @Override
    public void addAdTypeDetails(List<EventParam> params) {
        super.addAdTypeDetails(params);
        if (this.mediationAd.getNativeAd() instanceof NativeContentAd) {
            params.add(new EventParam("ad", ParamEncoder.encode("admob_content_ad")));
        } else if (this.mediationAd.getNativeAd() instanceof NativeAppInstallAd) {
            params.add(new EventParam("ad", ParamEncoder.encode("admob_app_install_ad")));
        }
    }

    @Override
    public void showNativeAd() {
        // A null mediation ad, or a native ad of neither AdMob type, binds no layout at all.
        if (this.mediationAd != null) {
            if (this.mediationAd.getNativeAd() instanceof NativeContentAd) {
                bindContentAd((NativeContentAd) this.mediationAd.getNativeAd());
            } else if (this.mediationAd.getNativeAd() instanceof NativeAppInstallAd) {
                bindAppInstallAd((NativeAppInstallAd) this.mediationAd.getNativeAd());
            }
        }
    }

    /**
     * Inflates and Binds the Admob content ad to the {@link NativeContentAdView}
     *
     * @param contentAd {@link NativeContentAd}
     */
    private void bindContentAd(NativeContentAd contentAd) {
        // The layout is set first so that every findViewById below resolves against it. The window
        // is then stretched to fill the screen.
        setContentView(R.layout.gg_admob_contentad);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        NativeContentAdView adView = findViewById(R.id.admob_contentad);
        if (contentAd.getHeadline() != null) {
            TextView headline = findViewById(R.id.contentad_headline);
            headline.setText(contentAd.getHeadline());
            adView.setHeadlineView(headline);
        }
        // The logo bitmap is decoded from the cached file for the icon URL, which the adapter
        // filled from getLogo(). If decoding returns null, the view stays empty but is still
        // registered as the logo view.
        if (contentAd.getLogo() != null) {
            ImageView logo = findViewById(R.id.contentad_logo);
            BitmapFactory.Options options = new BitmapFactory.Options();
            String filename = this.mediationAd.getNativeAssets().getIconUrl();
            Bitmap myBitmap = BitmapFactory.decodeFile(GreedygameManager.getInstance()
                    .getAssetDownloader().getCachedPath(filename).toString(), options);
            if (myBitmap != null) {
                logo.setImageBitmap(myBitmap);
            }
            adView.setLogoView(logo);
        }
        // When getVideoController().hasVideoContent() returns true, a MediaView is shown.
        // Otherwise the static image appears only if getImages() has a non-null first entry.
        if (contentAd.getVideoController().hasVideoContent()) {
            MediaView mediaView = findViewById(R.id.appContentMedia);
            mediaView.setVisibility(View.VISIBLE);
            adView.setMediaView(mediaView);
        } else {
            if (contentAd.getImages() != null && !contentAd.getImages().isEmpty() && contentAd.getImages().get(0) != null) {
                ImageView image = findViewById(R.id.contentad_image);
                image.setVisibility(View.VISIBLE);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The file name comes from this activity's own ad, which the manager may since
                // have cleared or replaced.
                String filename = this.mediationAd.getNativeAssets().getImageUrl();
                Bitmap myBitmap = BitmapFactory.decodeFile(GreedygameManager.getInstance()
                        .getAssetDownloader().getCachedPath(filename).toString(), options);
                if (myBitmap != null) {
                    image.setImageBitmap(myBitmap);
                }
                adView.setImageView(image);
            }
        }
        if (contentAd.getCallToAction() != null) {
            TextView ctaView = findViewById(R.id.contentad_cta);
            ctaView.setText(contentAd.getCallToAction());
            adView.setCallToActionView(ctaView);
        }
        if (contentAd.getAdvertiser() != null) {
            TextView advertiser = findViewById(R.id.contentad_advertiser);
            advertiser.setText(contentAd.getAdvertiser());
            adView.setAdvertiserView(advertiser);
        }
        // The description view is optional in the layout. If getBody() is null, the
        // getHeadline() text fills it instead. In this layout it is never registered with adView.
        if (contentAd.getBody() != null) {
            TextView adText = findViewById(R.id.contentad_desc);
            if (adText != null)
                adText.setText(contentAd.getBody());
        } else if (contentAd.getHeadline() != null) {
            //Use the headline as description text if there is no description
            TextView adText = findViewById(R.id.contentad_desc);
            if (adText != null)
                adText.setText(contentAd.getHeadline());
        }
        // The close button calls the base activity's closeAd.
        CloseImageView closeImageView = findViewById(R.id.content_closeBtn);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GGAdMobActivity.this.closeAd();
            }
        });
        // The ad is attached after all asset views are registered on adView.
        adView.setNativeAd(contentAd);
        // registerClick is applied to the whole gg_container view.
        registerClick(findViewById(R.id.gg_container));
    }

    /**
     * Inflates and Binds the Admob app install ad to the {@link NativeAppInstallAdView}
     *
     * @param installAd {@link NativeAppInstallAd}
     */
    private void bindAppInstallAd(NativeAppInstallAd installAd) {
        // Uses the same order as bindContentAd: inflate, stretch the window, bind the views, then
        // attach the ad.
        setContentView(R.layout.gg_admob_appinstall);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        NativeAppInstallAdView adView = findViewById(R.id.admob_appinstall);
        if (installAd.getHeadline() != null) {
            TextView headline = findViewById(R.id.appinstall_headline);
            headline.setText(installAd.getHeadline());
            adView.setHeadlineView(headline);
        }
        // The icon is decoded from the cached file for the icon URL that the adapter set from
        // getIcon(). A failed decode leaves the view empty but registered.
        if (installAd.getIcon() != null) {
            ImageView icon = findViewById(R.id.appinstall_icon);
            BitmapFactory.Options options = new BitmapFactory.Options();
            String filename = this.mediationAd.getNativeAssets().getIconUrl();
            Bitmap myBitmap = BitmapFactory.decodeFile(GreedygameManager.getInstance()
                    .getAssetDownloader().getCachedPath(filename).toString(), options);
            if (myBitmap != null) {
                icon.setImageBitmap(myBitmap);
            }
            adView.setIconView(icon);
        }

        // When getVideoController().hasVideoContent() returns true, a MediaView replaces the
        // static image. Otherwise getImages() must have a non-null first entry.
        if (installAd.getVideoController().hasVideoContent()) {
            MediaView mediaView = findViewById(R.id.appInstallMedia);
            mediaView.setVisibility(View.VISIBLE);
            adView.setMediaView(mediaView);
        } else {
            if (installAd.getImages() != null && !installAd.getImages().isEmpty() && installAd.getImages().get(0) != null) {
                ImageView image = findViewById(R.id.appinstall_image);
                image.setVisibility(View.VISIBLE);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Like the content image, the file name is read from this activity's own ad.
                String filename = this.mediationAd.getNativeAssets().getImageUrl();
                Bitmap myBitmap = BitmapFactory.decodeFile(GreedygameManager.getInstance()
                        .getAssetDownloader().getCachedPath(filename).toString(), options);
                if (myBitmap != null) {
                    image.setImageBitmap(myBitmap);
                }
                adView.setImageView(image);
            }
        }
        if (installAd.getCallToAction() != null) {
            TextView ctaView = findViewById(R.id.appinstall_cta);
            ctaView.setText(installAd.getCallToAction());
            adView.setCallToActionView(ctaView);
        }
        // The rating is shown only when getStarRating() is non-null and its intValue is not 0. A
        // value such as 0.5 truncates to 0 and is skipped.
        if (installAd.getStarRating() != null && installAd.getStarRating().intValue() != 0) {
            RatingBar ratingView = findViewById(R.id.appinstall_rating);
            ratingView.setNumStars(5);
            // The value is shown on a fixed 5-star bar. For example, 4.5 from getStarRating()
            // becomes a rating of 4.5f.
            ratingView.setRating(Float.parseFloat(installAd.getStarRating().toString()));
            adView.setStarRatingView(ratingView);
        }
        // The price view may be absent from the layout, and it is registered only when it exists.
        if (installAd.getPrice() != null) {
            TextView priceView = findViewById(R.id.appinstall_price);
            if (priceView != null) {
                priceView.setText(installAd.getPrice());
                adView.setPriceView(priceView);
            }
        }
        // The body view is registered here, unlike the content layout, with the getHeadline()
        // text as the fallback.
        if (installAd.getBody() != null) {
            TextView adText = findViewById(R.id.appinstall_desc);
            if (adText != null) {
                adText.setText(installAd.getBody());
                adView.setBodyView(adText);
            }
        } else if (installAd.getHeadline() != null) {
            //Use the headline as description text if there is no description
            TextView adText = findViewById(R.id.appinstall_desc);
            if (adText != null) {
                adText.setText(installAd.getHeadline());
                adView.setBodyView(adText);
            }
        }
        // The store view is looked up and registered whenever getStore() is non-null.
        if (installAd.getStore() != null) {
            TextView storeView = findViewById(R.id.appinstall_store);
            storeView.setText(installAd.getStore());
            adView.setStoreView(storeView);
        }
        // The close button calls the base activity's closeAd, as in the content layout.
        CloseImageView closeImageView = findViewById(R.id.appinstall_close);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GGAdMobActivity.this.closeAd();
            }
        });
        // setNativeAd comes after every asset view has been registered on adView.
        adView.setNativeAd(installAd);
        registerClick(findViewById(R.id.gg_container));
    }

    /**
     * Any native ad that is not an app install ad is reported as a content ad. The partner value
     * is "name:type", so a partner named "admob" of type "native" encodes "admob:native". The unit
     * id comes from the inherited adUnitId, and all three params are sent as a UII_CLICK event.
     */
    @Override
    public void reportClick() {
        EventParam adTypeParam = (this.mediationAd.getNativeAd() instanceof NativeAppInstallAd)
                ? new EventParam(EventType.AD_TYPE_KEY.toString(),
                ParamEncoder.encode(MediationAd.AdSource.ADMOB_APP_INSTALL_AD.toString()))
                : new EventParam(EventType.AD_TYPE_KEY.toString(),
                ParamEncoder.encode(MediationAd.AdSource.ADMOB_CONTENT_AD.toString()));

        EventParam partnerParam = new EventParam("partner",
                ParamEncoder.encode(this.mediationAd.getPartner().getName() + ":"
                        + this.mediationAd.getPartner().getType()));
        EventParam unitIdParam = new EventParam("unit_id", ParamEncoder.encode(adUnitId));

        EventReporter.getInstance().report(EventType.UII_CLICK, adTypeParam, partnerParam, unitIdParam);
    }
}
