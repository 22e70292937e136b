/*
 * Builds the snake-and-ladder home screen inside a LudoMenu host activity, which most calls here
 * cast getActivity() to. onCreateView inflates the layout, and onViewCreated wires five mode
 * buttons to one shared listener and gives the sound, rate, share, remove-ads, achievement,
 * leaderboard and ad views their own handlers. handleClick runs each mode action on a Handler
 * after a fixed delay. The two game-start actions put the opponent type into a JSON payload and
 * ask ScreenNavigator to show the player-selection screen. toggleSound keeps the sound icon and
 * the GamePreferences flag in step.
 */
package com.telranix.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortavo.game.LudoMenu;
import com.nortavo.game.ads.FloatTags;
import com.nortavo.game.cache.ToastHelper;
import com.nortavo.game.cache.PlayStoreOpener;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.multiplayer.ScreenNavigator;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Ad image views looked up in onViewCreated and handed to the host activity, which fills them
     * with ad images.
     */
    private ImageView nativeAdUnit,floatAdUnit;
    private String floatAdKey = "float-3330";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.home_snake, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null bundle means a fresh creation, so the screen name is set once and not again when
        // the fragment is restored after recreation.
        if (savedInstanceState == null) ((LudoMenu) getActivity()).setScreenName("SnakeHome");

        if (getActivity() != null) ((LudoMenu) getActivity()).setProfileVisibility(View.VISIBLE);

        // All five mode buttons share clickListener, and handleClick tells them apart by view id.
        view.findViewById(R.id.vs_computer).setOnClickListener(clickListener);
        view.findViewById(R.id.local_mode).setOnClickListener(clickListener);
        view.findViewById(R.id.multiPlayer_mode).setOnClickListener(clickListener);
        view.findViewById(R.id.challenge_mode).setOnClickListener(clickListener);
        view.findViewById(R.id.ludoButton).setOnClickListener(clickListener);

        ImageView soundButton = view.findViewById(R.id.soundonoff);
        // The first icon comes from the stored flag so that it matches the state toggleSound will
        // flip.
        if (GamePreferences.getInstance().isSoundOn()) soundButton.setImageResource(R.drawable.sound_on_snake);
        else soundButton.setImageResource(R.drawable.sound_off_snake);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSound(v);
            }
        });
        ImageView rate = view.findViewById(R.id.rate_game);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateGame(v);
            }
        });
        ImageView shareGame = view.findViewById(R.id.share_game);
        shareGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareGame(v);
            }
        });

        ImageView remove_ads = view.findViewById(R.id.removeads);

        // Premium status is read only here, so the button's visibility does not change until the
        // view is created again.
        if (((LudoMenu) getActivity()).isPremium()) {
            remove_ads.setVisibility(View.GONE);
        } else {
            remove_ads.setVisibility(View.VISIBLE);
        }
        remove_ads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LudoMenu) getActivity()).onPurchaseButtonClicked(view);
            }
        });
        view.findViewById(R.id.achievement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) ((LudoMenu) getActivity()).showAchievements();
            }
        });
        view.findViewById(R.id.leaderBoard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) ((LudoMenu) getActivity()).showLeaderboards();
            }
        });

        nativeAdUnit = view.findViewById(R.id.nativeNClickableUnit);
        floatAdUnit = view.findViewById(R.id.floatClickableUnit);

        // The same FloatTags slot is passed to loadImageInto and openFloatAd, so a click opens the
        // ad whose image is shown.
        floatAdUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LudoMenu) getActivity()).openFloatAd(FloatTags.floatSlot3330);
            }
        });

        ((LudoMenu) getActivity()).setAdImage(nativeAdUnit);
        ((LudoMenu) getActivity()).loadImageInto(floatAdUnit, FloatTags.floatSlot3330);
    }

    /**
     * Created when the fragment is built, so it is bound to that thread's Looper, and the posted
     * runnables run there later.
     */
    Handler handler = new Handler();
    /**
     * Kept as a field so that one instance serves every mode button.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            handleClick(v);
        }
    };

    private void handleClick(View v) {
        // Ids not listed fall through and do nothing.
        switch (v.getId()) {

            case R.id.vs_computer:
                // Each action is posted rather than run, so onClick returns at once; the delays
                // are 100 ms here and for local and multiplayer, 200 ms for challenge and 500 ms
                // for the Ludo button.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startComputerGame();
                    }
                }, 100);
                break;
            case R.id.local_mode:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLocalMultiplayer();
                    }
                }, 100);
                break;
            // Multiplayer and challenge show the same toast and differ only in their delay.
            case R.id.multiPlayer_mode:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showComingSoon();
                    }
                }, 100);
                break;
            case R.id.challenge_mode:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showComingSoon();
                    }
                }, 200);
                break;
            case R.id.ludoButton:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        returnToLudo();
                    }
                }, 500);
                break;

        }
    }

    private void returnToLudo(){
        try {
            // Popping the top back-stack entry returns to the fragment below it, and any exception
            // thrown by the pop is dropped.
            if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
        }catch (Exception ignored){}
    }

    private void startLocalMultiplayer() {
        ((LudoMenu) getActivity()).setScreenName("SnakeLocalMultiplayer");
        JSONObject data = new JSONObject();

        try {
            // The opponent type travels as the enum's ordinal, so the receiving screen must read
            // an int in Player.PlayerType's order; NORMAL here and AI in startComputerGame are the
            // only differences between the two launches.
            data.put("opponentType", Player.PlayerType.NORMAL.ordinal());
            // Navigation sits inside the try, so a failed put skips opening the screen.
            ScreenNavigator.getInstance().showScreen(getActivity(), 17, true,"snake_player_selection",data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void startComputerGame() {
        ((LudoMenu) getActivity()).setScreenName("SnakeComputer");
        JSONObject data = new JSONObject();

        try {
            data.put("opponentType", Player.PlayerType.AI.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Navigation sits after the try, so it still runs if put fails, and then sends the JSON as
        // far as it was built.
        ScreenNavigator.getInstance().showScreen(getActivity(), 17, true,"snake_player_selection",data.toString());
    }

    private void showComingSoon() {
        ToastHelper.getInstance().showToast(getContext(), "Comming Soon", true);

    }

    /**
     * Reads the stored flag, sets the opposite icon and stores the opposite value, so each tap
     * flips both; the view passed in must be an ImageView.
     */
    public void toggleSound(View view) {
        if (GamePreferences.getInstance().isSoundOn()) {
            ((ImageView) view).setImageResource(R.drawable.sound_off_snake);
            GamePreferences.getInstance().setSoundOn(false);
        } else {
            ((ImageView) view).setImageResource(R.drawable.sound_on_snake);
            GamePreferences.getInstance().setSoundOn(true);
        }
    }

    public void rateGame(View view) {
        // The store listing URL is built from this app's package name and passed to
        // PlayStoreOpener.
        String url = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
        new PlayStoreOpener(getContext()).execute(url);
    }

    public void shareGame(View view) {
        shareApp();
    }

    public void shareApp() {
        // A plain-text SEND intent wrapped in a chooser, so the user picks which app shares the
        // message.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // NEW_TASK lets the chosen app start in its own task.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "" + getResources().getString(R.string.app_name));
        // The message ends with the same store link that rateGame opens.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey!\nTry best multiplayer ludo "
                + " '" + getResources().getString(R.string.app_name) + "' "
                + " for fun and challenges and share with your private_room and family.\n"
                + "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        startActivity(Intent.createChooser(sendIntent, "AppUtils Via"));

    }
}
