/*
 * Shows the end-of-game result for one player: avatar, name, coin count and a trophy image chosen
 * by rank. Taps on the home and watch buttons are reported to a WinnerDialogListener. Callers set
 * the data with setWinnerData and setListener before the dialog is first shown, because onCreate
 * reads those fields once when it builds the view. Both buttons share one click handler that
 * switches on the view id.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortavo.game.cache.GameImages;
import com.nortavo.queen.game.R;

public class WinnerDialog extends Dialog {

    /**
     * Kept separately for ContextCompat.getDrawable when the trophy is chosen in onCreate.
     */
    private final Context context;
    private String[] winnerInfo;
    private int rank;
    private int coins;
    private WinnerDialogListener listener;
    private View.OnClickListener clickHandler = new WinnerClickHandler();


    public WinnerDialog(Context context, int themeResId) {
        super(context, R.style.fullscreenTransparentDialog);
        this.context = context;

    }

    /**
     * winnerInfo is read by position: [0] is the avatar name passed to GameImages and [1] is the
     * display name.
     */
    public void setWinnerData(String[] winnerInfo, int rank, int coins) {
        this.winnerInfo = winnerInfo;
        this.rank = rank;
        this.coins = coins;
    }

    public void setListener(WinnerDialogListener listener) {
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_winner);
        TextView nameView = findViewById(R.id.winnerName_winnerDialog);
        ImageView dpView = findViewById(R.id.winnerDp_winnerDialog);
        TextView coinView = findViewById(R.id.coins_winnerDialog);
        View trophyView = findViewById(R.id.winnerTrophy_winnerDialog);
        View home = findViewById(R.id.home_winnerDialog);
        View watch = findViewById(R.id.watch_winnerDialog);
        home.setOnClickListener(clickHandler);
        watch.setOnClickListener(clickHandler);

        // Both indexes are guarded at once, so a one-element array shows neither avatar nor name,
        // and the views keep their layout defaults.
        if (winnerInfo != null && winnerInfo.length > 1) {
            GameImages.loadAvatar(getContext(), dpView, winnerInfo[0]);
            nameView.setText(winnerInfo[1]);
        }
        // For example, coins 250 shows "250 coins"; if setWinnerData was never called, coins is 0.
        coinView.setText(coins + " coins");
        Drawable background;
        // Only ranks 2 and 3 get their own trophies; 1, 0, negatives and anything above 3 fall to
        // default, so rank 4 shows the first-place trophy.
        switch (rank) {
            case 1:
            default:
                background = ContextCompat.getDrawable(context, R.drawable.winning_trophy);
                break;
            case 2:
                background = ContextCompat.getDrawable(context, R.drawable.second_trophy);
                break;
            case 3:
                background = ContextCompat.getDrawable(context, R.drawable.third_trophy);
                break;
        }
        trophyView.setBackground(background);


    }

    /**
     * Ids other than home and watch are ignored. Without a listener, taps on either button do
     * nothing and the dialog stays open, since nothing here dismisses it.
     */
    private void handleClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.home_winnerDialog:
                if (listener != null)
                    listener.onHome();
                break;
            case R.id.watch_winnerDialog:
                if (listener != null)
                    listener.onWatch();
                break;
        }
    }

    public interface WinnerDialogListener {
        void onHome();

        void onWatch();
    }

    /**
     * Non-static inner class so it can call the dialog's handleClick; it is created in the field
     * initializer, before the constructor body runs.
     */
    class WinnerClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    }

}
