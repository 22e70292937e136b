package com.greedygame.android.core.campaign.uii;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Stands in for the GreedyGame SDK's CloseImageView (an ad's close button) in this app's build. */
public class CloseImageView extends ImageView {
    public CloseImageView(Context context) {
        super(context);
    }

    public CloseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
