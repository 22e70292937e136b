/*
 * Shows the matchmaking screen: JSON in the arguments picks two or four players and a bet room,
 * the player's own name and avatar come from stored account data, and one or three opponent wheels
 * of placeholder avatars spin while a 45-second countdown runs. startSearch and onViewCreated meet
 * through two flags, so on a freshly created view the search begins whichever of them comes
 * second. A java.util.Timer ticks on its own thread and posts each change to the UI thread. When
 * the count runs out the wheels are stopped; onStop cancels the timer.
 */
package com.nortavo.multiplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nortavo.game.adapter.PlayerCardAdapter;
import com.nortavo.game.cache.GameImages;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.ToastHelper;
import com.nortavo.others.model.Account;
import com.nortavo.others.model.BetRoom;
import com.nortavo.queen.game.R;
import com.nortavo.widget.WheelChangeListener;
import com.nortavo.widget.WheelScrollListener;
import com.nortavo.widget.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickMatchFragment extends Fragment {

    /**
     * At most one timer is kept: startTimer and cancelTimer cancel the old one and drop the
     * reference.
     */
    private Timer timer;
    private WheelChangeListener scrollListener = new ScrollChangeListener();
    private WheelScrollListener scrollStateListener = new ScrollStateListener();

    private TextView timerText;
    /**
     * Counts down from 45000 in steps of 1000; tickTimer changes it on the UI thread while
     * CountdownTask reads it on the timer thread.
     */
    private long remainingMillis;

    private View vsScreen;

    private WheelView opponent1Wheel;
    private WheelView opponent2Wheel;
    private WheelView opponent3Wheel;
    private TextView opponent1Name;
    private TextView opponent2Name;
    private TextView opponent3Name;

    /**
     * startRequested records a startSearch call made before the view exists; viewReady is set at
     * the end of onViewCreated, after which startSearch starts at once.
     */
    private boolean startRequested;
    private boolean viewReady;

    /**
     * Set and cleared by the wheels' scroll callbacks and read by ScrollChangeListener.
     */
    private boolean isScrolling = false;
    private int matchState;
    private BetRoom betRoom;
    /**
     * 2 or 4 when the arguments parse; it stays 0 if parsing fails first, and the layout and spin
     * code below then take their not-2 branch.
     */
    private int playerCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Expects a JSON string under "data" holding a betRoom JSON string and an optional
            // lobbyName, which defaults to lobby2.
            JSONObject jsonObject=new JSONObject(getArguments().getString("data"));
            String lobbyName=jsonObject.optString("lobbyName","lobby2");
            betRoom=new Gson().fromJson(jsonObject.getString("betRoom"),BetRoom.class);
            // Only lobby4 gives four players; any other lobby name, including the default, gives
            // two.
            if(lobbyName.equals("lobby4")){
                playerCount=4;
            }else{
                playerCount=2;
            }
            ToastHelper.getInstance().showMessageText("player count:"+ playerCount);
        } catch (JSONException e) {
            // On a parse error the message is shown as a toast and the view is still inflated,
            // keeping whatever fields were set before the failure.
            e.printStackTrace();
            ToastHelper.getInstance().showMessageText("QuickMatchfr.onCreate Excep: "+e.getMessage());
        }

        return inflater.inflate(R.layout.fragment_quick_match, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView player=view.findViewById(R.id.playerName_quickGame);

        ImageView dp=view.findViewById(R.id.playerDp_quickGame);


        RelativeLayout opp_1_layout=view.findViewById(R.id.opponent_1_parent);
        RelativeLayout opp_2_layout=view.findViewById(R.id.opponent_2_parent);
        RelativeLayout opp_3_layout=view.findViewById(R.id.opponent_3_parent);

        opponent1Name=view.findViewById(R.id.opponent_1_Name_quickGame);
        opponent2Name=view.findViewById(R.id.opponent_2_Name_quickGame);
        opponent3Name=view.findViewById(R.id.opponent_3_Name_quickGame);



        opponent1Wheel = view.findViewById(R.id.wheel_opponent_1);
        opponent2Wheel = view.findViewById(R.id.wheel_opponent_2);
        opponent3Wheel = view.findViewById(R.id.wheel_opponent_3);

        timerText = view.findViewById(R.id.timerText_quickMatch);
        vsScreen = view.findViewById(R.id.vs_matchingScreen);
        // All three wheels are set up even when only the first is shown.
        setupWheel(opponent1Wheel);
        setupWheel(opponent2Wheel);
        setupWheel(opponent3Wheel);

        // Any count but 2 shows all three opponent slots; two players hide slots 2 and 3 whether
        // or not a bet room was read.
        if(playerCount!=2){
            opp_1_layout.setVisibility(View.VISIBLE);
            opp_2_layout.setVisibility(View.VISIBLE);
            opp_3_layout.setVisibility(View.VISIBLE);
            if(betRoom != null){

            }

        }else {
            if(betRoom != null){

                opp_2_layout.setVisibility(View.GONE);
                opp_3_layout.setVisibility(View.GONE);
            }else{
                opp_2_layout.setVisibility(View.GONE);
                opp_3_layout.setVisibility(View.GONE);
            }
        }

        if(getActivity() != null){

            // The player's own name and avatar come from the stored account, with the first
            // rolling avatar as placeholder.
            Account acc=GamePreferences.getInstance().loadUserData();
            player.setText(acc.getN());
            GameImages.loadAvatarWithPlaceholder(getContext(), dp, acc.getA(), R.drawable.default_rolling_avatar_1);//player avatar

        }



        // Only on a fresh view: after a state restore neither the timer text nor the search is
        // started here.
        if (savedInstanceState == null) {
            updateTimerText();
            if (startRequested) startSearching();
        }
        // Set last, so a startSearch call from now on starts at once instead of waiting for this
        // method.
        viewReady = true;
    }
    @Override
    public void onStop() {
        super.onStop();
        // Stops the countdown once the fragment is no longer visible; the wheels are not stopped
        // here.
        cancelTimer();
    }

    private void setupWheel(WheelView wheelView) {
        // Each wheel gets its own adapter over the same four avatars.
        wheelView.setViewAdapter(new PlayerCardAdapter(getContext(), buildAvatarIds()));
        // Each wheel starts at its own random index from 0 to 9.
        wheelView.setCurrentItem((int) (Math.random() * 10));

        wheelView.addChangedListener(scrollListener);
        wheelView.addScrollingListener(scrollStateListener);

        // One card shows at a time in a cyclic list, so a long scroll keeps passing the same four
        // avatars.
        wheelView.setVisibleItems(1);
        wheelView.setCyclic(true);
        wheelView.setInterpolator(new LinearInterpolator());
        wheelView.setEnabled(false);
    }

    private List<Integer> buildAvatarIds() {
        List<Integer> avatars = new ArrayList<>();
        avatars.add(R.drawable.default_rolling_avatar_1);
        avatars.add(R.drawable.default_rolling_avatar_2);
        avatars.add(R.drawable.default_rolling_avatar_3);
        avatars.add(R.drawable.default_rolling_avatar_4);
        return avatars;
    }

    /**
     * Marks the search as wanted and starts it now only if onViewCreated has finished; otherwise
     * onViewCreated starts it.
     */
    public void startSearch() {
        startRequested = true;
        matchState = 1;
        if (viewReady) {
            startSearching();
        }
    }

    private void spinWheels() {

        // Two players spin only the first wheel; any other count spins all three.
        if(playerCount==2){

            spinWheel(opponent1Wheel);

        }else {
            spinWheel(opponent1Wheel);
            spinWheel(opponent2Wheel);
            spinWheel(opponent3Wheel);
        }
    }

    private void stopWheels() {
        // Mirrors spinWheels, so only the wheels that were spun are stopped.
        if(playerCount==2){
            stopWheel(opponent1Wheel);

        }else {
            stopWheel(opponent1Wheel);
            stopWheel(opponent2Wheel);
            stopWheel(opponent3Wheel);
        }

    }

    /**
     * The scroll is posted to the wheel, so it runs later on the UI thread.
     */
    private void spinWheel(final WheelView wheelView) {
        Runnable task = new Runnable() {
                @Override
                public void run() {

                    // The scroll is skipped if getContext() is null by the time the posted task runs.
                    if (getContext() != null) {
                        wheelView.setCurrentItem(
                            wheelView.getCurrentItem(), false);

                            // The first argument is random in 240 to 289, so wheels spun together
                            // end at different points; the second is 60000 for every wheel.
                            wheelView.scroll(240 + (int) (Math.random() * 50), 60000);
                    }
                }
            };


            wheelView.post(task);
    }

    private void stopWheel(WheelView wheelView) {
        wheelView.stopScrolling();
    }

    /**
     * Sets the searching label on the visible opponent names, then spins and starts the countdown;
     * a playerCount of 0 sets no labels but still spins all three wheels.
     */
    private void startSearching() {

        if(playerCount==2){
            opponent1Name.setText(R.string.searching);

        }else if(playerCount==4){
            opponent1Name.setText(R.string.searching);
            opponent2Name.setText(R.string.searching);
            opponent3Name.setText(R.string.searching);
        }


        spinWheels();
        startTimer();
    }

    /**
     * Replaces any running countdown, shows 00:45 at once, then ticks every second starting one
     * second from now.
     */
    private void startTimer() {
        cancelTimer();
        remainingMillis = 45000;
        updateTimerText();
        timer = new Timer();
        timer.scheduleAtFixedRate(new CountdownTask(), 1000, 1000);
    }

    /**
     * Runs on the UI thread. Each tick takes off one full second, so 45000 becomes 44000. Ticks
     * still queued when the count reaches 0 leave it at 0.
     */
    private void tickTimer() {
        remainingMillis = Math.max(0, remainingMillis - 1000);
        updateTimerText();
    }

    private void updateTimerText() {
        // Shows minutes within the hour and seconds within the minute: 45000 ms gives 00:45 and
        // 90000 ms would give 01:30.
        timerText.setText(String.format(
            Locale.ENGLISH,
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(remainingMillis)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)),
            TimeUnit.MILLISECONDS.toSeconds(remainingMillis)
                - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(remainingMillis))));
    }

    /**
     * Does nothing when no timer exists, so onStop and startTimer can both call it.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private class ScrollChangeListener implements WheelChangeListener {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (!isScrolling) {

            }
        }
    }

    private class ScrollStateListener implements WheelScrollListener {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            isScrolling = true;
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            isScrolling = false;
        }
    }

    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // While getActivity() is null nothing is posted, but the timer keeps running. The
            // activity is read once, as the UI thread may detach the fragment meanwhile.
            android.app.Activity activity = getActivity();
            if (activity == null) return;
            // With whole-second steps the count is either at least 1000 or exactly 0, so this
            // posts a tick until the UI thread has brought it to 0.
            if (remainingMillis > 1) {
                activity.runOnUiThread(new TickTask());
            } else {
                // Cancelling this task from inside it prevents any further runs, and leaves alone
                // a timer that the UI thread has started since.
                cancel();
                activity.runOnUiThread(new StopWheelsTask());
            }
        }

        private class TickTask implements Runnable {
            @Override
            public void run() {
                tickTimer();
            }
        }

        private class StopWheelsTask implements Runnable {
            @Override
            public void run() {
                // The fragment may be detached between posting and running, so the wheels are
                // stopped only while it is still added.
                if (getContext() != null && isAdded()) {
                    stopWheels();
                }
            }
        }
    }

    public void onSlotChanged(int slot) {
    }
}
