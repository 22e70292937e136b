/*
 * Tells the player that login is blocked and reports the confirm button to a LoginBlockedListener.
 * The button does not dismiss the dialog, and the themeResId argument is not used because the
 * style is fixed to SlidingDialog.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.nortavo.queen.game.R;

public class LoginBlockedDialog extends Dialog {
    private LoginBlockedListener listener;
    public LoginBlockedDialog(Context context, int themeResId) {
        super(context, R.style.SlidingDialog);
    }

    public void setListener(LoginBlockedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login_blocked);
        // Back or outside-tap cancellation does not reach the listener; only this button does.
        findViewById(R.id.yes_logInBlockedDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onConfirm();
                }
            }
        });
    }

    public interface LoginBlockedListener{
        void onConfirm();
    }
}
