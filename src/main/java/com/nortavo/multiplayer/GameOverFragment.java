/*
 * Shows the end-of-game result from the "data" JSON argument in a 2-, 3- or 4-player layout chosen
 * by playerCount. The winner comes from slot 0 of the players array and the runners-up from slots
 * 1 and 2. On a fresh creation it also raises stored game and win counts and may show a coin
 * reward dialog and an interstitial. Setup posts resultRunnable 1500 ms ahead to start the star
 * particles and run the review-count check, and onStop() cancels it. Home and replay pop named
 * back-stack entries.
 */
package com.nortavo.multiplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.ads.AdManager;
import com.nortavo.game.ads.FloatTags;
import com.nortavo.game.cache.GameImages;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.customViews.DailyBonusDialog;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;
import com.telranix.game.ColorSelectorFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameOverFragment extends Fragment {
    /**
     * Read from "isCurrentPlayerWinner". It picks the "you" and "win" strings over the winner's
     * name and "wins", and it gates the win count, the coin dialog and maybeRecordWin().
     */
    private boolean currentPlayerWinner;
    private boolean tutorial;
    /**
     * Defaults to 2. Values 2 and 3 select their own layouts, and any other value, 4 or not, uses
     * the 4-player layout and avatar.
     */
    private int playerCount;
    /**
     * Null only when the "data" string fails to parse. Otherwise it is read as finishing order:
     * index 0 fills the winner slot, 1 the first runner-up and 2 the second.
     */
    private List<Player> players;
    private com.plattysoft.leonids.ParticleSystem starEmitter1;
    private com.plattysoft.leonids.ParticleSystem starEmitter2;
    private com.plattysoft.leonids.ParticleSystem starEmitter3;
    private com.plattysoft.leonids.ParticleSystem starEmitter4;
    private Runnable resultRunnable = new GameOverResultRunnable();
    private ImageView winnerAvatar4p;
    private ImageView winnerAvatar2p;
    private ImageView winnerAvatar3p;
    private Handler timerHandler;
    private ImageView nativeAdUnit;
    private ImageView floatingAdUnit;

    public GameOverFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ad is requested when the view is created; showAd runs later from showInterstitial
        // and showInterstitialOnHome.
        AdManager.getInstance().loadAd();
        return inflater.inflate(R.layout.dialog_game_over, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Defaults used when the JSON fails to parse are not multiplayer and no betting coins, so
        // the replay button stays and no coin dialog appears.
        boolean isMultiplayer = false;
        int bettingCoins = 0;
        try {
            JSONObject object = new JSONObject(this.getArguments().getString("data"));
            // isTutorial hides replay, skips the completed-games count and blocks
            // maybeRecordWin().
            this.tutorial = object.optBoolean("isTutorial", false);
            this.playerCount = object.optInt("playerCount", 2);
            // "players" is itself a JSON string inside "data". A missing key parses "[]" into an
            // empty array, which is then copied into a mutable ArrayList.
            Player[] players = (Player[]) (new Gson()).fromJson(object.optString("players", "[]"), Player[].class);
            this.players = new ArrayList(Arrays.asList(players));
            this.currentPlayerWinner = object.optBoolean("isCurrentPlayerWinner", false);
            isMultiplayer = object.optBoolean("isMultiplayer", false);
            bettingCoins = object.optInt("bettingcoins", 0);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Counters and the coin dialog are handled only on the first creation. After a recreation
        // savedInstanceState is non-null, so the same game is not counted or paid twice.
        if (savedInstanceState == null) {
            if (!this.tutorial) {

                GamePreferences.getInstance().setCompletedGames(this.getContext(), GamePreferences.getInstance().getCompletedGames(this.getContext()) + 1);

            }

            // Checked after the increment, so the first non-tutorial game, which takes the count
            // from 0 to 1, clears the first-time-user flag.
            if (GamePreferences.getInstance().getCompletedGames(this.getContext()) == 1) {

                GamePreferences.getInstance().setFirstTimeUser(this.getContext(), false);
            }

            if (this.currentPlayerWinner) {
                // The win count rises before the coin check, and maybeRecordWin() later reads this
                // new total.
                GamePreferences.getInstance().setWinCount(this.getContext(), GamePreferences.getInstance().getWinCount(this.getContext()) + 1);
                // Only stakes above 5 pay out, at double the stake: bettingcoins 10 offers 20
                // coins, while 5 or less shows no dialog.
                if (bettingCoins > 5) {
                    showCoinsDialog(bettingCoins * 2);

                }
            }
        }

        RelativeLayout p2Layout = view.findViewById(R.id.p2_gameOver);
        RelativeLayout p3Layout = view.findViewById(R.id.p3_gameOver);
        RelativeLayout p4Layout = view.findViewById(R.id.p4_gameOver);
        this.winnerAvatar2p = view.findViewById(R.id.winnerDp_2p);
        this.winnerAvatar3p = view.findViewById(R.id.winnerDp_3p);
        this.winnerAvatar4p = view.findViewById(R.id.winnerDp_4p);
        TextView winnerName2p = view.findViewById(R.id.winnerName_2pGameOver);
        TextView winnerName3p = view.findViewById(R.id.winnerName_3pGameOver);
        TextView winnerName4p = view.findViewById(R.id.winnerName_4pGameOver);
        TextView firstRunnerUpName3p = view.findViewById(R.id.name_firstRunnerUp_3pGameOver);
        TextView firstRunnerUpName4p = view.findViewById(R.id.name_firstRunnerUp_4pGameOver);
        TextView secondRunnerUpName4p = view.findViewById(R.id.name_secondRunnerUp_4pGameOver);
        ImageView firstRunnerUpDp3p = view.findViewById(R.id.dp_firstRunnerUp_3p);
        ImageView firstRunnerUpDp4p = view.findViewById(R.id.dp_firstRunnerUp_4p);
        ImageView secondRunnerUpDp4p = view.findViewById(R.id.dp_secondRunnerUp_4p);
        view.findViewById(R.id.home_gameOver).setOnClickListener(
                this.clickListener);
        View replayButton = view.findViewById(R.id.replay_gameOver);
        replayButton.setOnClickListener(this.clickListener);
        // Multiplayer and tutorial results hide replay, so only home is offered.
        if (isMultiplayer || this.tutorial) {
            replayButton.setVisibility(View.GONE);
        }

        if (this.playerCount == 2) {
            p2Layout.setVisibility(View.VISIBLE);
            p3Layout.setVisibility(View.INVISIBLE);
            p4Layout.setVisibility(View.INVISIBLE);
            this.startRotation(view.findViewById(R.id.rays_p2));
            this.startReverseRotation(view.findViewById(R.id.rays2_p2));
            // Each layout checks the list size before indexing, so a short or empty players list
            // leaves those slots as laid out.
            if (this.players != null && !this.players.isEmpty()) {
                GameImages.loadAvatar(this.getContext(), this.winnerAvatar2p, (this.players.get(0)).getImageResource());
                winnerName2p.setText(this.currentPlayerWinner ? this.getString(R.string.you) : (this.players.get(0)).getName());
                ((TextView) view.findViewById(R.id.winTextP2)).setText(this.currentPlayerWinner ? this.getString(R.string.win) : this.getString(R.string.wins));
            }
        } else if (this.playerCount == 3) {
            p2Layout.setVisibility(View.INVISIBLE);
            p3Layout.setVisibility(View.VISIBLE);
            p4Layout.setVisibility(View.INVISIBLE);
            this.startRotation(view.findViewById(R.id.rays_p3));
            this.startReverseRotation(view.findViewById(R.id.rays2_p3));
            if (this.players != null) {

                if (!this.players.isEmpty()) {
                    GameImages.loadAvatar(this.getContext(), this.winnerAvatar3p, (this.players.get(0)).getImageResource());
                    winnerName3p.setText(this.currentPlayerWinner ? this.getString(R.string.you) : (this.players.get(0)).getName());
                    ((TextView) view.findViewById(R.id.winTextP3)).setText(this.currentPlayerWinner ? this.getString(R.string.win) : this.getString(R.string.wins));
                }

                // The 3-player layout has a single runner-up, taken from index 1.
                if (this.players.size() > 1) {
                    firstRunnerUpName3p.setText((this.players.get(1)).getName());
                    GameImages.loadAvatar(this.getContext(), firstRunnerUpDp3p, (this.players.get(1)).getImageResource());
                }
            }
        } else {
            p2Layout.setVisibility(View.INVISIBLE);
            p3Layout.setVisibility(View.INVISIBLE);
            p4Layout.setVisibility(View.VISIBLE);
            this.startRotation(view.findViewById(R.id.rays_p4));
            this.startReverseRotation(view.findViewById(R.id.rays2_p4));
            if (this.players != null) {
                if (!this.players.isEmpty()) {
                    GameImages.loadAvatar(this.getContext(), this.winnerAvatar4p, (this.players.get(0)).getImageResource());
                    winnerName4p.setText(this.currentPlayerWinner ? this.getString(R.string.you) : (this.players.get(0)).getName());
                    ((TextView) view.findViewById(R.id.winTextP4)).setText(this.currentPlayerWinner ? this.getString(R.string.win) : this.getString(R.string.wins));
                }

                if (this.players.size() > 1) {
                    firstRunnerUpName4p.setText((this.players.get(1)).getName());
                    GameImages.loadAvatar(this.getContext(), firstRunnerUpDp4p, (this.players.get(1)).getImageResource());
                }

                // Only the 4-player layout has a second runner-up slot, filled from index 2.
                if (this.players.size() > 2) {
                    GameImages.loadAvatar(this.getContext(), secondRunnerUpDp4p, (this.players.get(2)).getImageResource());
                    secondRunnerUpName4p.setText((this.players.get(2)).getName());
                }
            }
        }

        // Handler() binds to the looper of the thread running onViewCreated(), the main thread, so
        // resultRunnable touches views on that thread.
        this.timerHandler = new Handler();
        // Stars and the review check start 1500 ms after setup. onStop() removes this callback if the
        // view goes away first.
        this.timerHandler.postDelayed(this.resultRunnable, 1500L);

        // The interstitial shows on every second app open: counts 2, 4 and 6 show it, while 0, 1
        // and 3 do not.
        int appOpenCount= GamePreferences.getInstance().getAppOpenCount();
        if (appOpenCount % 2 == 0 && appOpenCount !=0) {
            showInterstitial();
        }

        nativeAdUnit = view.findViewById(R.id.nativeNClickableUnit);
        floatingAdUnit = view.findViewById(R.id.floatClickableUnit);
        // The float and native ad setup casts the host activity to LudoMenu, so this fragment must
        // be hosted by one.
        floatingAdUnit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((LudoMenu)getActivity()).openFloatAd(FloatTags.floatSlot3337);
            }
        });
        ((LudoMenu)getActivity()).setAdImage(nativeAdUnit);
        ((LudoMenu)getActivity()).loadImageInto(floatingAdUnit, FloatTags.floatSlot3337);

    }

    @Override
    public void onStop() {
        super.onStop();
        // timerHandler is set in onViewCreated(), so this relies on the view having been created
        // before onStop(). Removing the callback keeps the stars from starting after the screen
        // has stopped.
        this.timerHandler.removeCallbacks(this.resultRunnable);
        this.stopStars();
    }

    private void showInterstitial() {
        AdManager.getInstance().showAd();
    }

    /**
     * Uses the same playerCount rule as onViewCreated(), so the stars come from the avatar in the
     * visible layout.
     */
    private void showWinnerStars() {
        if (this.playerCount == 2) {
            this.startStars(this.winnerAvatar2p);
        } else if (this.playerCount == 3) {
            this.startStars(this.winnerAvatar3p);
        } else {
            this.startStars(this.winnerAvatar4p);
        }
    }

    private void startRotation(View startRays) {
        GameImages.startRotateAnimation(startRays, 0.0F, 360.0F, 0.5F, 0.5F, 5000, -1);
    }

    private void startReverseRotation(View startRays) {
        // Same as startRotation() except for the end angle of -360, so the two ray layers turn in
        // opposite directions.
        GameImages.startRotateAnimation(startRays, 0.0F, -360.0F, 0.5F, 0.5F, 5000, -1);
    }

    /**
     * Builds four Leonids particle systems with identical settings, one per star drawable. Each is
     * capped at 37 particles with a 2000 ms lifetime and emits 12 per second from the avatar until
     * stopStars() calls stopEmitting().
     */
    private void startStars(View dp) {

        this.starEmitter1 = new com.plattysoft.leonids.ParticleSystem(this.getActivity(), 37, R.drawable.star_1, 2000L);
        this.starEmitter1.setScaleRange(0.1F, 1.0F);
        this.starEmitter1.setSpeedRange(0.1F, 0.55F);
        this.starEmitter1.setRotationSpeedRange(90F, 180F);
        this.starEmitter1.setFadeOut(100L, new AccelerateInterpolator());
        this.starEmitter1.emit(dp, 12);
        this.starEmitter2 = new com.plattysoft.leonids.ParticleSystem(this.getActivity(), 37, R.drawable.star_2, 2000L);
        this.starEmitter2.setScaleRange(0.1F, 1.0F);
        this.starEmitter2.setSpeedRange(0.1F, 0.55F);
        this.starEmitter2.setRotationSpeedRange(90F, 180F);
        this.starEmitter2.setFadeOut(100L, new AccelerateInterpolator());
        this.starEmitter2.emit(dp, 12);
        this.starEmitter3 = new com.plattysoft.leonids.ParticleSystem(this.getActivity(), 37, R.drawable.star_3, 2000L);
        this.starEmitter3.setScaleRange(0.1F, 1.0F);
        this.starEmitter3.setSpeedRange(0.1F, 0.55F);
        this.starEmitter3.setRotationSpeedRange(90F, 180F);
        this.starEmitter3.setFadeOut(100L, new AccelerateInterpolator());
        this.starEmitter3.emit(dp, 12);
        this.starEmitter4 = new com.plattysoft.leonids.ParticleSystem(this.getActivity(), 37, R.drawable.star_4, 2000L);
        this.starEmitter4.setScaleRange(0.1F, 1.0F);
        this.starEmitter4.setSpeedRange(0.1F, 0.55F);
        this.starEmitter4.setRotationSpeedRange(90F, 180F);
        this.starEmitter4.setFadeOut(100L, new AccelerateInterpolator());
        this.starEmitter4.emit(dp, 12);
    }

    /**
     * Each emitter may still be null when onStop() runs before the 1500 ms result runnable has fired.
     */
    private void stopStars() {
        if (this.starEmitter1 != null) {
            this.starEmitter1.stopEmitting();
        }

        if (this.starEmitter2 != null) {
            this.starEmitter2.stopEmitting();
        }

        if (this.starEmitter3 != null) {
            this.starEmitter3.stopEmitting();
        }

        if (this.starEmitter4 != null) {
            this.starEmitter4.stopEmitting();
        }

    }

    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.home_gameOver:
                this.goHome();
                break;
            case R.id.replay_gameOver:
                this.replay();
                break;
        }

    }

    private void maybeRecordWin() {
        // Fires on the first win and then every second win after the last recorded one, skipping
        // tutorials, losses and users already marked reviewed. For example, with the marker at 1,
        // win 3 fires and records 3, then win 5 fires, but wins 2 and 4 do not. On a fresh
        // creation the count already includes this game.
        if (!GamePreferences.getInstance().isReviewed(this.getContext()) && !this.tutorial && this.currentPlayerWinner && (GamePreferences.getInstance().getWinCount(this.getContext()) == 1 || GamePreferences.getInstance().getWinCount(this.getContext()) == GamePreferences.getInstance().getReviewDialogLastShownAt(this.getContext()) + 2)) {
            recordWin();
        }
    }

    private void recordWin() {
        this.onWinRecorded();
        // Stores the current win count as the marker that the "+ 2" test in maybeRecordWin()
        // compares against.
        GamePreferences.getInstance().setReviewDialogLastShownAt(this.getContext(), GamePreferences.getInstance().getWinCount(this.getContext()));
    }

    private void onWinRecorded() {
    }

    public void goHome() {
        if (this.getActivity() != null) {
            boolean multiplayer = false;

            //Pops multiplayer menu screen:
            int i = 0;
            // Scans the back stack by entry name and stops at the first "multiPlayerScreen" match.
            while (true) {
                if (i >= this.getActivity().getSupportFragmentManager().getBackStackEntryCount()) {
                    break;
                } else if (this.getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("multiPlayerScreen")) {
                    multiplayer = true;
                    break;
                } else {
                    i++;
                }
            }
            // A multiplayer entry takes precedence: the snake and color-selector branches and
            // showInterstitialOnHome are skipped.
            if (multiplayer) {
                // POP_BACK_STACK_INCLUSIVE pops that entry and everything above it, returning to
                // whatever lay below the multiplayer screen.
                this.getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }

            boolean isSnakeColorSelectionFound = false;
            for (int j = 0; j < this.getActivity().getSupportFragmentManager().getBackStackEntryCount(); j++) {
                if (this.getActivity().getSupportFragmentManager().getBackStackEntryAt(j).getName().equals("snake_player_selection")) {
                    isSnakeColorSelectionFound = true;
                    break;
                }
            }
            // Snake games pop the selection entry and the snake game screen, each inclusive; other
            // games pop "game" and "colorSelectorScreen" the same way.
            if (isSnakeColorSelectionFound) {
                this.getActivity().getSupportFragmentManager().popBackStack("snake_player_selection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                this.getActivity().getSupportFragmentManager().popBackStack("snake_game_screen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                this.getActivity().getSupportFragmentManager().popBackStack("game", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                this.getActivity().getSupportFragmentManager().popBackStack("colorSelectorScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            this.showInterstitialOnHome();
        }
    }


    public void replay() {

        // A "game" fragment is marked restoring before popBackStack() is called. Otherwise the snake
        // game is popped back to its colour selector, and when neither exists nothing happens.
        GameFragment gameFragment = (GameFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag("game");

        if (gameFragment != null) {
            gameFragment.setRestoring(true);
            // Without a name, only the top back-stack entry is popped.
            this.getActivity().getSupportFragmentManager().popBackStack();
        } else {
            ColorSelectorFragment colorSelectorFragment = (ColorSelectorFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag("snake_player_selection");
            if (colorSelectorFragment != null) {
                this.getActivity().getSupportFragmentManager().popBackStack("snake_game_screen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Makes the same ad call as showInterstitial() and is reached only from goHome's
     * non-multiplayer paths; being protected, it can be overridden by a subclass.
     */
    protected void showInterstitialOnHome() {
        AdManager.getInstance().showAd();
    }

    private void showCoinsDialog(int coins) {
        // Reuses the daily bonus dialog with the winning-coins message; coins is already the
        // doubled stake.
        DailyBonusDialog dialog = new DailyBonusDialog(getActivity(), R.style.FullDialogTheme);
        dialog.setCoins(coins);
        dialog.setBonusMessage(R.string.winning_coins);
        dialog.setListener(new DailyBonusDialog.CoinsListener() {
            @Override
            public void onCoinsSelected(final int coins) {
                // The reward runs 100 ms after selection. If getActivity() is null by then, the coins go
                // straight to reward points instead of the animation.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getActivity() is read when the delayed run fires, not when the coins are
                        // chosen.
                        LudoMenu menu = (LudoMenu) getActivity();
                        if (menu != null) {
                            menu.animateCoinReward(coins);
                        } else {
                            GamePreferences.getInstance().addRewardPoints(coins);
                        }
                    }
                }, 100);
            }
        });
        dialog.show();
    }

    /**
     * Created with the fragment, on the thread that constructs it, and used only for the 100 ms
     * reward delay.
     */
    Handler uiHandler = new Handler();


    private class GameOverResultRunnable implements Runnable {
        private GameOverResultRunnable() {
        }

        @Override
        public void run() {
            // Does nothing when getContext() is null at the time the delayed run fires.
            if (GameOverFragment.this.getContext() != null) {
                GameOverFragment.this.showWinnerStars();
                GameOverFragment.this.maybeRecordWin();
            }
        }
    }

    /**
     * Shared by the home and replay buttons; clicks are forwarded only while getContext() is
     * non-null.
     */
    private class GameOverClickListener implements View.OnClickListener {
        private GameOverClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (GameOverFragment.this.getContext() != null) {
                GameOverFragment.this.onButtonClick(v);
            }
        }
    }

    /**
     * Initialised at construction, before onViewCreated() attaches it to the buttons.
     */
    private View.OnClickListener clickListener = new GameOverFragment.GameOverClickListener();
    private int adCount = 0;
}
