/*
 * Shows a full-screen, non-cancelable reward popup with two counter-rotating ray layers and
 * reports the coin amount when the collect button is tapped. The layout is built in the
 * constructor, so the message and amount setters can update the views right after construction.
 * Tapping the button dismisses the dialog first and then passes the current coins value to the
 * CoinsListener.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.nortavo.game.cache.GameImages;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.queen.game.R;

public class DailyBonusDialog extends Dialog {
    TextView installText, coinsText;
    private CoinsListener listener;
    /**
     * The amount reported on collect when setCoins is never called.
     */
    private int coins = 500;
    private  int bonusMessageId = R.string.daily_bonus_point;
    /**
     * Building the view here instead of in onCreate means installText and coinsText already exist
     * when the setters are called.
     */
    public DailyBonusDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    public void setListener(CoinsListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the amount that the collect button reports and shows it as the number followed by a
     * new line and "Coins", for example 250 gives "250 \nCoins".
     */
    public void setCoins(int coins){
        this.coins = coins;
        if (coinsText != null){
            coinsText.setText(this.coins+" \nCoins");
        }
    }
    /**
     * Later calls replace whichever text initView chose, including the install-bonus text.
     */
    public void setBonusMessage(int msgRes){
        this.bonusMessageId = msgRes;
        if (installText != null){
            installText.setText(this.bonusMessageId);
        }
    }

    private void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.daily_bonus_point);
        // Back presses and outside taps are ignored, so the collect button is the only way to
        // close this dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // The two calls differ only in end angle, 360 against -360, so the two ray layers turn
        // opposite ways over the same 5000 duration.
        spinClockwise(findViewById(R.id.rays_p2));
        spinCounterClockwise(findViewById(R.id.rays2_p2));

         installText = findViewById(R.id.install);
         // coinsText is not written here, so the layout's own text shows until setCoins runs.
         coinsText = findViewById(R.id.c500_coins);

        // First launches show the install bonus instead of the daily one
        if (GamePreferences.getInstance().getAppOpenCount() <= 1){
            installText.setText("Install Bonus Coins");
        }else{
            installText.setText(bonusMessageId);
        }

        findViewById(R.id.getCoins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before the callback lets the listener show another dialog without
                // this one still on screen.
                dismiss();
                if (listener != null){
                    listener.onCoinsSelected(coins);
                }
            }
        });
    }


    private void spinClockwise(View view) {
        GameImages.startRotateAnimation(view, 0f, 360f, .5f, .5f, 5000, Animation.INFINITE);
    }

    private void spinCounterClockwise(View view) {
        GameImages.startRotateAnimation(view, 0f, -360f, .5f, .5f, 5000, Animation.INFINITE);
    }


    public interface CoinsListener {
        void onCoinsSelected(int coins);
    }

}
