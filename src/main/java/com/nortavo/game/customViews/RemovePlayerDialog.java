/*
 * Confirms removing a player and reports the result to a RemovePlayerListener, passing the Player
 * set through setPlayer to onRemove. The Yes and No buttons only report through the listener and
 * never dismiss the dialog themselves.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

public class RemovePlayerDialog extends Dialog {
    private RemovePlayerListener listener;
    private Player player;
    public RemovePlayerDialog(Context context, int themeResId) {
        // The style is fixed to SlidingDialog, so themeResId is not used.
        super(context, R.style.SlidingDialog);
        // Cancelling and the No button both report onCancel, giving the listener one path for
        // declining.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null){
                    listener.onCancel();
                }
            }
        });
    }

    public void setListener(RemovePlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The value is read when Yes is tapped, so it can be set before or after show; if it is never
     * set, onRemove receives null.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_remove_player);
        // Both buttons share handleClick, which picks the callback by view id.
        findViewById(R.id.yes_removePlayerDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v);
            }
        });
        findViewById(R.id.no_removePlayerDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v);
            }
        });
    }

    /**
     * Ids other than Yes and No are ignored, and nothing happens without a listener.
     */
    private void handleClick(View v) {
        switch (v.getId()){
            case R.id.yes_removePlayerDialog:
                if (listener != null){
                    listener.onRemove(player);
                }
                break;
            case R.id.no_removePlayerDialog:
                if (listener != null){
                    listener.onCancel();
                }
                break;
        }
    }

    public interface RemovePlayerListener{
        void onRemove(Player player);
        void onCancel();
    }
}
