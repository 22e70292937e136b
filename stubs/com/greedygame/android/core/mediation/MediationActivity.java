package com.greedygame.android.core.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.reporting.events.EventParam;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stands in for the GreedyGame SDK's MediationActivity in this app's build: it shows mediationAd
 * (the subclass sets it before onCreate), or finishes when there is none. Both API versions'
 * members are here; showNativeAd calls populateView. The unit id comes from the "unit_id" extra.
 */
public class MediationActivity extends Activity {
    protected MediationAd mediationAd;
    protected String adUnitId;
    protected String unitId;
    protected final AtomicBoolean clicked = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GreedygameManager.init(this);
        adUnitId = unitId = getIntent().getStringExtra("unit_id");
        if (mediationAd == null) {
            finish();
        } else {
            showNativeAd();
        }
    }

    public void addAdTypeParams(List<EventParam> params) {
    }

    public void addAdTypeDetails(List<EventParam> params) {
    }

    public void showNativeAd() {
        populateView();
    }

    public void populateView() {
    }

    /** The first click on the view is reported. */
    public void registerClick(View view) {
        if (view != null) {
            view.setOnClickListener(v -> {
                if (!clicked.getAndSet(true)) {
                    reportClick();
                }
            });
        }
    }

    public void reportClick() {
    }

    public void closeAd() {
        finish();
    }
}
