/*
 * Shows messages in one custom-layout Toast, built once from the application context and reused
 * for every call. Each call sets the gravity to centered or to top-centered 50 pixels down,
 * replaces the text, and shows the same Toast again.
 */
package com.nortavo.game.cache;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nortavo.game.LudoApp;
import com.nortavo.queen.game.R;

public class ToastHelper {

    private static ToastHelper instance;
    private TextView messageView;
    private Toast toast;

    private ToastHelper(Context context) {
        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        View view = LayoutInflater.from(context).inflate(R.layout.my_toast, null);
        messageView = view.findViewById(R.id.text_toast);
        toast.setView(view);
    }

    /**
     * Built lazily on first use from the application context, so it works before any activity
     * exists; creation has no locking.
     */
    public static ToastHelper getInstance() {
        if (instance != null) return instance;
        instance = new ToastHelper(LudoApp.getAppContext());
        return instance;
    }

    public void showToast(Context context, String message, boolean center) {
        if(center){
            toast.setGravity(Gravity.CENTER,0,0);
        }else {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
        }
        messageView.setText(message);
        toast.show();
    }

    /**
     * Gravity is set on every call because the shared Toast keeps whatever the previous caller
     * set.
     */
    public void showToastMessage(String message, boolean center) {
        if(center){
            toast.setGravity(Gravity.CENTER,0,0);
        }else {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
        }
        messageView.setText(message);
        toast.show();
    }


    public void showMessage(Context context, String message){}

    public void showMessageText(String message){}
}
