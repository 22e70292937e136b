/*
 * Shows one player-profile alert at a time on the Activity it holds, replacing any earlier one.
 * setActivity swaps the target Activity, and release clears it, after which showPrompt returns
 * without showing anything.
 */
package com.nortavo.game.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ImageView;

import com.nortavo.game.cache.GameImages;

import com.nortavo.others.model.PlayerStats;

public class DialogManager {
    private Activity activity = null;

    public DialogManager(Activity activity) {
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void release() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        activity = null;
    }

    Dialog alertDialog = null;

    public void trackEvent(int Type, String msg) {
    }

    /**
     * A player's profile: title is the avatar, message the name, with the player's level.
     */
    public void showPrompt(String title, String message, String actionbutton, PlayerStats player, boolean ifavatar) {
        // Returns silently after release, until setActivity supplies a new Activity.
        if (activity == null) return;
        // Closes the previous profile alert first, so only one is on screen.
        dismissDialog();
        ImageView avatar = new ImageView(activity);
        GameImages.loadAvatar(activity, avatar, title);
        // title names the avatar image and message becomes the alert title; for example, player
        // level 7 shows "Level 7".
        dialog = new AlertDialog.Builder(activity).setTitle(message).setMessage("Level " + player.getL())
                .setView(avatar).setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
    }

    public void dismissDialog() {
        // The field is cleared after dismissing, so a second call does nothing.
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }

    private Dialog dialog;
}
