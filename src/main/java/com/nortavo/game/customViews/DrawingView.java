/*
 * Provides a blank view whose drawing and tap handling are handed to a DrawCallbacks object. The
 * caller gets onReady whenever the size changes, draws in onDrawCanvas with the view's current
 * Paint, and gets the lift-off position of each touch in onTouchUp. setPaint swaps the Paint that
 * later draws receive.
 */
package com.nortavo.game.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {
    private Paint bitmapPaint, paint;
    private Path path;
    private OnTouchListener touchListener;
    private DrawCallbacks callbacks;

    public DrawingView(Context context) {
        super(context);
        // bitmapPaint and path are created here but are never read in this view.
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        path = new Path();
        touchListener = new TouchHandler();
        setOnTouchListener(touchListener);
    }

    public void setCallBacks(DrawCallbacks callbacks){
        this.callbacks = callbacks;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public Paint getPaint() {
        return this.paint;
    }

    /**
     * Fires on the first layout and again on every later resize, so onReady can run more than
     * once; callbacks must be set before layout to get the first call.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (callbacks != null){
            callbacks.onReady();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Whatever the callbacks draw is laid over the default View drawing done by super.
        super.onDraw(canvas);
        if (callbacks != null){
            callbacks.onDrawCanvas(canvas, paint);
        }
    }


    /**
     * Only the lift-off position is reported; down and move events are taken but not passed on.
     */
    class TouchHandler implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                // Returning true on ACTION_DOWN is what makes Android deliver the MOVE and UP
                // events of the same gesture to this handler.
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
                case MotionEvent.ACTION_UP:
                    if (callbacks != null){
                        callbacks.onTouchUp(x, y);
                    }
                    return true;
            }
            // Other actions, such as ACTION_CANCEL, are not consumed and produce no callback.
            return false;
        }
    }

    public interface DrawCallbacks{
        public void onReady();
        public void onDrawCanvas(Canvas canvas, Paint paint);
        public void onTouchUp(float x, float y);
    }
}
