package com.nortavo.game.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.nortavo.others.model.Player2;

public class DialogManager {
    private Activity activity = null;

    public DialogManager(Activity activity) {
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses alertDialog and drops the Activity reference; dialog is left as it is. Call
     * setActivity again before reusing this manager.
     */
    public void release() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        activity = null;
    }

    Dialog alertDialog = null;

    public void trackEvent(int Type, String msg) {
    }

    public void showPrompt(String title, String message, String actionbutton, Player2 player, boolean ifavatar) {

    }

    /**
     * After the first call dialog is null, so repeated calls do nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }

    private Dialog dialog;
}
