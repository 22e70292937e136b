/*
 * Shows a full-screen low-coins notice with two buttons: one asks UnityAdHelper to show an ad and
 * then closes, the other just closes. The view is built in the constructor, and cancellation keeps
 * the default Dialog handling.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nortavo.game.LudoMenu;
import com.nortavo.game.ads.UnityAdHelper;
import com.nortavo.queen.game.R;

public class LowPointDialog extends Dialog {
    public LowPointDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    private void initView() {
        // requestWindowFeature has to come before setContentView, which is why the window is set
        // up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.low_point_dialog);

        findViewById(R.id.getmore_coin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad is shown on the static LudoMenu.instance, not on the dialog's own
                // context, so that instance must be set when this is tapped.
                UnityAdHelper.showUnityAd( LudoMenu.instance);
                dismiss();
            }
        });

        findViewById(R.id.okk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

            }
        });
    }
}
