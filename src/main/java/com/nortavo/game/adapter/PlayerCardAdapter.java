/*
 * Supplies image views for a list of avatar drawable ids, all sized to the quick-match card
 * dimensions. Every drawable is loaded up front into a soft reference. getView reuses a passed
 * view as an ImageView, reloads and re-caches a drawable that has been reclaimed, and stretches it
 * to fill the card.
 */
package com.nortavo.game.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortavo.queen.game.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PlayerCardAdapter extends BaseDataAdapter {

    private Context context;

    private final ViewGroup.LayoutParams layoutParams;
    private final int cardWidth;
    private final int cardHeight;

    private List<Integer> avatarIds;
    /**
     * Soft references let the system free these drawables under memory pressure; the list stays
     * index-aligned with avatarIds.
     */
    private List<SoftReference<Drawable>> cachedDrawables;

    public PlayerCardAdapter(Context context, List<Integer> avatarIds) {
        this.context = context;
        cardWidth = context.getResources().getDimensionPixelOffset(R.dimen.playerCardWidth_quickMatch);
        cardHeight = context.getResources().getDimensionPixelOffset(R.dimen.playerCardHeight_quickMatch);
        layoutParams = new ViewGroup.LayoutParams(cardWidth, cardHeight);
        this.avatarIds = avatarIds;
        cachedDrawables = new ArrayList<>(avatarIds.size());
        for (Integer avatarId : avatarIds) {
            cachedDrawables.add(new SoftReference<>(loadDrawable(avatarId)));
        }
    }

    private Drawable loadDrawable(int avatarId) {
        return ContextCompat.getDrawable(context, avatarId);
    }

    @Override
    public int getCount() {
        return avatarIds.size();
    }

    @Override
    public View getView(int position, View cachedView, ViewGroup parent) {
        ImageView imageView;
        // A cached view is taken to be an ImageView made here, and its layout params are reset
        // either way.
        if (cachedView != null) {
            imageView = (ImageView) cachedView;
        } else {
            imageView = new ImageView(context);
        }
        imageView.setLayoutParams(layoutParams);
        Drawable avatar = cachedDrawables.get(position).get();
        // A null here means the drawable was reclaimed, so it is loaded again and stored back at
        // the same index.
        if (avatar == null) {
            avatar = loadDrawable(avatarIds.get(position));
            cachedDrawables.set(position, new SoftReference<>(avatar));
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(avatar);
        return imageView;
    }
}
