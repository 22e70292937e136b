/*
 * Shows a single message, taken from a string resource or from text passed to setMessage, and lets
 * a MessageDialogListener take over the back key. With a listener set, back goes only to the
 * listener and the dialog stays open; without one it closes as usual.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.nortavo.queen.game.R;

public class MessageDialog extends Dialog {
    private TextView messageView;
    private CharSequence message;
    private int messageResId;
    private MessageDialogListener listener;
    public MessageDialog(Context context, int messageResId) {
        // The style is fixed to SlidingDialog.
        super(context, R.style.SlidingDialog);
        this.messageResId = messageResId;
    }

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Text set here only shows at creation when messageResId is -1 or lower; after creation it
     * replaces the shown text directly.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null){
            messageView.setText(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);
        messageView = findViewById(R.id.text_messageDialog);
        // A resource id of 0 or more wins over any text from setMessage; pass -1 to use the text
        // instead.
        if (messageResId > -1){
            messageView.setText(messageResId);
        }else if(message != null){
            messageView.setText(message);
        }
    }

    @Override
    public void onBackPressed() {
        if (listener != null){
            listener.onBack();
        }else{
            super.onBackPressed();
        }
    }

    public interface MessageDialogListener{
        void onBack();
    }
}
