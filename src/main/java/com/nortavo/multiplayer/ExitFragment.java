/*
 * Shows an exit confirmation screen whose three buttons share one listener: "no" pops the top
 * back-stack entry, feedback hands the context to AppUtils.sendFeedbackEmail, and exit finishes
 * the host activity. The ad container found at setup is emptied by clearAdViews() both on exit and
 * in onDestroy(), so onViewCreated() must run before either.
 */
package com.nortavo.multiplayer;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortavo.game.cache.AppUtils;
import com.nortavo.queen.game.R;

public class ExitFragment extends Fragment {
    /**
     * Assigned in onViewCreated(); this class only ever empties it.
     */
    FrameLayout adContainer;

    public ExitFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.exit_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() is the view passed in, so this makes the screen's root transparent and lets
        // whatever lies beneath show through.
        this.getView().setBackgroundColor(Color.TRANSPARENT);
        view.findViewById(R.id.feedBack_exitScreen).setOnClickListener(this.clickListener);
        view.findViewById(R.id.exit_exitScreen).setOnClickListener(this.clickListener);
        view.findViewById(R.id.no_exitScreen).setOnClickListener(this.clickListener);
        adContainer = view.findViewById(R.id.rectangular_exit_ad_layout);

    }

    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.no_exitScreen:
                // popBackStack() with no name removes only the top back-stack entry.
                this.getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.feedBack_exitScreen:
                AppUtils.sendFeedbackEmail(this.getContext());
                break;
            case R.id.exit_exitScreen:
                this.exit();
        }

    }

    /**
     * Called from both onDestroy() and exit(). A second removeAllViews on an already empty container
     * changes nothing.
     */
    private void clearAdViews() {

        adContainer.removeAllViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.clearAdViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void exit() {
        // Ad views are cleared before finish(), so they are removed even before onDestroy() runs.
        this.clearAdViews();
        this.getActivity().finish();
    }

    private View.OnClickListener clickListener = new ExitFragment.ExitClickListener();

    class ExitClickListener implements View.OnClickListener {
        ExitClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while getContext() returns null.
            if (ExitFragment.this.getContext() != null) {
                ExitFragment.this.onButtonClick(v);
            }
        }
    }
}
