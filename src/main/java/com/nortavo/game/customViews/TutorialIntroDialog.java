/*
 * Shows the tutorial introduction and closes it when the start button is tapped.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.nortavo.queen.game.R;

public class TutorialIntroDialog extends Dialog {
    public TutorialIntroDialog(Context context, int themeResId) {
        // The style is fixed to SlidingDialog, so themeResId is not used.
        super(context, R.style.SlidingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tutorial_intro);
        findViewById(R.id.start_tutorialIntroDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss is used, so any OnCancelListener the caller set runs
                // just as it would on a back press.
                cancel();
            }
        });
    }
}
