/*
 * Builds the home menu screen: it inflates the layout, wires the five mode buttons plus sound,
 * rate, share, remove-ads, achievement, leaderboard and ad-image controls, and starts a user fetch
 * when Google Play services are usable. Mode clicks go through one listener to onModeClicked,
 * which posts a delayed Runnable on the shared handler to open the color selector, the
 * snake-and-ladder screen, or the online flow. The online flow reads the login status. If sign-in
 * is still needed, it sets a pending flag and starts sign-in with loginCallback, which later
 * resumes at the player count step. That step leads to the bet dialog, whose room id is stored in
 * selectedMode and sent with the screen data.
 */
package com.nortavo.multiplayer;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.ads.AdManager;
import com.nortavo.game.ads.FloatTags;
import com.nortavo.game.cache.AppUtils;
import com.nortavo.game.cache.DataListener;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.LogInUtil;
import com.nortavo.game.cache.PlayStoreOpener;
import com.nortavo.game.cache.ToastHelper;
import com.nortavo.game.customViews.BetSelectionDialog;
import com.nortavo.game.customViews.ExitScreenDialog;
import com.nortavo.game.customViews.PlayerCountDialog;
import com.nortavo.others.board2.ServerTimeSync;
import com.nortavo.others.localmo.Player;
import com.nortavo.others.model.Account;
import com.nortavo.others.model.BetRoom;
import com.nortavo.queen.game.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {


    /**
     * Static, so every instance of the fragment shares it. The computer, local and multiplayer
     * buttons reset it to 0, and the bet dialog overwrites it with the chosen room id.
     */
    public static int selectedMode=0;
    private ExitScreenDialog infoDialog;
    private BetSelectionDialog modeDialog;
    private PlayerCountDialog playerCountDialog;
    private ProgressBar loadingBar;
    /**
     * Set once onViewCreated has found its views. showMultiPlayerScreen and openMultiplayerScreen
     * do nothing until it is true, and nothing in this class sets it back to false.
     */
    private boolean viewReady;
    private ImageView nativeUnitView,floatUnitView;
    /**
     * Status captured once in initLogInState and branched on by fetchUser and logInOnUserAction.
     * startMultiplayer reads a fresh status instead of this one.
     */
    private int logInState;
    /**
     * Each flag records which action was waiting on sign-in, so loginCallback can resume it.
     * resetPendingFlags clears all three together after every callback.
     */
    private boolean signInPending,fetchPending,challengePending;
    private MatchCallback authListener=new MatchCallback() {
        @Override
        public void onMatchFound() {
            if(getContext() != null) {
                showErrorMessage(R.string.mustSignInMessage);
            }
        }

        @Override
        public void onMatchCancelled() {
            if(getContext() != null) {

            }
        }
    };

    /**
     * One listener serves all five mode buttons, and onModeClicked tells them apart by view id.
     */
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are ignored while getContext() returns null.
            if(getContext() != null) {

                onModeClicked(view);

            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.main_layout_home_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ad load starts as soon as the view exists. The snake-and-ladder button later calls
        // showAd on the same AdManager singleton.
        AdManager.getInstance().loadAd();
        // The screen name is reported only on a fresh creation, not when state is being restored.
        if(savedInstanceState == null) {
            ((LudoMenu)getActivity()).setScreenName("Home");
        }
        if(getActivity() != null)
            ((LudoMenu)getActivity()).setProfileVisibility(View.VISIBLE);

        view.findViewById(R.id.vs_computer).setOnClickListener(clickListener);
        view.findViewById(R.id.local_mode).setOnClickListener(clickListener);
        view.findViewById(R.id.multiPlayer_mode).setOnClickListener(clickListener);
        view.findViewById(R.id.challenge_mode).setOnClickListener(clickListener);
        view.findViewById(R.id.snakeAndLadder).setOnClickListener(clickListener);

        loadingBar = view.findViewById(R.id.loading_home);
        loadingBar.setVisibility(View.GONE);
        // SRC_IN keeps the spinner's shape but replaces its color with newGreenBlock.
        loadingBar.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(),R.color.newGreenBlock),
                PorterDuff.Mode.SRC_IN);
        // From here on the multiplayer dialogs are allowed to open.
        viewReady = true;
        ImageView soundToggle = view.findViewById(R.id.soundonoff);
        // The icon starts from the stored preference, so it matches the state that toggleSound
        // later flips.
        if(GamePreferences.getInstance().isSoundOn())
            soundToggle.setImageResource(R.drawable.sound_on);
        else
            soundToggle.setImageResource(R.drawable.sound_off);

        soundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSound(v);
            }
        });
        view.findViewById(R.id.rate_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateGame(view);
            }
        });

        view.findViewById(R.id.share_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareGame(view);
            }
        });

        ImageView removeAdsButton = view.findViewById(R.id.removeads);
        // Premium users never see the remove-ads button.
        if(((LudoMenu)getActivity()).isPremium()) {
            removeAdsButton.setVisibility(View.GONE);
        } else {
            removeAdsButton.setVisibility(View.VISIBLE);
        }

        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LudoMenu)getActivity()).onPurchaseButtonClicked(v);
            }
        });
        view.findViewById(R.id.achievement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null)
                    ((LudoMenu)getActivity()).showAchievements();
            }
        });

        view.findViewById(R.id.leaderBoard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null)
                    ((LudoMenu)getActivity()).showLeaderboards();
            }
        });


        // Marks the tutorial as learned on the first visit to the home screen, so the check passes
        // on every later visit.
        if( !GamePreferences.getInstance().hasLearnedTutorial(getContext()) ) {
            GamePreferences.getInstance().setLearnedTutorial(getContext(),true);
        }
        // Must run after loadingBar is assigned, because fetchUser makes the bar visible straight
        // away.
        initLogInState();
        nativeUnitView = view.findViewById(R.id.nativeNClickableUnit);
        floatUnitView = view.findViewById(R.id.floatClickableUnit);
        floatUnitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LudoMenu) getActivity()).openFloatAd(FloatTags.floatSlot3319);
            }
        });
        ((LudoMenu)getActivity()).setAdImage(nativeUnitView);
        ((LudoMenu)getActivity()).loadImageInto(floatUnitView, FloatTags.floatSlot3319);

    }

    private void initLogInState() {
        // The status comes from the current Firebase user, which is null when nobody is signed in.
        // The fetch only goes ahead when Play services check out.
        logInState = LogInUtil.getInstance().getLoginStatus(FirebaseAuth.getInstance().getCurrentUser());
        if(isPlayServicesAvailable()) {
            ToastHelper.getInstance().showMessageText("fetching user");
            fetchUser();
        } else
            ToastHelper.getInstance().showMessageText("not fetching user");
    }
    public boolean isPlayServicesAvailable() {
        boolean flag = false;
        com.google.android.gms.common.GoogleApiAvailability googleAPI = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int i = googleAPI.isGooglePlayServicesAvailable(getActivity());
        // 0 means Play services are available
        if(i != 0) {
            if(googleAPI.isUserResolvableError(i)) {
                // The error dialog lets the user resolve the problem, and 9000 is the request code
                // it reports back with. An update toast is shown in both failure branches.
                googleAPI.getErrorDialog(getActivity(), i,9000).show();
                showErrorMessage(R.string.update_google_play_services);
            } else {
                Log.i("error", "This device is not supported.");
                showErrorMessage(R.string.update_google_play_services);
            }
            flag = false;
        } else {
            flag = true;
        }
        return flag;
    }




    /**
     * Each button posts its work on the handler instead of running it inline: 100 ms for most
     * buttons, 500 ms for snake-and-ladder. onDestroyView drops any start that is still queued.
     */
    private void onModeClicked(View view) {
        switch (view.getId())
        {
            case R.id.vs_computer:
                selectedMode=0;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startComputerMode();
                    }
                }, 100);
                break;
            case R.id.local_mode:
                selectedMode=0;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLocalMode();
                    }
                }, 100);
                break;
            case R.id.multiPlayer_mode:
                selectedMode=0;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(((LudoMenu)getActivity()).multiplayerEnabled){
                            ToastHelper.getInstance().showToast(getContext()
                                    , "server problem,Please try later"
                                    , true);
                        }
                        // Without a network, an error toast is shown instead of the online flow.
                        if(getActivity() != null && AppUtils.isNetworkAvailable(getContext()))
                            startMultiplayer(false);
                        else
                            showErrorMessage(R.string.noInternetMultiplayerMessage);
                    }
                }, 100);
                break;
            // Unlike the other mode buttons, challenge leaves selectedMode unchanged.
            case R.id.challenge_mode:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(((LudoMenu)getActivity()).multiplayerEnabled){
                            ToastHelper.getInstance().showToast(getContext()
                                    , "server problem,Please try later"
                                    , true);
                        }

                        if(getActivity() != null && AppUtils.isNetworkAvailable(getContext()))
                            startMultiplayer(true);
                        else
                            showErrorMessage(R.string.noInternetMultiplayerMessage);
                    }
                }, 100);
                break;
            case R.id.snakeAndLadder:
                // The ad is requested before the 500 ms delay. The analytics event with content
                // type 0 is logged just before the screen opens.
                AdManager.getInstance().showAd();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logContentSelection(0);
                        launchSnakeAndLadder();
                    }
                }, 500);
                break;
        }
    }

    /**
     * Status 4 or 5 skips sign-in and goes straight to the player count step. Any other status
     * sets one pending flag, challenge or sign-in, and hands off to handleLogInState.
     * loginCallback.onResult then resumes through showPlayerCountSelector with the matching
     * challenge value.
     */
    private void startMultiplayer(boolean challenge) {
        int logInStatus = LogInUtil.getInstance().getLoginStatus(((LudoMenu) getActivity()).getFirebaseUser());
        if(logInStatus == 5 || logInStatus == 4) {
            showPlayerCountSelector(challenge);
        } else {
            if(challenge)
                challengePending = true;
            else
                signInPending = true;
            handleLogInState(logInStatus);
        }

    }

    /**
     * The count dialog appears only for normal games, and only when the preference allows the
     * four-player option. Challenges, and normal games without that option, go straight to
     * showMultiPlayerScreen with 2 players.
     */
    private void showPlayerCountSelector(final boolean isChallenge) {
        Log.d("ludomenu","LudoHome.showPlayerCountSelectorDialog");
        if(GamePreferences.getInstance().isShow4POption() && !isChallenge) {
            // Dismisses any earlier count dialog first, so only one is live and only the newest
            // listener can fire.
            dismissPlayerCountDialog();
            playerCountDialog = new PlayerCountDialog(getContext(), 1);
            playerCountDialog.setListener(new PlayerCountDialog.PlayerCountListener() {
                @Override
                public void onCountSelected(int playerCount) {
                    if(getContext() != null) {
                        dismissPlayerCountDialog();
                        showMultiPlayerScreen(playerCount, false);
                    }
                }
            });
            playerCountDialog.show();
        } else {
            showMultiPlayerScreen(2, isChallenge);
        }
    }


    private void showMultiPlayerScreen(int mode,boolean isChallenge) {
        Log.d("ludomenu","LudoHome.showMultiPlayerScreen");
        // Every mode value falls through to the default branch, which opens the lobby dialog with
        // the chosen player count. The fragment must still be attached and its view set up.
        if(getContext() != null && isAdded() && viewReady)
            switch (mode) {
                default:
                    try {
                        showLobbyDialog(mode, isChallenge);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
    }

    /**
     * Replaces any visible bet dialog with a new one, so only the latest listener is active. The
     * listener closes the dialog, stores the picked room id, and then routes on the player count
     * captured in mode.
     */
    private void showLobbyDialog(final int mode, final boolean challenge) {
        if(getContext() != null) {
            if(modeDialog != null && modeDialog.isShowing())
                modeDialog.dismiss();
            modeDialog = new BetSelectionDialog(getContext(), R.style.FullDialogTheme);
            modeDialog.setListener(new BetSelectionDialog.BetSelectionListener() {
                @Override
                public void onBetSelected(int betRoomId) {
                    if(modeDialog.isShowing()) {
                        modeDialog.hide();
                        if(modeDialog.isShowing()) {
                            modeDialog.dismiss();
                        }
                    }
                    selectedMode = betRoomId;
                    // Only modes 2 and 4 open the online screen, in the lobby of that many
                    // players. Any other mode just records the bet room id.
                    if(mode==2 || mode==4)
                    {
                        ((LudoMenu)getActivity()).setScreenName("OnlineMultiplayer");
                        // For example, mode 4 with room id 7 gives lobby name lobby4 and
                        // bettingCoins 7.
                        openMultiplayerScreen(challenge,"lobby"+mode,selectedMode);
                    }


                }
            });
            modeDialog.show();
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so posted Runnables run on
     * that thread. onDestroyView empties its queue.
     */
    Handler handler=new Handler();

    /**
     * Receives the outcome of the sign-in that handleLogInState starts. onDone covers the case
     * where sign-in ends without a result: a plain multiplayer request gets the must-sign-in
     * toast. onResult resumes whichever pending action was set, checking sign-in, then fetch, then
     * challenge.
     */
    private DataListener loginCallback=new DataListener() {
        @Override
        public void onDone() {
            if(getContext() != null) {
                if(signInPending)
                    showErrorMessage(R.string.mustSignInMessage);
                resetPendingFlags();
            }
        }

        @Override
        public void onResult(Account data) {
            // isAdded is checked as well as the context, because the dialogs opened below need an
            // attached fragment.
            if(getContext() != null && isAdded()) {
                showUserInfo(GamePreferences.getInstance().loadUserData());
                refreshLogInState();
                if(signInPending) {
                    showPlayerCountSelector(false);
                    resetPendingFlags();
                } else if(fetchPending) {
                    resetPendingFlags();
                } else if(challengePending) {
                    showPlayerCountSelector(true);
                    resetPendingFlags();
                }
            }
        }
    };
    private void launchSnakeAndLadder() {
        ScreenNavigator.getInstance().showScreen(getActivity(), 15, true
                , "snake_home", "");
    }

    /**
     * Flips the stored preference and the icon together, so the two stay in step. The view passed
     * in must be an ImageView.
     */
    public void toggleSound(View view)
    {
        if(GamePreferences.getInstance().isSoundOn())
        {
            ((ImageView)view).setImageResource(R.drawable.sound_off);
            GamePreferences.getInstance().setSoundOn(false);
        }
        else
        {
            ((ImageView)view).setImageResource(R.drawable.sound_on);
            GamePreferences.getInstance().setSoundOn(true);
        }
    }
    public void rateGame(View view)
    {
        final String appPackageName = getActivity().getPackageName();

        // The store URL is built from this app's own package name and passed to PlayStoreOpener.
        String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
        new PlayStoreOpener(getContext()).execute(url);
    }

    public void shareGame(View view)
    {
        shareApp();

    }
    public void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // NEW_TASK lets the share target start in its own task.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "" + getResources().getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                "Hey!\nTry best multiplayer ludo  '" + getResources().getString(
                        R.string.app_name) + "'  for fun and challenges and share with your" +
                        " private_room and family.\n"
                        + "https://play.google.com/store/apps/details?id="
                        + getActivity().getPackageName());
        // The chooser lets the user pick the target app instead of using a default handler.
        startActivity(Intent.createChooser(shareIntent, "AppUtils Via"));
    }

    /**
     * Fetches the config with loginCallback, then picks a sign-in route by status: 3 or 6 syncs
     * the existing user, 7 links the current Facebook access token, and any other value signs in
     * anonymously. For example, status 0 ends in loginAnonymously.
     */
    private void handleLogInState(int logInState) {
        ToastHelper.getInstance().showMessageText("logInState:" + logInState);
        ((LudoMenu)getActivity()).fetchConfig(loginCallback);
        if(logInState == 3 || logInState == 6)
            ((LudoMenu)getActivity()).syncUser();
        else if(logInState == 7)
            ((LudoMenu)getActivity()).linkFacebookWithAuth(AccessToken.getCurrentAccessToken());
        else
            ((LudoMenu)getActivity()).loginAnonymously();
    }
    private void refreshLogInState() {
        int currentState = LogInUtil.getInstance().getLoginStatus(((LudoMenu)getActivity()).getFirebaseUser());
        if(currentState != 5) {
        }
    }

    private void resetPendingFlags() {
        signInPending = false;
        fetchPending = false;
        challengePending = false;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mode starts still waiting in the handler would run without this view or its activity.
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * The dialog is built once and reused. show is skipped if it is already on screen.
     */
    public void showInfoDialog()
    {
        if(infoDialog==null){
            infoDialog=new ExitScreenDialog(getContext(), new ExitScreenDialog.ExitScreenListener() {
                @Override
                public void onExit() {
                    infoDialog.dismiss();
                }
            });
        }
        if(infoDialog!=null&&!infoDialog.isShowing()){
            infoDialog.show();
        }
    }


    /**
     * Receives the result of the startup fetch. Both paths hide the loading bar that fetchUser
     * showed, and null data changes nothing else.
     */
    private DataListener userFetchCallback=new DataListener() {
        @Override
        public void onDone() {
            if(getContext() != null) {
                loadingBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onResult(final Account data) {
            if(getContext() != null) {
                loadingBar.setVisibility(View.GONE);
                if(data != null) {
                    ((LudoMenu) getActivity()).updateProfile(data.getN(), data.getA());
                }

            }
        }
    };

    /**
     * The loading bar stays visible until userFetchCallback fires. Status 4 or 5 loads the
     * signed-up data and starts server time sync; any other status signs in through
     * logInOnUserAction.
     */
    private void fetchUser() {
        Log.d("Ludomenu", "fetchUser:logInState=" + logInState);
        loadingBar.setVisibility(View.VISIBLE);
        if (logInState == 4 || logInState == 5)
        {
        Log.d("Ludomenu", "fetchUser if:logInState=" + logInState);
        ((LudoMenu) getActivity()).ensureSignedUpData(userFetchCallback);
        ServerTimeSync.getInstance().startServerTimeSync();
        } else
        logInOnUserAction();
    }
    /**
     * Takes the same routes as handleLogInState, but uses the stored logInState and
     * userFetchCallback. Because of that, no pending action is resumed afterward.
     */
    private void logInOnUserAction()
     {
        Log.d("Ludomenu", "logInOnUserAction:logInState=" + logInState);
        if (getActivity() != null) {
        ((LudoMenu) getActivity()).fetchConfig(userFetchCallback);
        if (logInState == 3 || logInState == 6)
        ((LudoMenu) getActivity()).syncUser();
        else if (logInState == 7)
        ((LudoMenu) getActivity()).linkFacebookWithAuth(AccessToken.getCurrentAccessToken());
        else
        ((LudoMenu) getActivity()).loginAnonymously();
         }
     }
    public void showUserInfo(Account data)
    {
        if(data!=null){
            String nameText = data.getN();
            if(data.getC() != null) {
                // Locale.ENGLISH keeps the uppercase result the same whatever the device locale
                // is.
                String infoText = nameText + " (" + data.getC().toUpperCase(Locale.ENGLISH) + ")";
            }

        }
    }

    private void startLocalMode() {
        ((LudoMenu)getActivity()).setScreenName("LocalMultiplayer");
        JSONObject data = new JSONObject();
        try {
            // opponentType is sent as an enum ordinal, so the receiving screen must read it with
            // the same PlayerType order.
            data.put("opponentType", Player.PlayerType.NORMAL.ordinal());
            ScreenNavigator.getInstance().showScreen(getActivity(), 3, true
                    , "colorSelectorScreen", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startComputerMode() {
        ((LudoMenu)getActivity()).setScreenName("Computer");
        JSONObject data = new JSONObject();
        try {
            // Here showScreen sits outside the try, so the color selector still opens if put
            // fails. startLocalMode skips the screen in that case.
            data.put("opponentType", Player.PlayerType.AI.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ScreenNavigator.getInstance().showScreen(getActivity(), 3, true
                , "colorSelectorScreen", data.toString());

    }

    private void openMultiplayerScreen(boolean isChallenge,String lobby,int bettingCoins) {
        // A default BetRoom, serialized with Gson, is the one sent for normal games.
        BetRoom betRoom=new BetRoom();
        if(isAdded() && viewReady) {
            JSONObject data = new JSONObject();
            try {
                // Challenges always use "lobby4" and screen 4. Normal games use the given lobby,
                // an empty serialized BetRoom, betRoomId 1 and screen 2.
                if(isChallenge)
                {
                    data.put("lobbyName", "lobby4");
                    data.put("challenge_mode",true);
                    data.put("bettingcoins",bettingCoins);
                    ScreenNavigator.getInstance().showScreen(getActivity(), 4, true
                            , "challengeModeScreen", data.toString());
                }
                else
                {
                    data.put("lobbyName", lobby);
                    data.put("betRoom",new com.google.gson.Gson().toJson(betRoom));
                    data.put("betRoomId",1);
                    // Always false in this branch, since this branch only runs when isChallenge is
                    // false.
                    data.put("challenge_mode",isChallenge);
                    data.put("challenge_action",0);
                    data.put("bettingcoins",bettingCoins);
                    ScreenNavigator.getInstance().showScreen(getActivity(), 2, true
                            , "multiPlayerScreen", data.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reference is cleared, so every showPlayerCountSelector call builds a fresh dialog.
     */
    private void dismissPlayerCountDialog() {
        if(playerCountDialog != null) {
            if(playerCountDialog.isShowing())
                playerCountDialog.dismiss();
            playerCountDialog = null;
        }
    }

    /**
     * content_type is always "3", and the int argument is stored as a float item_id. For example,
     * 0 becomes 0.0.
     */
    private void logContentSelection(int contentType) {
        Bundle params = new Bundle();
        params.putString("content_type", "3");
        params.putFloat("item_id", contentType);
        ((LudoMenu)getActivity()).logAnalyticsEvent("select_content", params);
    }

    /**
     * getString throws IllegalStateException if the fragment is not attached to a context.
     */
    private void showErrorMessage(int resourceId) {
        ToastHelper.getInstance().showToast(getContext(), "" + getString(resourceId),true);
    }
}
