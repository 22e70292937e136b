/*
 * Turns a float position into a whole item plus a fractional offset. Each animation frame adds the
 * animator's value to the starting item; the floor becomes currentItem through changeItem, which
 * rebuilds the child views and tells change listeners, and the remainder moves every child up by
 * that fraction of its height in layoutItems. When a spin ends or is cancelled, finishScrolling
 * resets the offset to zero so the views line up on the current item, and then tells scroll
 * listeners.
 */
package com.nortavo.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.nortavo.game.adapter.DataAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical slot-machine wheel over a DataAdapter. It shows visibleItems item views from the
 * current item on; scroll() spins it by a number of items, moving the views by the fraction of the
 * item passed, and stopScrolling() settles it on the item it has reached. In cyclic mode indexes
 * wrap around the item count.
 */
public class WheelView extends LinearLayout {

    private DataAdapter adapter;
    private int currentItem;
    /**
     * Default 1; rebuild shows one view beyond this, capped at the item count.
     */
    private int visibleItems = 1;
    private boolean cyclic;
    private Interpolator interpolator;
    private ValueAnimator animator;
    /**
     * Fraction of an item, from 0 up to but not including 1, that the wheel has moved past
     * currentItem; zeroed when a spin finishes or the wheel jumps.
     */
    private float offset;
    private final List<WheelChangeListener> changedListeners = new ArrayList<>();
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /**
     * Rebuilds at once; currentItem is neither reset nor clamped to the new adapter's count.
     */
    public void setViewAdapter(DataAdapter adapter) {
        this.adapter = adapter;
        rebuild();
    }

    /**
     * A count of 0 still shows one view while the adapter has items, since rebuild draws
     * visibleItems + 1.
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    /**
     * Takes effect at the next rebuild or scroll frame; views already shown are not redrawn by
     * this call.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /**
     * Applies to spins started after this call; null leaves ValueAnimator's default interpolator.
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * An animated change scrolls to the item over 400 ms; otherwise the wheel jumps to it. Out of
     * range indexes wrap in cyclic mode and are ignored otherwise.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) return;
        if (index < 0 || index >= count) {
            if (!cyclic) return;
            // The double modulo keeps negatives in range: -1 with 10 items gives ((-1 % 10) + 10)
            // % 10 = 9.
            index = ((index % count) + count) % count;
        }
        if (animated) {
            // Scrolls by the difference of the two indexes, so going from 9 to a wrapped 0 with 10
            // items spins -9 items.
            scroll(index - currentItem, 400);
            return;
        }
        // Zeroed before changeItem so the layoutItems call inside rebuild draws the views flush.
        offset = 0;
        changeItem(index);
    }

    public void addChangedListener(WheelChangeListener listener) {
        changedListeners.add(listener);
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Spins the wheel by itemsToScroll items over timeMs milliseconds.
     */
    public void scroll(int itemsToScroll, int timeMs) {
        stopAnimator();
        // The spin is measured from the item current now; each frame adds the animated value,
        // which runs from 0 to itemsToScroll.
        final int start = currentItem;
        animator = ValueAnimator.ofFloat(0, itemsToScroll);
        animator.setDuration(timeMs);
        if (interpolator != null) animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float position = start + (Float) animation.getAnimatedValue();
                // Start 3 with value 1.25 gives position 4.25, item 4 and offset 0.25; a value of
                // -0.5 gives position 2.5, item 2 and offset 0.5, because floor rounds toward
                // negative infinity.
                int item = (int) Math.floor(position);
                offset = position - item;
                int count = adapter == null ? 0 : adapter.getCount();
                if (count > 0) {
                    // Cyclic mode wraps with the same double modulo as setCurrentItem; otherwise
                    // the item is clamped to 0..count-1 while the offset keeps following the
                    // fraction.
                    item = cyclic ? ((item % count) + count) % count : Math.max(0, Math.min(count - 1, item));
                    changeItem(item);
                }
                // Needed on every frame, because changeItem only rebuilds, and so lays out, when
                // the item changes.
                layoutItems();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls onAnimationEnd after cancel, so stopScrolling reaches
                // finishScrolling through this listener.
                finishScrolling();
            }
        });
        for (WheelScrollListener listener : scrollingListeners) listener.onScrollingStarted(this);
        animator.start();
    }

    /**
     * Stops a running spin and settles on the current item.
     */
    public void stopScrolling() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    private void stopAnimator() {
        if (animator != null) {
            // Listeners go first because cancel would otherwise call onAnimationEnd and report a
            // finish for the spin being replaced.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    private void finishScrolling() {
        animator = null;
        offset = 0;
        layoutItems();
        for (WheelScrollListener listener : scrollingListeners) listener.onScrollingFinished(this);
    }

    private void changeItem(int item) {
        int old = currentItem;
        currentItem = item;
        // Setting the same item again neither rebuilds nor notifies.
        if (old != item) {
            rebuild();
            for (WheelChangeListener listener : changedListeners) listener.onChanged(this, old, item);
        }
    }

    /**
     * Shows visibleItems views from the current item, plus the next one that slides in while
     * spinning. Item views are handed back to the adapter for reuse.
     */
    private void rebuild() {
        if (adapter == null) return;
        int count = adapter.getCount();
        // min caps the views at the item count: 3 items with visibleItems 5 give 3 views, and 0
        // items give none, so the loop below never takes % 0.
        int shown = Math.min(count, visibleItems + 1);
        for (int i = 0; i < shown; i++) {
            // Cyclic example: current 8 of 10 with 3 shown gives 8, 9, 0. Outside cyclic mode,
            // slots past the end get getDropDownView instead of an item view.
            int index = cyclic ? (currentItem + i) % count : currentItem + i;
            View cached = i < getChildCount() ? getChildAt(i) : null;
            // An empty slot's plain View is not handed to the adapter as an item view to reuse.
            View reuse = cached == null || cached.getClass() == View.class ? null : cached;
            View view = index < count ? adapter.getView(index, reuse, this) : adapter.getDropDownView(reuse, this);
            // A null from the adapter becomes a plain View, which the reuse check above will not
            // hand back to the adapter.
            if (view == null) view = new View(getContext());
            // Re-added even when reused: the adapter may have set plain LayoutParams on it.
            if (cached != null) removeViewAt(i);
            addView(view, i);
        }
        while (getChildCount() > shown) removeViewAt(getChildCount() - 1);
        layoutItems();
    }

    private void layoutItems() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child moves up by the same fraction of its own height: offset 0.25 puts a
            // 40-pixel child at -10.
            child.setTranslationY(-offset * child.getHeight());
        }
    }
}
