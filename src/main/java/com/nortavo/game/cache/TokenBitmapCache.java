/*
 * Keeps one scaled bitmap per player colour, decoding each from its token drawable on first
 * request at the width and height set beforehand, and hands out mutable copies. getInstance
 * creates the single instance lazily. release recycles the cached bitmaps and drops the instance,
 * so sizes must be set again after each release.
 */
package com.nortavo.game.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

public class TokenBitmapCache {
    /**
     * Set on the first getInstance and cleared by release; no synchronization guards its creation.
     */
    private static TokenBitmapCache instance;
    private Bitmap redToken;
    private Bitmap greenToken;
    private Bitmap yellowToken;
    private Bitmap blueToken;

    /**
     * Target size in pixels for every decoded token. Both start at 0 and must be positive before
     * the first getToken for a colour, since createScaledBitmap rejects a zero size. Changing them
     * later does not rescale tokens already cached.
     */
    private int width;
    private int height;

    private TokenBitmapCache() {

    }

    public static TokenBitmapCache getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new TokenBitmapCache();
            return instance;
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Each colour decodes its drawable once, scales it with filtering and keeps the result in its
     * field. Later calls for that colour reuse it, whatever context is passed.
     */
    public Bitmap getToken(Context context, Player.PlayerColor  playerColor) {
        Bitmap bitmap;
        switch (playerColor) {
            case RED:
                if (redToken == null) {
                    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_token);
                    redToken = Bitmap.createScaledBitmap(b,
                            width,
                            height,
                            true);
                    bitmap =  redToken;
                } else {
                    bitmap = redToken;
                }
                break;

            case GREEN:
                if (greenToken == null) {
                    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.green_token);
                    greenToken = Bitmap.createScaledBitmap(b,
                            width,
                            height,
                            true);
                    bitmap =  greenToken;
                } else {
                    bitmap =  greenToken;
                }
                break;

            case YELLOW:
                if (yellowToken == null) {
                    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.yellow_token);
                    yellowToken = Bitmap.createScaledBitmap(b,
                            width,
                            height,
                            true);
                    bitmap =  yellowToken;
                } else {
                    bitmap = yellowToken;
                }
                break;

            case BLUE:
                if (blueToken == null) {
                    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_token);
                    blueToken = Bitmap.createScaledBitmap(b,
                            width,
                            height,
                            true);
                    bitmap =  blueToken;
                } else {
                    bitmap = blueToken;
                }
                break;
            // Any PlayerColor other than the four named ones shares the red token and its field. A
            // null playerColor throws NullPointerException at the enum switch and never gets here.
            default:
                if (redToken != null) {
                    bitmap = redToken;
                } else {
                    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_token);
                    redToken = Bitmap.createScaledBitmap(b,
                            width,
                            height,
                            true);
                    bitmap =  redToken;
                }
        }

        // Returns a fresh mutable ARGB_8888 copy on each call, so callers can draw on it without
        // touching the cached bitmap. Copies already handed out stay usable after release.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Recycled bitmaps cannot be drawn, so the fields and the instance are nulled right after. The
     * next getInstance builds a fresh cache with width and height back at 0.
     */
    public void release() {
        if (redToken != null) {
            redToken.recycle();
        }

        if (greenToken != null) {
            greenToken.recycle();
        }

        if (yellowToken != null) {
            yellowToken.recycle();
        }

        if (blueToken != null) {
            blueToken.recycle();
        }

        redToken = null;
        greenToken = null;
        yellowToken = null;
        blueToken = null;
        instance = null;
    }

}
