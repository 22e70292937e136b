/*
 * Full-screen activity for a server-to-server campaign that shows the campaign's cached logo and
 * image with its text and fires the campaign's tracking URLs. Impression URLs are requested in
 * onCreate. Click URLs, along with the redirect launch, are requested on each tap's down event,
 * and destroy URLs in onDestroy, each by its own AssetDownloader whose result is not used. The
 * mediation ad is taken from GreedygameManager before super.onCreate runs, and populateView, the
 * touch handler and reportClick all read the campaign through it. The inherited clicked flag
 * limits the EventReporter click report to one per activity.
 */
package com.greedygame.android.core.mediation.greedygame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.greedygame.android.R;
import com.greedygame.android.common.logging.Logger;
import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.campaign.model.Campaign;
import com.greedygame.android.core.campaign.uii.CloseImageView;
import com.greedygame.android.core.mediation.MediationActivity;
import com.greedygame.android.core.network.request.AssetDownloader;
import com.greedygame.android.core.network.tracking.EventType;
import com.greedygame.android.core.reporting.event.EventParam;
import com.greedygame.android.core.reporting.event.EventReporter;
import com.greedygame.android.core.reporting.event.ParamEncoder;
import com.greedygame.android.core.utils.UrlLauncher;

public class GGS2SActivity extends MediationActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(GreedygameManager.getInstance().getMediationAd() != null){
            mediationAd = GreedygameManager.getInstance().getMediationAd();
        }
        super.onCreate(savedInstanceState);

        // Impression URLs fire on each activity creation, so a recreated activity sends them
        // again.
        if(GreedygameManager.getInstance().getMediationAd() != null){
            for (String url : mediationAd.getCampaign().getAssets().getImpressionUrls()) {
                // Each URL gets its own AssetDownloader, started at once; nothing waits on its
                // result.
                new AssetDownloader(url, false).start();
            }
        }
    }

    @Override
    public void populateView() {

        setContentView(R.layout.gg_uii_stos);
        Campaign campaign = mediationAd.getCampaign();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // The empty listener makes click_container consume taps, so they do not reach views behind
        // it.
        findViewById(R.id.click_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consumes clicks on the container
            }
        });

        // Logo and image are read from files the asset downloader cached under their URLs; a
        // missing or undecodable file leaves that view blank.
        if(campaign.getLogoUrl()!=null) {
            ImageView icon = findViewById(R.id.ggstos_logo);
            BitmapFactory.Options options = new BitmapFactory.Options();
            String key = mediationAd.getCampaign().getLogoUrl();
            Bitmap bt = BitmapFactory.decodeFile(
                    GreedygameManager.getInstance().getAssetDownloader().getFile(key).toString(), options);
            if (bt != null) {
                icon.setImageBitmap(bt);
            }
        }
        if(campaign.getImageUrl()!=null) {
            ImageView image = findViewById(R.id.ggstos_image);
            BitmapFactory.Options options = new BitmapFactory.Options();
            String key = mediationAd.getCampaign().getImageUrl();
            Bitmap bt = BitmapFactory.decodeFile(
                    GreedygameManager.getInstance().getAssetDownloader().getFile(key).toString(), options);
            if (bt != null) {
                image.setImageBitmap(bt);

            }
        }

        if(campaign.getCtaText() != null) {
            TextView callToActionText = findViewById(R.id.ggstos_cta);
            callToActionText.setText(campaign.getCtaText());
        }

        if (campaign.getDescription() != null) {
            TextView nativeAdBody = findViewById(R.id.ggstos_desc);
            if(nativeAdBody != null) {
                nativeAdBody.setText(campaign.getDescription());
            }
        }

        if (campaign.getHeadline() != null) {
            TextView headline = findViewById(R.id.ggstos_headline);
            if(headline != null) {
                headline.setText(campaign.getHeadline());
            }
        }

        if (campaign.getCtaText() != null) {
            TextView advertiser = findViewById(R.id.ggstos_advertiser);
            if(advertiser != null) {
                advertiser.setText(campaign.getCtaText());
            }
        }

        // Closing goes through the base class's closeAd.
        CloseImageView closeBtn = findViewById(R.id.ggstos_closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
        registerClick(findViewById(R.id.gg_container));

    }

    @Override
    protected void onDestroy() {
        // The destroy URLs fire after super.onDestroy, once per activity instance that had a
        // mediation ad.
        super.onDestroy();
        if (mediationAd != null) {
            for (String url : mediationAd.getCampaign().getAssets().getDestroyUrls()) {
                new AssetDownloader(url, false).start();
            }
        }
    }

    /**
     * This uses a touch listener, not a click listener. onTouch runs for each MotionEvent of a
     * gesture, such as down, move and up; a tap is acted on at its down event only.
     */
    @Override
    public void registerClick(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug("GGAdmobAc", "Received Touch");
                // Report the click only once, even on repeated touches
                if (!clicked.getAndSet(true)) {
                    // The flag is tested before the ACTION_DOWN check, so the first event of any
                    // action, down or not, can be the one that reports.
                    reportClick();
                }

                Logger.debug("GGAdmobAc", "Float Ad GGAdClick external redirect.");
                // Unlike reportClick, click URLs and the redirect run on every tap, once each at
                // the tap's down event.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    for (String url : mediationAd.getCampaign().getAssets().getClickUrls()) {
                        new AssetDownloader(url, false).start();
                    }

                    // The redirect opens right after the click URL requests are started, not after
                    // they finish.
                    UrlLauncher.launch(getApplicationContext(), mediationAd.getCampaign().getRedirectUrl());
                }

                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }

    @Override
    public void reportClick() {
        // Same partner name:version and unit_id pair as GGFacebookActivity, sent as one UII_CLICK
        // event.
        EventParam partner = new EventParam("partner",
                ParamEncoder.encode(mediationAd.getPartner().getName() + ":" + mediationAd.getPartner().getVersion()));
        EventParam unitIdParam = new EventParam("unit_id", ParamEncoder.encode(unitId));
        EventReporter.getInstance().report(EventType.UII_CLICK, partner, unitIdParam);
    }
}
