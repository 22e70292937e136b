/*
 * Edit text whose font comes from a layout attribute: the XML constructors read an asset path from
 * the CustomText styleable, reuse a cached typeface for it or load one from assets and cache it.
 * Built in code with one argument, it keeps the default font.
 */
package com.nortavo.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import com.nortavo.game.cache.TypefaceCache;
import com.nortavo.res.values.R;

public class CustomFontEditText extends AppCompatEditText {
    public CustomFontEditText(Context context) {
        super(context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray textViewAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomText);
        // An unset or empty attribute skips the font step entirely, leaving the default typeface.
        String typefaceAssetPath = textViewAttributes.getString(0);
        if (!TextUtils.isEmpty(typefaceAssetPath)) {
            Typeface typeface = TypefaceCache.getInstance().getTypeface(typefaceAssetPath);
            if (typeface == null) {
                if (getResources() != null) {
                    AssetManager assetMgr = getResources().getAssets();
                    if (assetMgr != null) {
                        typeface = Typeface.createFromAsset(assetMgr, typefaceAssetPath);
                        // Later lookups naming the same path can then take this typeface from the
                        // shared cache.
                        TypefaceCache.getInstance().putTypeface(typefaceAssetPath, typeface);
                    }
                }
            }
            setTypeface(typeface);
        }
        // Recycled after the string is read and before returning.
        textViewAttributes.recycle();
    }
}
