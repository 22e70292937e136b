/*
 * Shows a multiplayer error with one OK button and forwards the tap to an ErrorDialogListener. The
 * button does not dismiss the dialog, and the style is fixed to SlidingDialog whatever theme is
 * passed.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.nortavo.queen.game.R;

public class MultiPlayerErrorDialog extends Dialog {
    private ErrorDialogListener listener;
    public MultiPlayerErrorDialog(Context context, int themeResId) {
        super(context, R.style.SlidingDialog);
    }

    public void setListener(ErrorDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_multi_player_error);
        // Only this button reaches the listener; cancelling falls back to the default Dialog
        // behaviour.
        findViewById(R.id.ok_errorDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onOk();
                }
            }
        });
    }

    public interface ErrorDialogListener{
        void onOk();
    }
}
