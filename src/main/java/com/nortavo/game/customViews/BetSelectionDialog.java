/*
 * Shows a full-screen, borderless dialog offering four fixed bet sizes alongside the player's
 * current point balance, all built in the constructor. A tap on a size is checked against the
 * stored balance. If the balance covers the bet, the dialog closes and the listener receives the
 * amount. If not, a low-points dialog opens on top and this one stays open.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nortavo.game.cache.GamePreferences;
import com.nortavo.queen.game.R;

public class BetSelectionDialog extends Dialog implements View.OnClickListener {

    private BetSelectionListener listener;

    public BetSelectionDialog(Context mContext, int style) {
        super(mContext, style);
        setup();
    }

    public void setListener(BetSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The title feature must be requested before setContentView, so the window calls come first.
     * The balance text is read only once here, so it does not refresh while the dialog stays open.
     */
    private void setup() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.bet_selection);
        this.findViewById(R.id.point_500).setOnClickListener(this);
        this.findViewById(R.id.point_1000).setOnClickListener(this);
        this.findViewById(R.id.point_5000).setOnClickListener(this);
        this.findViewById(R.id.point_10000).setOnClickListener(this);
        TextView coinTotal = this.findViewById(R.id.coin_total);
        coinTotal.setText("" + GamePreferences.getInstance().getRewardPoints());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.point_500:
                confirmBet(500);
                break;
            case R.id.point_1000:
                confirmBet(1000);
                break;
            case R.id.point_5000:
                confirmBet(5000);
                break;
            case R.id.point_10000:
                confirmBet(10000);
                break;

        }
    }

    private void confirmBet(int rewardPoints) {
        if (getContext() == null) {
            return;
        }
        // The balance may equal the bet: with 1000 points, the 1000 bet passes and the 5000 bet
        // opens LowPointDialog. When no listener is set, an affordable tap does nothing and the
        // dialog stays open.
        if (GamePreferences.getInstance().getRewardPoints() >= rewardPoints) {
            if (listener != null) {
                // The dialog is dismissed before the callback runs, so whatever the listener opens
                // is not covered by this dialog.
                dismiss();
                listener.onBetSelected(rewardPoints);
            }
        } else {
            new LowPointDialog(getContext(), R.style.FullDialogTheme).show();
        }
    }

    public interface BetSelectionListener {
        void onBetSelected(int entryFee);
    }
}
