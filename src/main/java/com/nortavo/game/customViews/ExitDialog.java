/*
 * Asks the player to confirm leaving and sends the answer to an ExitDialogListener, with
 * cancelling counted as a No. It also has a sound toggle that flips the shared sound preference
 * and its icon. Neither answer button dismisses the dialog, so the listener decides whether to
 * close it.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nortavo.game.cache.GamePreferences;
import com.nortavo.queen.game.R;

public class ExitDialog extends Dialog {
    private final Context cntx;
    private ExitDialogListener listener;
    public ExitDialog(Context context, int themeResId) {
        // The style is fixed to SlidingDialog, so the themeResId argument has no effect.
        super(context, R.style.SlidingDialog);
        this.cntx = context;
        // A back press or an outside tap reaches onNo the same way the No button does.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null){
                    listener.onNo();
                }
            }
        });
    }

    public void setListener(ExitDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_game_exit);
        Button yesButton = findViewById(R.id.yes_exitDialog);
        Button noButton = findViewById(R.id.no_exitDialog);
        // One handler serves both buttons; handleButton picks the callback by the clicked view's
        // id.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButton(v.getId());
            }
        };
        yesButton.setOnClickListener(listener);
        noButton.setOnClickListener(listener);
        final ImageView soundonoff = findViewById(R.id.soundonoff);
        // The icon is set from the stored preference each time the dialog is created, so it
        // matches any change made elsewhere.
        if (GamePreferences.getInstance().isSoundOn()){
            soundonoff.setImageResource(R.drawable.sound_on);
        }else{
            soundonoff.setImageResource(R.drawable.sound_off);
        }
        soundonoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is read again on each tap instead of being cached, so the toggle
                // always flips the stored value and the icon follows it.
                if (GamePreferences.getInstance().isSoundOn()){
                    GamePreferences.getInstance().setSoundOn(false);
                    ((ImageView)v).setImageResource(R.drawable.sound_off);
                }else{
                    GamePreferences.getInstance().setSoundOn(true);
                    ((ImageView)v).setImageResource(R.drawable.sound_on);
                }
            }
        });
    }

    /**
     * Ids other than the two buttons are ignored, and with no listener set a click does nothing.
     */
    private void handleButton(int id) {
        switch (id){
            case R.id.yes_exitDialog:
                if (listener != null){
                    listener.onYes();
                }
                break;
            case R.id.no_exitDialog:
                if (listener != null){
                    listener.onNo();
                }
                break;
        }
    }

    public interface ExitDialogListener{
        public void onYes();
        public void onNo();
    }


}
