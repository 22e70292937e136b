/*
 * Shows a full-screen exit screen with feedback, exit and stay buttons and an emptied ad
 * container. Each creation advances the shared exit-screen counter in the menu and resets it to
 * zero when it reaches the stored frequency. Exit finishes the menu activity and cancelling
 * reports onExit. The context passed in must be the menu activity, because exitGame casts it to
 * that type.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.nortavo.game.LudoMenu;
import com.nortavo.game.cache.AppUtils;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.queen.game.R;

public class ExitScreenDialog extends Dialog {

    FrameLayout adContainer;
    private ExitScreenListener listener;
    private Context context;

    public ExitScreenDialog(Context context, ExitScreenListener listener) {
        // The short constructor always uses FullScreenTheme.
        this(context, R.style.FullScreenTheme, listener);
    }

    public ExitScreenDialog(Context context, int themeResId,ExitScreenListener listener) {
        super(context, themeResId);
        initListeners(context, listener);
    }

    private void initListeners(Context context, ExitScreenListener listener){
        this.listener = listener;
        this.context = context;
        // Only cancellation (back or outside tap) calls onExit; the three buttons dismiss without
        // calling the listener.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (ExitScreenDialog.this.listener != null){
                    ExitScreenDialog.this.listener.onExit();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.exit_screen);
        // Counter wraps around once it reaches the configured frequency
        LudoMenu.exitScreenCount ++;
        // With a frequency of 3, successive creations leave the counter at 1, then 2, then 0
        // again.
        if (LudoMenu.exitScreenCount == GamePreferences.getInstance().getExitAdsFrequency(getContext())){
            LudoMenu.exitScreenCount = 0;
        }
        findViewById(R.id.feedBack_exitScreen).setOnClickListener(clickListener);
        findViewById(R.id.exit_exitScreen).setOnClickListener(clickListener);
        findViewById(R.id.no_exitScreen).setOnClickListener(clickListener);

        adContainer = findViewById(R.id.rectangular_exit_ad_layout);

        // adContainer must be found before this call, because clearAds dereferences it.
        clearAds();

        placeholder();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while context is null, which only happens if initListeners has
            // not run.
            if (context != null){
                handleClick(v);
            }
        }
    };

    /**
     * Every branch dismisses first; feedback then sends an email through AppUtils and exit goes on
     * to finish the activity.
     */
    private void handleClick(View v) {
        switch (v.getId()){
            case R.id.feedBack_exitScreen:
                dismiss();
                AppUtils.sendFeedbackEmail(getContext());
                break;
            case R.id.exit_exitScreen:
                dismiss();
                exitGame();
                break;
            case R.id.no_exitScreen:
                dismiss();
                break;
        }
    }

    /**
     * Clears the ad views before finishing the menu activity held in context.
     */
    public void exitGame() {
        clearAds();

        ((LudoMenu)context).finish();
    }

    private void clearAds() {
        adContainer.removeAllViews();
    }


    private void placeholder(){
    }

    public interface ExitScreenListener {
        void onExit();
    }

}
