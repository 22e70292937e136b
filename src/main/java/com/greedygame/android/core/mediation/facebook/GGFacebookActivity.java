/*
 * Full-screen activity that shows a loaded Facebook native ad held by GreedygameManager. onCreate
 * takes the current mediation ad from the manager before the superclass's onCreate runs.
 * populateView lays out gg_facebook_ad and fills the title, cached icon, media, body and call to
 * action. It then registers the views that received content with the SDK for interaction. The
 * close button and the gg_container hook go through closeAd and registerClick from the base class,
 * and reportClick sends a UII_CLICK event with the partner and unit id.
 */
package com.greedygame.android.core.mediation.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.AdChoicesView;
import com.greedygame.android.R;
import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.campaign.uii.CloseImageView;
import com.greedygame.android.core.mediation.MediationActivity;
import com.greedygame.android.core.network.tracking.EventType;
import com.greedygame.android.core.reporting.event.EventParam;
import com.greedygame.android.core.reporting.event.EventReporter;
import com.greedygame.android.core.reporting.event.ParamEncoder;

import java.util.ArrayList;
import java.util.List;

public final class GGFacebookActivity extends MediationActivity {


    private static final String TAG = GGFacebookActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the existing mediationAd when the manager has none, and sets it before
        // super.onCreate runs.
        if(GreedygameManager.getInstance().getMediationAd() != null) {
            mediationAd = GreedygameManager.getInstance().getMediationAd();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void populateView() {
        // A missing mediationAd, or an ad object that is not a NativeAd, leaves the content view
        // unset.
        if (mediationAd != null) {
            if(mediationAd.getAd() instanceof NativeAd)
                populateNativeAd((NativeAd) mediationAd.getAd());
        }

    }

    private void populateNativeAd(NativeAd nativeAd) {

        // Holds only the views that got content, so registerViewForInteraction makes just those
        // clickable.
        List<View> clickableViews = new ArrayList<>();


        setContentView(R.layout.gg_facebook_ad);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The whole frame is passed to registerViewForInteraction as the ad's container view.
        RelativeLayout engagementFrame = findViewById(R.id.gg_engagement_frame);
        // Title
        if (nativeAd.getAdTitle() != null) {
            TextView nativeAdTitle = findViewById(R.id.native_ad_title);
            nativeAdTitle.setText(nativeAd.getAdTitle());
            clickableViews.add(nativeAdTitle);
        }
        // Icon, loaded from the cached campaign logo
        if (nativeAd.getAdIcon() != null) {
            ImageView icon = findViewById(R.id.native_ad_icon);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only getAdIcon() being non-null gates this step. The bitmap comes from the file cached under
            // the campaign logo URL. decodeFile returns null when that file is missing or not an
            // image, and the icon then stays empty and is left out of clickableViews.
            String key = mediationAd.getCampaign().getLogoUrl();
            Bitmap bt = BitmapFactory.decodeFile(
                    GreedygameManager.getInstance().getAssetDownloader().getFile(key).toString(), options);
            if (bt != null) {
                icon.setImageBitmap(bt);
                clickableViews.add(icon);
            }

        }

        // The media view is null-checked, so a layout without it still shows the text and icon.
        MediaView nativeAdMedia = findViewById(R.id.native_ad_media);
        if (nativeAdMedia != null) {
            nativeAdMedia.setNativeAd(nativeAd);
            clickableViews.add(nativeAdMedia);
        }

        // Body, falling back to the title when there is none
        if (nativeAd.getAdBody() != null) {
            TextView nativeAdBody = findViewById(R.id.native_ad_body);
            if(nativeAdBody != null) {
                nativeAdBody.setText(nativeAd.getAdBody());
                clickableViews.add(nativeAdBody);
            }

        }
        else {
            // If getAdTitle() is null too, setText(null) leaves the body empty, but the view is still
            // clickable.
            TextView nativeAdBody = findViewById(R.id.native_ad_body);
            if(nativeAdBody != null) {
                nativeAdBody.setText(nativeAd.getAdTitle());
                clickableViews.add(nativeAdBody);
            }


        }

        // Call to action
        if (nativeAd.getAdCallToAction() != null) {
            TextView cta = findViewById(R.id.native_ad_call_to_action);
            cta.setText(nativeAd.getAdCallToAction());
            clickableViews.add(cta);
        }

        // Called once every clickable view is known; the SDK then handles taps on the listed views
        // inside engagementFrame.
        nativeAd.registerViewForInteraction(engagementFrame,clickableViews);

        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(this);
        adChoicesContainer.addView(adChoicesView);

        CloseImageView closeBtn = findViewById(R.id.content_closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });

        // This hook on gg_container is separate from the SDK's own click handling registered
        // above.
        registerClick(findViewById(R.id.gg_container));
    }

    @Override
    public void reportClick() {

        // The partner is sent as name:version, encoded by ParamEncoder; for example, name X and
        // version 2 give X:2 before encoding.
        EventParam partner = new EventParam("partner",
                ParamEncoder.encode(mediationAd.getPartner().getName() + ":" + mediationAd.getPartner().getVersion()));
        EventParam unitIdParam = new EventParam("unit_id", ParamEncoder.encode(unitId));
        EventReporter.getInstance().report(EventType.UII_CLICK, partner, unitIdParam);
    }

}
