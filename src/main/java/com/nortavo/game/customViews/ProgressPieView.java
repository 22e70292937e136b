/*
 * Shades a view with a translucent dark wedge whose sweep follows setProgress, so a timer can fill
 * from clear to a full disc.
 */
package com.nortavo.game.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Turn timer drawn as a pie: a wedge of progress * 3.6 degrees, from 12 o'clock clockwise, over the
 * share of the turn time used (0 to 100).
 */
public class ProgressPieView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public ProgressPieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressPieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Alpha 140 of 255 darkens what lies under the view without hiding it.
        paint.setColor(Color.argb(140, 0, 0, 0));
    }

    /**
     * Values are kept within 0 to 100; a change redraws the view.
     */
    public void setProgress(int percent) {
        // Example: 130 becomes 100 and -5 becomes 0.
        percent = Math.max(0, Math.min(100, percent));
        // An unchanged value skips the redraw.
        if (percent != progress) {
            progress = percent;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval fits inside the padding, so a non-square view draws an elliptical pie.
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // true joins the arc to the centre so it fills as a wedge; 50 sweeps 180 degrees.
        canvas.drawArc(bounds, -90, progress * 3.6f, true, paint);
    }
}
