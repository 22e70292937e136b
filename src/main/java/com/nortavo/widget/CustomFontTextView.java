/*
 * Text view whose font comes from a layout attribute: when inflated from XML it reads an asset
 * path, takes the typeface from a shared cache or loads it from assets on a miss, and on API 16
 * and up turns on single-line mode when maxLines is 1. The one-argument constructor skips all of
 * this.
 */
package com.nortavo.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import com.nortavo.game.cache.TypefaceCache;
import com.nortavo.res.values.R;

public class CustomFontTextView extends AppCompatTextView {
    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context, attrs);
    }

    @Override
    public boolean isInEditMode() {
        return super.isInEditMode();
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray textViewAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomText);
        // Index 0 is the first attribute in the CustomText styleable; an unset or empty value
        // skips the font step.
        String typefaceAssetPath = textViewAttributes.getString(0);
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            // The surrounding try swallows any exception, so a failure here still lets the font
            // step run.
            if (sdkVersion >= 16) {
                if (this.getMaxLines() == 1) {
                    this.setSingleLine(true);
                }
            }
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(typefaceAssetPath)) {
            Typeface typeface = TypefaceCache.getInstance().getTypeface(typefaceAssetPath);
            if (typeface == null) {
                if (getResources() != null) {
                    AssetManager assetMgr = getResources().getAssets();
                    if (assetMgr != null) {
                        typeface = Typeface.createFromAsset(assetMgr, typefaceAssetPath);
                        // Putting the loaded typeface in the cache lets a later lookup for the
                        // same path return it without reading assets.
                        TypefaceCache.getInstance().putTypeface(typefaceAssetPath, typeface);
                    }
                }
            }
            setTypeface(typeface);
        }
        // Recycled only after the path string is read; the TypedArray must not be used after this.
        textViewAttributes.recycle();
    }
}
