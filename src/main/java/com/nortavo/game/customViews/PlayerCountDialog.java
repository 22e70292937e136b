/*
 * Lets the player pick two or four players and reports the choice to a PlayerCountListener when
 * play is tapped. Each selector tap sets playerCount and swaps the selected and normal images
 * between the two markers. Two is preselected when the dialog is created, and the play button does
 * not dismiss the dialog.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nortavo.queen.game.R;

public class PlayerCountDialog extends Dialog {
    private PlayerCountListener listener;
    private ImageView firstSelectorImage;
    private ImageView secondSelectorImage;
    /**
     * Stays 0 until onCreate runs and is then always 2 or 4.
     */
    private int playerCount;
    public PlayerCountDialog(Context context, int themeResId) {
        super(context, R.style.SlidingDialog);
    }

    public void setListener(PlayerCountListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_player_count_selector);

        // Both selectors pass their own id to selectCount, which decides the count from it.
        findViewById(R.id.selector_4p).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCount(v.getId());
            }
        });
        findViewById(R.id.selector_2p).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCount(v.getId());
            }
        });

        firstSelectorImage = findViewById(R.id.firstSelectorImage);
        secondSelectorImage = findViewById(R.id.secondSelectorImage);

        findViewById(R.id.play_playerCountSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against reporting the initial 0, though after onCreate the count is
                // already 2.
                if (playerCount > 0){
                    if (listener != null){
                        listener.onCountSelected(playerCount);
                    }
                }
            }
        });
        // Must run after the two images are found, because selectCount writes to them.
        selectCount(R.id.selector_2p);
    }

    /**
     * Ids other than the two selectors leave the count and the images unchanged.
     */
    private void selectCount(int id) {
        switch (id){
            case R.id.selector_2p:
                playerCount = 2;
                firstSelectorImage.setImageResource(R.drawable.p_count_selected);
                secondSelectorImage.setImageResource(R.drawable.p_count_normal);
                break;
            case R.id.selector_4p:
                playerCount = 4;
                secondSelectorImage.setImageResource(R.drawable.p_count_selected);
                firstSelectorImage.setImageResource(R.drawable.p_count_normal);
                break;
        }
    }

    public interface  PlayerCountListener{
        void onCountSelected(int count);
    }
}
