/*
 * Asks whether to retry a quick match and reports the answer to a RetryListener as onRetry or
 * onCancel. The listener is read at the time of each event, so setListener can be called before or
 * after show.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.nortavo.queen.game.R;

/**
 * The dialog is its own click handler for both buttons, and neither button dismisses it. Back or
 * outside-tap cancellation goes through RetryCancelHandler to onCancel.
 */
public class QuickMatchRetryDialog extends Dialog implements View.OnClickListener{
    private RetryListener listener;
    public QuickMatchRetryDialog(Context context, int themeResId) {
        // The style is fixed to SlidingDialog, so themeResId is not used.
        super(context, R.style.SlidingDialog);
        setOnCancelListener(new RetryCancelHandler());
    }

    public void setListener(RetryListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quick_match_retry);
        findViewById(R.id.yes_quickMatchRetryDialog).setOnClickListener(this);
        findViewById(R.id.no_quickMatchRetryDialog).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, both buttons do nothing at all, since neither one closes the
        // dialog.
        switch (v.getId()){
            case R.id.yes_quickMatchRetryDialog:
                if (listener != null){
                    listener.onRetry();
                }
                break;
            case R.id.no_quickMatchRetryDialog:
                if (listener != null){
                    listener.onCancel();
                }
                break;
        }
    }

    /**
     * Lets a back press or outside tap report the same onCancel as the No button.
     */
    class RetryCancelHandler implements OnCancelListener{
        @Override
        public void onCancel(DialogInterface dialog) {
            if (listener!= null){
                listener.onCancel();
            }
        }
    }

    public interface RetryListener{
        void onRetry();
        void onCancel();
    }
}
