/*
 * Runs one online match screen: it reads its setup from a JSON string in the arguments, then
 * resumes a known match, creates or joins a challenge room, or starts a random two- or four-seat
 * search through a RealTimeMultiplayer. Events from that manager arrive on matchListener, which
 * swaps the child area between a QuickMatchFragment lobby and a MultiplayerGameFragment board,
 * while gameListener carries moves, dice, chat and exit requests from the board back to the
 * manager. If a random search has not advanced within 45 seconds, a retry dialog can fall back to
 * a local GameFragment against one AI seat. Back-stack pops and game-fragment swaps run only while
 * isResumed is true, which is set in onStart and cleared in onSaveInstanceState; a room error that
 * arrives in between is held in dialogPending and shown on the next start.
 */
package com.nortavo.multiplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.ads.AdManager;
import com.nortavo.game.cache.AppUtils;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.GameView;
import com.nortavo.game.cache.SoundManager;
import com.nortavo.game.cache.ToastHelper;
import com.nortavo.game.customViews.ColorSelectorDialog;
import com.nortavo.game.customViews.ExitDialog;
import com.nortavo.game.customViews.MultiPlayerErrorDialog;
import com.nortavo.game.customViews.QuickMatchRetryDialog;
import com.nortavo.others.board.LocalGame;
import com.nortavo.others.localmo.Player;
import com.nortavo.others.model.Account;
import com.nortavo.others.model.BetRoom;
import com.nortavo.others.model.PlayerStats;
import com.nortavo.others.board2.CoinDistributionResult;
import com.nortavo.others.board2.Report;
import com.nortavo.others.board2.Slots;
import com.nortavo.others.board2.Stats;
import com.nortavo.others.board2.Ticket;
import com.nortavo.others.board3.GameViewCallback;
import com.nortavo.others.board3.RealTimeMultiplayer;
import com.nortavo.queen.game.R;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiplayerFragment extends Fragment {

    /**
     * Key of the JSON string in the arguments Bundle; the same key carries the JSON handed to the
     * child lobby and game fragments.
     */
    private static final String DATA = "data";
    private static final String BETROOM = "betRoom";
    private static final String BETROOMID = "betRoomId";
    private static final String LOBBYNAME = "lobbyName";
    private static final String MATCHID = "matchId";
    private static final String ROOMID = "roomId";
    private static final String CHALLENGE_MODE = "challenge_mode";
    private static final String CHALLENGE_ACTION = "challenge_action";

    /**
     * Arguments key of a match to resume; showMultiplayerGameOver passes the match key on under
     * this same key.
     */
    private static final String RESUME_MATCH_ID = "mathId";
    private static final String PLAYER_COLOR = "currentPlayerColor";
    private static final String CHALLENGE_ROOM_CREATED = "isRoomCreated";
    private static final String CHALLENGE_ROOM_JOINED = "isRoomJoined";
    private static final String LOCAL_GAME_INPROGRESS = "localPlayInProgress";
    private static final String M1 = "m1";
    private static final String M2 = "m2";
    private static final String M3 = "m3";
    private static final String M4 = "m4";
    private static final String GAME_STARTED_EVENT = "Game Started";
    private static final String GAME_COMPLETED_EVENT = "Game Completed";
    private static final String APP_NAME = "Ludo Queen";
    /**
     * apiversion and calltype fill the header of the events built by logGameStarted and
     * logGameCompleted.
     */
    private static final String apiversion = "3.4";
    private static final String calltype = "event";
    /**
     * Marker that markRepeatedMessage appends to a repeated chat line and onChatMessage strips
     * before showing it.
     */
    private static final String TILDA = "~";

    /**
     * isNewMatch is true only for a fresh fragment, so onMoveReceived logs the start once;
     * matchFinished is set by showScreen(4) and stops onPause from leaving; dialogPending holds a
     * room error seen while not resumed; localPlayInProgress makes onLeaveComplete ignore its
     * event during the local AI game.
     */
    private boolean isNewMatch, isPaused, matchStarted, matchFinished, challengeMode, contentSelectedLogged, dialogPending, localPlayInProgress;
    private int challengeAction;

    private String lobbyName, matchId, chatMessage1, chatMessage2, chatMessage3, chatMessage4;
    /**
     * state is 1 after joinRoom, joinRoomById or createRoom and 4 once a game starts; the
     * 45-second timeout fires its dialog only while it is below 3.
     */
    private int betRoomId, state;
    /**
     * Latest Report from onRoomChanged; startGameFragment passes it to the board in challenge
     * mode.
     */
    private Report roomData;
    private BetRoom betRoom;
    private RealTimeMultiplayer matchManager;
    private QuickMatchFragment lobbyFragment;
    private MultiplayerGameFragment multiplayerGame;
    private GameFragment aiGameFragment;
    private Player.PlayerColor playerColor;

    private ProgressDialog progressDialog;
    private ColorSelectorDialog waitDialog;
    private QuickMatchRetryDialog timeoutDialog;
    private ExitDialog quitDialog;
    private MultiPlayerErrorDialog errorDialog;

    /**
     * True from onStart until onSaveInstanceState, so fragment commits and back-stack pops, which
     * throw IllegalStateException after the state is saved, are skipped in that window.
     */
    private boolean isResumed;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requests an ad load as the view is built; closeMatch later calls showAd.
        AdManager.getInstance().loadAd();
        return inflater.inflate(R.layout.fragment_multiplayer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String resumeMatchId = null;
        String roomId = null;
        try {
            // Each optX call falls back to its default when the key is missing, so a bare object
            // gives lobby lobby2, bet room 1, random search and action 0. A JSONException skips
            // the rest of the block and leaves fields not yet read at their Java defaults.
            JSONObject data = new JSONObject(getArguments().getString(DATA));
            this.lobbyName = data.optString(LOBBYNAME, "lobby2");
            String betRoomData = data.optString(BETROOM, null);
            if (betRoomData != null)
                betRoom = new Gson().fromJson(betRoomData, BetRoom.class);
            this.betRoomId = data.optInt(BETROOMID, 1);
            this.challengeMode = data.optBoolean(CHALLENGE_MODE, false);
            this.challengeAction = data.optInt(CHALLENGE_ACTION, 0);
            roomId = data.optString(ROOMID, null);
            resumeMatchId = data.optString(RESUME_MATCH_ID, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null Bundle means first creation; otherwise the screen is being rebuilt and restores
        // what onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            isNewMatch = true;
            // The callback is set before any start call, so every event from the manager reaches
            // matchListener.
            matchManager = new RealTimeMultiplayer(getContext(), ((LudoMenu) getActivity()).getDatabase(), ((LudoMenu) getActivity()).getAuth());
            matchManager.setCallback(matchListener);
            // A non-empty resume id skips matchmaking: the match counts as started, a random color
            // is picked, and the sync dialog stays up while the manager listens for player status.
            if (resumeMatchId != null && !resumeMatchId.isEmpty()) {
                matchId = resumeMatchId;
                matchStarted = true;
                this.playerColor = colorFromIndex(new Random().nextInt(4));
                showLoading(5);
                matchManager.listenPlayerStatus();
            } else {
                // In challenge mode the room id from the arguments is given to the manager first,
                // because startMultiplayer reads it back when joining.
                if (challengeMode) {
                    matchManager.setRoomId(roomId);
                    startMultiplayer();
                } else {
                    startRandomSearch();
                }
            }
        } else {
            // Rebuilt screen: a new manager is created and the chat lines and color saved by
            // onSaveInstanceState are put back.
            String savedMatchId = savedInstanceState.getString(MATCHID);
            int currentColor = savedInstanceState.getInt(PLAYER_COLOR, -1);
            chatMessage1 = savedInstanceState.getString(M1);
            chatMessage2 = savedInstanceState.getString(M2);
            chatMessage3 = savedInstanceState.getString(M3);
            chatMessage4 = savedInstanceState.getString(M4);
            matchManager = new RealTimeMultiplayer(getContext(), ((LudoMenu) getActivity()).getDatabase(), ((LudoMenu) getActivity()).getAuth());
            matchManager.setCallback(matchListener);
            // challengeMode was already read from the arguments above, since a fragment keeps its
            // arguments across recreation.
            if (challengeMode) {
                matchManager.setRoomId(savedInstanceState.getString(ROOMID));
                matchManager.setRoomCreated(savedInstanceState.getBoolean(CHALLENGE_ROOM_CREATED));
                matchManager.setJoined(savedInstanceState.getBoolean(CHALLENGE_ROOM_JOINED));
            }
            if (currentColor > -1)
                playerColor = colorFromIndex(currentColor);
            // With a saved match id the match is resynced only if a color was saved too; with none
            // the search or challenge flow starts again from scratch.
            if (savedMatchId != null && !savedMatchId.isEmpty()) {
                if (playerColor != null) {
                    matchStarted = true;
                    showLoading(5);
                    matchManager.listenPlayerStatus();
                }
            } else {
                if (challengeMode) {
                    startMultiplayer();
                } else {
                    startRandomSearch();
                }
            }
        }
    }

    /**
     * The lobby is shown before matchmaking so that joinRoom finds lobbyFragment set and can call
     * startSearch on it.
     */
    private void startRandomSearch() {
        ToastHelper.getInstance().showMessageText("Random Search");
        Log.i(getClass().getSimpleName(), "Random Search");
        showLobby(1);
        startMatchmaking();
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        if (!matchFinished) {
            if (!challengeMode) {
                if (matchManager != null)
                    matchManager.leave();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    /**
     * isResumed is cleared first, so any later navigation or child commit is skipped until
     * onStart. The match key, color ordinal and all four chat lines are saved, plus the room id
     * and created/joined flags in challenge mode.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        isResumed = false;
        if (matchManager != null) {
            outState.putString(MATCHID, matchManager.getMatchKey());
            outState.putInt(PLAYER_COLOR, playerColor.ordinal());
            outState.putString(M1, chatMessage1);
            outState.putString(M2, chatMessage2);
            outState.putString(M3, chatMessage3);
            outState.putString(M4, chatMessage4);
            if (challengeMode) {
                outState.putString(ROOMID, matchManager.getRoomId());
                outState.putBoolean(CHALLENGE_ROOM_CREATED, matchManager.isRoomCreated());
                outState.putBoolean(CHALLENGE_ROOM_JOINED, matchManager.isJoined());
            }
        }
        outState.putBoolean(LOCAL_GAME_INPROGRESS, localPlayInProgress);
    }

    @Override
    public void onStart() {
        super.onStart();
        isResumed = true;
        if (dialogPending) {
            cleanup();
            showErrorDialog();
        }
        // Asks the manager to recheck player status on every start, so a returning screen picks up
        // changes made while it was stopped.
        if (matchManager != null)
            matchManager.checkPlayerStatusOnResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every stop removes the command listener and resets the manager, whatever surrenderOwner()
        // returns.
        if (matchManager != null) {
            if (matchManager.surrenderOwner()) {
                matchManager.removeCommandListener();
            } else {
                matchManager.stopListening();
                matchManager.reset();
                matchManager.removeCommandListener();
            }
            matchManager.stopListening();
            matchManager.reset();
            matchManager.removeCommandListener();
        }
    }

    /**
     * Picks the exit path: a running AI game whose local player has not finished asks for
     * confirmation; a started challenge at match status 0 or 1 closes at once when no room was
     * created or joined, or else leaves the room; any other started match asks for confirmation; a
     * match not started closes at once in challenge mode and otherwise cancels the search.
     */
    public void onExitRequested() {
        if (getContext() != null) {
            if (matchStarted && aiGameFragment != null && !aiGameFragment.getLocalPlayerState().equals(Player.PlayerState.COMPLETED)) {
                showQuitDialog();
            } else {
                if (matchStarted && matchManager != null) {
                    if (challengeMode && matchManager.getMatchStatus() <= 1) {
                        if (!challengeMode) {
                            cancelSearch();
                        } else {
                            if (!matchManager.isRoomCreated() && !matchManager.isJoined()) {
                                closeMatch(true);
                            } else {
                                cancelSearch();
                            }
                        }
                    } else {
                        showQuitDialog();
                    }
                } else {
                    if (matchManager != null) {
                        if (challengeMode || matchStarted) {
                            closeMatch(true);
                        } else {
                            cancelSearch();
                        }
                    } else {
                        closeMatch(true);
                    }
                }
            }
        }
    }

    /**
     * Shows the connecting dialog and asks the manager to leave; onLeaveComplete later hides it
     * and returns to the menu. A finished random match is not left again.
     */
    private void cancelSearch() {
        if (challengeMode) {
            showLoading(0);
            matchManager.leaveRoom();
        } else {
            if (!matchFinished) {
                showLoading(0);
                matchManager.leave();
            }
        }
    }

    /**
     * remove true exits a finished match, records its key as referrer and clears player status;
     * remove false only stops listening. Both then reset the manager, run the same teardown as
     * onStop, pop back to the caller screen and show an ad.
     */
    public void closeMatch(boolean remove) {
        if (remove) {
            if (matchFinished && matchManager != null) {
                matchManager.exitMatch();
                ((LudoMenu) getActivity()).setReferrer(matchManager.getMatchKey());
                matchManager.clearPlayerStatus();
            }
        } else {
            if (matchManager != null)
                matchManager.stopListening();
        }
        if (matchManager != null)
            matchManager.reset();
        onStop();
        navigateToMultiplayerScreen();
        showAd();
    }

    /**
     * Dialogs are dismissed before popping so none outlives the screen; the whole method does
     * nothing while not resumed.
     */
    private void navigateToMultiplayerScreen() {
        if (getActivity() != null && getContext() != null && isAdded() && isResumed) {
            hideLoading();
            dismissTimeoutDialog();
            dismissQuitDialog();
            dismissGameDialogs();
            boolean foundChallengeScreen = false;
            boolean foundBetRoomScreen = false;
            // A betRoomScreen entry ends the scan, while challengeModeScreen only sets a flag, so
            // the first of the two found from the bottom wins: with [challengeModeScreen,
            // betRoomScreen] the challenge screen is popped; with [betRoomScreen,
            // challengeModeScreen] the bet room is. With neither, multiPlayerScreen is popped
            // inclusive.
            for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
                if (getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("betRoomScreen")) {
                    foundBetRoomScreen = true;
                    break;
                } else if (getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("challengeModeScreen")) {
                    foundChallengeScreen = true;

                }
            }
            if (foundChallengeScreen) {
                getActivity().getSupportFragmentManager().popBackStack("challengeModeScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else if (foundBetRoomScreen) {
                getActivity().getSupportFragmentManager().popBackStack("betRoomScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    private void dismissGameDialogs() {
        if (multiplayerGame != null && multiplayerGame.isVisible()) {
            multiplayerGame.dismissAllDialogs();
        }
    }

    /**
     * Random matchmaking starts with a random color; colorFromIndex maps 0 to 3 to the four
     * colors.
     */
    private void startMatchmaking() {
        joinRoom(colorFromIndex(new Random().nextInt(4)));
    }

    private void dismissWaitDialog() {
        if (waitDialog != null) {
            if (waitDialog.isShowing())
                waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Only one progress dialog exists at a time. While it shows, an AI game is paused and the
     * manager marks a turn as pending. Mode 5 shows the sync message; every other mode, such as 0
     * or 6, shows the connecting message. The dialog cannot be cancelled by the user.
     */
    private void showLoading(int mode) {
        hideLoading();
        if (aiGameFragment != null) {
            aiGameFragment.setDialogShowing(true);
            aiGameFragment.setPaused(true, localPlayInProgress);
        }
        if (matchManager != null)
            matchManager.setTurnPending(true);
        progressDialog = new ProgressDialog(getContext());

        if (mode == 5) {
            progressDialog.setMessage(getString(R.string.sync_game_msg));
        } else {
            progressDialog.setMessage(getString(R.string.connecting));
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideLoading() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Starts a two-player search when lobbyName is lobby2 and a four-player search for any other
     * name, both with betRoomId, then starts the lobby animation and the 45-second timeout.
     */
    private void joinRoom(Player.PlayerColor playerColor) {
        this.playerColor = playerColor;
        this.state = 1;
        if (lobbyName.equals("lobby2")) {
            Log.i(this.getClass().getSimpleName(), "LobbyName" + ":" + this.lobbyName);
            matchManager.startTwoPlayer(betRoomId);
        } else {
            matchManager.startFourPlayer(betRoomId);
        }
        if (lobbyFragment != null) {
            lobbyFragment.startSearch();
        }
        schedulePlayerTimeout();
    }

    /**
     * Creates the board only once; later calls with a board already in place just forward the
     * latest roomData. Nothing runs while not resumed.
     */
    private void startGameFragment(Player.PlayerColor color, boolean reload) {
        if (getContext() != null && isAdded() && isResumed && multiplayerGame == null) {
            // paid is read before matchStarted is forced true, so a match that was already started
            // when the board is built does not charge its entry coins again.
            boolean paid = matchStarted;
            matchStarted = true;
            multiplayerGame = new MultiplayerGameFragment();
            Bundle args = new Bundle();
            JSONObject gameData = new JSONObject();
            try {
                gameData.put("isTutorial", false);
                gameData.put("bettingcoins", getBettingCoins());
                args.putString(DATA, gameData.toString());
                multiplayerGame.setArguments(args);
                multiplayerGame.setCurrentPlayerColor(color);
                multiplayerGame.setGameCallback(gameListener);
                multiplayerGame.setBetRoom(betRoom);
                if (challengeMode) {
                    multiplayerGame.setRoomCreator(true);
                    multiplayerGame.onRoomData(roomData);
                }
                // The board replaces the lobby in gameViewHolder; lobbyFragment is then cleared so
                // a later showLobby builds a new lobby.
                this.getChildFragmentManager().beginTransaction().replace(R.id.gameViewHolder, multiplayerGame).commit();
                if (!challengeMode) {
                    logContentSelected(matchManager.getPlayerMode() + 1);
                }
                lobbyFragment = null;
                // Betting coins are spent once, when the game fragment is created, and never when
                // roomData is only forwarded or a recreated screen takes its started match up again.
                if (!paid)
                    GamePreferences.getInstance().spendRewardPoints(getBettingCoins());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (getContext() != null && isAdded() && isResumed && multiplayerGame != null) {
            multiplayerGame.onRoomData(roomData);
        }
    }

    /**
     * The first call builds the lobby with the lobby name and the bet room as Gson JSON and clears
     * multiplayerGame, so the next startGameFragment builds a fresh board. Later calls only pass
     * data to onSlotChanged while the lobby is visible.
     */
    private void showLobby(int data) {
        if (lobbyFragment == null) {
            lobbyFragment = new QuickMatchFragment();
            JSONObject lobbyData = new JSONObject();
            try {
                lobbyData.put(LOBBYNAME, lobbyName);
                lobbyData.put(BETROOM, new Gson().toJson(betRoom));
                Bundle args = new Bundle();
                args.putString(DATA, lobbyData.toString());
                lobbyFragment.setArguments(args);
                getChildFragmentManager().beginTransaction().replace(R.id.gameViewHolder, lobbyFragment).commit();
                multiplayerGame = null;
            } catch (JSONException e) {
            }
        } else {
            if (lobbyFragment.isVisible())
                lobbyFragment.onSlotChanged(data);
        }
    }

    /**
     * content_type is "3" in challenge mode and "2" otherwise; item_id carries the player count as
     * a float.
     */
    private void logContentSelected(int playerCount) {
        Bundle params = new Bundle();
        params.putString("content_type", challengeMode ? String.valueOf(3) : String.valueOf(2));
        params.putFloat("item_id", playerCount);
        ((LudoMenu) getActivity()).logAnalyticsEvent("select_content", params);
    }

    /**
     * Action 0 creates a room and any other action joins the room id already set on the manager. A
     * room that was restored as created or joined is resynced instead of started again.
     */
    private void startMultiplayer() {
        if (challengeAction == 0) {
            if (matchManager.isRoomCreated()) {
                syncGame();
            } else {
                showLoading(0);
                createRoom(colorFromIndex(new Random().nextInt(4)));
            }
        } else {
            if (matchManager.isJoined()) {
                syncGame();
            } else {
                showLoading(0);
                joinRoomById(colorFromIndex(new Random().nextInt(4)), matchManager.getRoomId());
            }
        }
    }

    /**
     * A restored room may come without a color, so a random one is picked before syncing.
     */
    private void syncGame() {
        if (playerColor == null) {
            playerColor = colorFromIndex(new Random().nextInt(4));
        }
        showLoading(5);
        matchManager.listenPlayerStatus();
    }

    /**
     * Sets the color and state 1 like joinRoom, but no 45-second timeout is scheduled for a
     * challenge join.
     */
    private void joinRoomById(Player.PlayerColor playerColor, String roomId) {
        this.playerColor = playerColor;
        this.state = 1;
        matchManager.joinRoom(roomId);

    }

    /**
     * Creates a challenge room sized by betRoomId; onRoomCreated then shows the board.
     */
    private void createRoom(Player.PlayerColor playerColor) {
        this.playerColor = playerColor;
        this.state = 1;
        matchManager.createRoom(betRoomId);
    }

    // Shows the retry dialog if the match has not advanced after 45 seconds.
    private void schedulePlayerTimeout() {
        // The Runnable runs on the thread that created the Handler after 45000 ms. Example:
        // joinRoom sets state 1, no game starts, and 45 s later the retry dialog shows; if
        // showScreen(4) had set state 4, nothing happens. A detached fragment has no context and
        // skips the check.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    if (state < 3) {
                        showTimeoutDialog();
                    }
                }
            }
        }, 45000);
    }

    /**
     * The manager stops listening and forgets the saved room before the dialog shows, so late
     * match events do not race the retry choice. Retry runs advanceAfterTimeout; cancel closes the
     * match.
     */
    private void showTimeoutDialog() {
        if (matchManager != null) {
            matchManager.stopListening();
            matchManager.clearPlayerStatus();
            matchManager.clearSavedRoom();
            matchManager.removeCommandListener();
        }
        dismissTimeoutDialog();
        timeoutDialog = new QuickMatchRetryDialog(getContext(), matchManager.getPlayerMode() + 1);
        timeoutDialog.setListener(new QuickMatchRetryDialog.RetryListener() {
            public void onRetry() {
                if (getContext() != null) {
                    dismissTimeoutDialog();
                    advanceAfterTimeout();
                }
            }

            public void onCancel() {
                if (getContext() != null) {
                    dismissTimeoutDialog();
                    closeMatch(true);
                }
            }
        });
        timeoutDialog.show();
    }

    private void dismissTimeoutDialog() {
        if (timeoutDialog != null) {
            if (timeoutDialog.isShowing())
                timeoutDialog.dismiss();
            timeoutDialog = null;
        }
    }

    private void advanceAfterTimeout() {
        // Leaving the search comes first; startGame then sets localPlayInProgress, so an
        // onLeaveComplete arriving after that does not send the user back to the menu.
        if (matchManager != null)
            matchManager.leave();
        // The two-player lobby falls back to a local game against one AI. Any other lobby replaces
        // this screen and reopens screen 2 with playerCount 2.
        if (lobbyName.equals("lobby2")) {
            startLobbyAiGame();
        } else {
            if (getContext() != null && isAdded() && isResumed) {
                // This screen is popped immediately so the new multiplayer screen is added on top
                // of the caller rather than this one.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                JSONObject extra = new JSONObject();
                try {
                    extra.put("playerCount", 2);
                    ScreenNavigator.getInstance().showScreen(getActivity(), 2, true, "multiPlayerScreen", extra.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * createPlayers puts the local player at index 0, so its color becomes the player's color.
     */
    private void startLobbyAiGame() {
        Player[] roster = createPlayers();
        startGame(roster, roster[0].getPlayerColor(), true);
    }

    /**
     * Sets state 4 so a pending timeout stays quiet, and marks the match started so
     * onExitRequested asks before quitting. The roster goes to the GameFragment as Gson JSON under
     * players.
     */
    private void startGame(Player[] roster, Player.PlayerColor color, boolean localPlay) {
        if (getContext() != null && isAdded() && isResumed) {
            this.playerColor = color;
            this.state = 4;
            matchStarted = true;
            aiGameFragment = new GameFragment();
            Bundle cfg = new Bundle();
            JSONObject gameData = new JSONObject();
            try {
                gameData.put("players", new Gson().toJson(roster));
                gameData.put("isTutorial", false);
                cfg.putString(DATA, gameData.toString());
                aiGameFragment.setArguments(cfg);
                aiGameFragment.setLocalColor(color);
                aiGameFragment.setMultiplayer(true);
                aiGameFragment.setGameListener(gameListener);
                this.localPlayInProgress = localPlay;
                this.getChildFragmentManager().beginTransaction().replace(R.id.gameViewHolder, aiGameFragment).commit();
                logContentSelected(roster.length);
                lobbyFragment = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The local seat is random and the bot sits opposite; e.g. index 1 gives GREEN for the player
     * and index 3, BLUE, for the bot. The name and avatar come from the saved account's getN and
     * getA values, or the you string and default_avatar when none is saved.
     */
    private Player[] createPlayers() {
        int localColor = new Random().nextInt(4);
        int aiColor = oppositeSeatIndex(localColor);
        String playerName;
        String playerAvatar;
        Account userData = GamePreferences.getInstance().loadUserData();
        if (userData != null) {
            playerName = userData.getN();
            playerAvatar = userData.getA();
        } else {
            playerName = getString(R.string.you);
            playerAvatar = "default_avatar";
        }
        Player self = Player.generateNewPlayer(4,
                Player.PlayerType.NORMAL,
                colorFromIndex(localColor),
                playerName,
                playerAvatar);
        Player bot = Player.generateNewPlayer(4,
                Player.PlayerType.AI,
                colorFromIndex(aiColor),
                AppUtils.randomNickname(),
                AppUtils.randomAvatar());
        return new Player[]{self, bot};
    }

    /**
     * Pairs 0 with 2 and 1 with 3; any value outside 0 to 2 returns 1.
     */
    private int oppositeSeatIndex(int i) {
        switch (i) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * 0 RED, 1 GREEN, 2 YELLOW, 3 BLUE; any other value falls back to RED.
     */
    private Player.PlayerColor colorFromIndex(int i) {
        switch (i) {
            case 0:
                return Player.PlayerColor.RED;
            case 1:
                return Player.PlayerColor.GREEN;
            case 2:
                return Player.PlayerColor.YELLOW;
            case 3:
                return Player.PlayerColor.BLUE;
        }
        return Player.PlayerColor.RED;
    }

    /**
     * Yes closes the match with removal and then drops the dialog; No only drops it.
     */
    private void showQuitDialog() {
        dismissQuitDialog();
        quitDialog = new ExitDialog(getContext(), 1);
        quitDialog.setListener(new ExitDialog.ExitDialogListener() {
            public void onYes() {
                if (getActivity() != null && isAdded()) {
                    closeMatch(true);
                    dismissQuitDialog();
                }
            }

            public void onNo() {
                if (getActivity() != null) {
                    dismissQuitDialog();
                }
            }
        });
        quitDialog.show();
    }

    private void dismissQuitDialog() {
        if (quitDialog != null) {
            if (quitDialog.isShowing())
                quitDialog.dismiss();
            quitDialog = null;
        }
    }

    /**
     * Used when the local AI game ends: the player wins when the first entry in the list has their
     * color. An empty list counts as a loss but plays no sound. Screen 8 then gets the player
     * count, players and gameMode 2.
     */
    private void showGameOverScreen(List<Player> players) {
        Log.d("LudoMenu", "MultiplayerFragment.showGameOverScreen");
        boolean iAmWinner = false;
        if (!players.isEmpty()) {
            if (players.get(0).getPlayerColor().equals(playerColor)) {
                iAmWinner = true;
            } else {
                SoundManager.getInstance().playLose(getContext());
            }
        }
        if (getContext() != null && isAdded() && isResumed) {
            JSONObject extra = new JSONObject();
            try {
                extra.put("playerCount", players.size());
                extra.put("players", new Gson().toJson(players));
                extra.put("isCurrentPlayerWinner", iAmWinner);
                extra.put("gameMode", 2);
                ScreenNavigator.getInstance().showScreen(getActivity(), 8, true, "gameOverScreen", extra.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Online game over: all dialogs go first. The player wins only when the outcome and its W1 are
     * set and W1 equals their seat; a set W1 for another seat plays the lose sound, while a
     * missing outcome plays nothing and counts as a loss.
     */
    private void showMultiplayerGameOver() {
        Log.d("LudoMenu", "MultiplayerFragment.showMultiplayerGameOverScreen");
        dismissQuitDialog();
        dismissTimeoutDialog();
        hideLoading();
        dismissGameDialogs();
        if (matchManager != null) {
            if (matchManager.getOutcome() != null && matchManager.getOutcome().getW1() != null && !matchManager.getOutcome().getW1().equals(matchManager.getMySeat())){
                SoundManager.getInstance().playLose(getContext());
                Log.d("LudoMenu", "MultiplayerFragment.showMultiplayerGameOverScreen");
            }
            // The winner flag compares W1 with this player's seat.
            boolean iAmWinner = matchManager.getOutcome() != null && matchManager.getOutcome().getW1() != null && matchManager.getOutcome().getW1().equals(matchManager.getMySeat());
            if (matchManager.getOutcome() != null && matchManager.getOutcome().getW1() != null && matchManager.getOutcome().getW1().equals(matchManager.getMySeat())) {
            }
            if (getContext() != null && isAdded() && isResumed) {
                JSONObject extra = new JSONObject();
                try {
                    extra.put("isCurrentPlayerWinner", iAmWinner);
                    extra.put("gameMode", 1);
                    extra.put("mathId", matchManager.getMatchKey());
                    extra.put("playerId", matchManager.getMySeat());
                    extra.put("bettingcoins", getBettingCoins());
                    // The status is turned into JSON before clearPlayerStatus and reset run, since
                    // both are called before navigating. Screen 8 gets gameMode 1, the match key,
                    // seat and betting coins.
                    Ticket status = matchManager.getStatus();
                    String statusStr = status != null ? new Gson().toJson(status) : null;
                    extra.put("player_key_map", statusStr);
                    matchManager.clearPlayerStatus();
                    matchManager.reset();
                    ScreenNavigator.getInstance().showScreen(getActivity(), 8, true, "multiplayergameoverfragment", extra.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a header, user and data JSON and sends it with AppUtils.logToServer; property2 is the
     * seat count and property3 the match key.
     */
    private void logGameStarted() {
        String countryCode = AppUtils.getCountryCode(getContext());
        JsonObject header = new JsonObject();
        header.addProperty("versionName", apiversion);

        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", 1);
        String userId = ((LudoMenu) getActivity()).getUid();
        user.addProperty("type", userId != null ? userId : "");

        header.addProperty("callType", 0);
        header.addProperty("callName", calltype);

        JsonObject data = new JsonObject();
        data.addProperty("eId", GAME_STARTED_EVENT);
        data.addProperty("appNm", APP_NAME);
        data.addProperty("property1", 2);
        data.addProperty("property2", matchManager.getMaxPlayers());
        data.addProperty("property3", matchManager.getMatchKey());
        data.addProperty("property4", String.valueOf(AppUtils.isTampered(getContext())));
        // A missing country code is sent as an empty string.
        if (countryCode == null) {
            data.addProperty("country", "");
        } else {
            data.addProperty("country", countryCode);

        }

        JsonObject finalObj = new JsonObject();
        finalObj.add("header", header);
        finalObj.add("user", user);
        finalObj.add("data", data);

        AppUtils.logToServer(finalObj.toString());
    }

    /**
     * Same payload as logGameStarted with the completed event id.
     */
    private void logGameCompleted() {
        String countryCode = AppUtils.getCountryCode(getContext());
        JsonObject header = new JsonObject();
        header.addProperty("versionName", apiversion);

        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", 1);
        String userId = ((LudoMenu) getActivity()).getUid();
        user.addProperty("type", userId != null ? userId : "");

        header.addProperty("callType", 0);
        header.addProperty("callName", calltype);

        JsonObject data = new JsonObject();
        data.addProperty("eId", GAME_COMPLETED_EVENT);
        data.addProperty("appNm", APP_NAME);
        data.addProperty("property1", 2);
        data.addProperty("property2", matchManager.getMaxPlayers());
        // property3 is left out when the manager has no match key.
        if (matchManager.getMatchKey() != null) {
            data.addProperty("property3", matchManager.getMatchKey());
        }
        data.addProperty("property4", String.valueOf(AppUtils.isTampered(getContext())));

        if (countryCode == null) {
            data.addProperty("country", "");
        } else {
            data.addProperty("country", countryCode);

        }

        JsonObject finalObj = new JsonObject();
        finalObj.add("header", header);
        finalObj.add("user", user);
        finalObj.add("data", data);
        AppUtils.logToServer(finalObj.toString());
    }

    /**
     * Maps chat slots to seats, e.g. m3 to p3; any other slot gives null.
     */
    private String slotToSeat(String slot) {
        if (slot.equals("m1"))
            return "p1";
        else if (slot.equals("m2"))
            return "p2";
        else if (slot.equals("m3"))
            return "p3";
        else if (slot.equals("m4"))
            return "p4";
        else
            return null;
    }

    /**
     * Keeps the last message per slot; an unknown slot changes nothing.
     */
    private void storeChatMessage(String message, String slot) {
        if (slot.equals("m1"))
            chatMessage1 = message;
        else if (slot.equals("m2"))
            chatMessage2 = message;
        else if (slot.equals("m3"))
            chatMessage3 = message;
        else if (slot.equals("m4"))
            chatMessage4 = message;
    }

    /**
     * Reads the stored message for seat p1 to p4; any other seat gives null.
     */
    private String getChatMessage(String seat) {
        if (seat.equals("p1"))
            return chatMessage1;
        else if (seat.equals("p2"))
            return chatMessage2;
        else if (seat.equals("p3"))
            return chatMessage3;
        else if (seat.equals("p4"))
            return chatMessage4;
        else
            return null;
    }

    // Appends the marker when the message equals this player's unmarked stored message.
    private String markRepeatedMessage(String message) {
        // Example: the stored own message is "hi" and "hi" is sent again, so "hi~" goes out;
        // receivers compare "hi~" with their stored "hi", see a change and show "hi". A later "hi"
        // against stored "hi~" differs already and is sent as is.
        if (matchManager == null)
            return message;
        String ownMessage = getChatMessage(matchManager.getMySeat());
        boolean unmarked = ownMessage != null && !ownMessage.contains(TILDA);
        if (unmarked && message.equals(ownMessage)) {
            message += TILDA;
        }
        return message;
    }

    /**
     * No bet room without a manager or with a room size of zero or less; otherwise a BetRoom whose
     * E is the entry fee from the arguments.
     */
    private BetRoom createBetRoom() {
        if (matchManager == null || matchManager.getRoomSizeValue() <= 0) return null;
        BetRoom room = new BetRoom();
        room.setE(getBettingCoins());
        return room;
    }

    /**
     * OK pops back to the multiplayer screen.
     */
    private void showErrorDialog() {
        dismissErrorDialog();
        errorDialog = new MultiPlayerErrorDialog(getContext(), 1);
        errorDialog.setListener(new MultiPlayerErrorDialog.ErrorDialogListener() {
            @Override
            public void onOk() {
                dismissErrorDialog();
                goToMultiplayerScreen();
            }
        });
        errorDialog.show();
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            if (errorDialog.isShowing())
                errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Pops multiPlayerScreen inclusive, and only while resumed.
     */
    private void goToMultiplayerScreen() {
        if (getActivity() != null && getContext() != null && isAdded() && isResumed) {
            getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * A started challenge room that was created or joined is left unless an error is pending;
     * every dialog is then dismissed.
     */
    public void cleanup() {
        if (challengeMode && matchStarted && matchManager != null && (matchManager.isRoomCreated() || matchManager.isJoined()) && !dialogPending) {
            cancelSearch();
        }
        dismissErrorDialog();
        dismissGameDialogs();
        hideLoading();
        dismissTimeoutDialog();
        dismissWaitDialog();
        dismissQuitDialog();
    }

    /**
     * Null without a manager, unlike gameListener.getRoomId, which returns an empty string.
     */
    public String getRoomId() {
        return matchManager != null ? matchManager.getRoomId() : null;
    }

    /**
     * Parses the arguments on each call; a missing key or malformed JSON gives 0.
     */
    private int getBettingCoins() {
        int bettingcoins = 0;
        Bundle args = getArguments();
        String data = args.getString(DATA);

        try {
            JSONObject jSonObject = new JSONObject(data);
            bettingcoins = jSonObject.optInt("bettingcoins", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bettingcoins;
    }
    private void showAd() {
        AdManager.getInstance().showAd();
    }
    /**
     * Receives manager events; most handlers return early once the fragment has no context or is
     * detached.
     */
    GameViewCallback matchListener = new GameViewCallback() {

        @Override
        public void onRoomCreated(String roomId) {
            Log.e("friendsMode", "created roomId : " + roomId);
            // A created room shows the board at once, so the creator waits there for others.
            showScreen(0);
        }

        @Override
        public void onRoomJoined(String roomId) {
            Log.d("friendsMode", "joined roomId : " + roomId);
            // The joiner learns the room size from the manager and rebuilds its bet room from it.
            betRoomId = matchManager.getRoomSizeValue();
            betRoom = createBetRoom();
            showScreen(0);
        }

        @Override
        public void onRoomChanged(Report token) {
            // roomData is stored before showScreen so startGameFragment forwards the newest
            // Report.
            roomData = token;
            showScreen(0);
        }

        @Override
        public void onMatchStatusChanged(int status) {
            if (getContext() == null || !isAdded())
                return;
            // Each status change first clears the manager's saved room.
            matchManager.clearSavedRoom();
            // Status 2 starts the game; 0 or 1 returns to the lobby, or in challenge mode
            // refreshes the board while keeping the progress dialog; 3 reports failure and exits.
            if (status == 2) {
                showScreen(4);
            } else if (status == 0 || status == 1) {
                if (getContext() == null || !isAdded()|| !isResumed)
                    return;
                if (challengeMode) {
                    showScreen(6);
                } else {
                    hideLoading();
                    dismissTimeoutDialog();
                    showLobby(1);
                }
            } else if (status == 3) {
                ToastHelper.getInstance().showToastMessage("Match failed. Please try again after some time.", true);
                exitToMenu();
            }
        }

        @Override
        public void onMoveReceived(Stats board, String timeLeft) {
            if (getContext() == null || !isAdded())
                return;
            matchManager.clearSavedRoom();
            // A board update before the board exists is dropped.
            if (board == null || multiplayerGame == null)
                return;
            hideLoading();
            dismissTimeoutDialog();
            int size = matchManager.getMaxPlayers();
            multiplayerGame.onRoomUpdate(board, timeLeft, matchManager.getMySeat(), size, isNewMatch);
            // Only the first board of a new match logs the start and adds the key to the match
            // list; isNewMatch then stays false.
            if (isNewMatch) {
                logGameStarted();
                AppUtils.addToMatchList(getContext(), matchManager.getMatchKey());
            }
            isNewMatch = false;
        }

        @Override
        public void onMatchFinished(CoinDistributionResult o) {
            if (getContext() == null || !isAdded())
                return;
            // Without a board the result goes straight to the game-over screen.
            if (multiplayerGame != null) {
                multiplayerGame.onGameFinished(o);
                logGameCompleted();
            } else {
                showMultiplayerGameOver();
            }
        }

        @Override
        public void onDiceRolled(String turnData, String timeLeft) {
            if (getContext() == null || !isAdded())
                return;
            if (multiplayerGame != null)
                multiplayerGame.onGameSync(turnData, timeLeft);
        }

        @Override
        public void onOutcomeChanged(CoinDistributionResult result) {
            if (getContext() == null || !isAdded())
                return;
            if (multiplayerGame != null)
                multiplayerGame.onGameUpdate(result);
        }

        @Override
        public void onConnectionChanged(boolean b) {
            Log.d("multiplayertag", "showSnackBar status:" + b);
            if (multiplayerGame != null)
                multiplayerGame.setConnectionStatus(b);
        }

        @Override
        public void showReconnecting(boolean b) {
            Log.d("multiplayertag", "showProgressBar status:" + b);
            if (getContext() == null || !isAdded())
                return;
            if (b) {
                // Reconnecting reuses the sync dialog, which also pauses an AI game.
                showLoading(5);
            } else {
                hideLoading();
            }
        }

        @Override
        public void onPlayersChanged(Slots turnInfo) {
            if (getContext() == null || !isAdded())
                return;
            if (multiplayerGame != null) {
                multiplayerGame.onPlayersUpdated(turnInfo);
            } else if (lobbyFragment == null) {
            }
        }

        @Override
        public void onLeaveComplete() {
            // Ignored while not resumed, because navigation cannot run then, and while the local
            // game against the bot runs.
            if (getContext() == null || !isAdded()|| !isResumed || localPlayInProgress)
                return;
            hideLoading();
            exitToMenu();
        }

        @Override
        public void onChatMessage(String message, String slot) {
            if (getContext() == null || !isAdded())
                return;
            // Slots m1..m4 map to p1..p4. Any other slot gives null, and storeChatMessage then
            // ignores it.
            String seat = slotToSeat(slot);
            // Only a changed message is stored and forwarded. The text before the first marker is
            // passed on, e.g. "abc~" becomes "abc".
            if (!message.equals(getChatMessage(seat))) {
                storeChatMessage(message, slot);
                if (multiplayerGame != null)
                    multiplayerGame.onChatMessage(message.split(TILDA)[0], seat);
            }
        }

        @Override
        public Activity getActivity() {
            return MultiplayerFragment.this.getActivity();
        }

        // Dialogs close whenever a context exists; the pop needs a resumed screen, so otherwise
        // dialogPending defers the error dialog to onStart.
        @Override
        public void onRoomError() {
            if (getContext() != null) {
                hideLoading();
                dismissTimeoutDialog();
            }
            if (getActivity() != null && getContext() != null && isAdded() && isResumed) {
                goToMultiplayerScreen();
            } else {
                dialogPending = true;
            }
        }

        // The entry fee is read from the arguments on each call.
        @Override
        public int getEntryFee() {
            return getBettingCoins();
        }
    };
    /**
     * Receives requests from whichever game fragment is shown and forwards them to the manager.
     */
    GameView gameListener = new GameView() {

        @Override
        public void updateState(Map<String, Object> stateData, boolean go) {
        }

        // Game over from the local AI game; skipped when hidden or the activity is finishing.
        @Override
        public void onGameOver(List<Player> players) {
            if (getContext() != null && isAdded() && isVisible() && !getActivity().isFinishing()) {
                showGameOverScreen(players);
            }
        }

        // Game over from the online board, with the same visibility checks.
        @Override
        public void showWinner() {
            if (getContext() != null && isAdded() && isVisible() && !getActivity().isFinishing()) {
                showMultiplayerGameOver();
            }
        }

        @Override
        public void hideBoard() {

        }

        // A finished challenge game takes the normal exit path.
        @Override
        public void onGameEnd() {
            if (challengeMode && getContext() != null && isAdded() && isResumed) {
                onExitRequested();
            }
        }

        // Shows the connecting dialog while the room starts; mode 6 keeps it up through a
        // challenge status of 0 or 1.
        @Override
        public void startMatch(LocalGame gameData) {
            if (matchManager != null) {
                showLoading(6);
                matchManager.startRoom();
            }
        }

        @Override
        public void sendMove(Stats board, boolean counting, boolean voteRequest) {
            if (matchManager != null && board != null)
                matchManager.sendMove(board, counting, voteRequest);
        }

        @Override
        public void sendDice(int i) {
            if (matchManager != null)
                matchManager.sendDice(i);
        }

        // Leaving from the board stops listening without exiting the match on the server side.
        @Override
        public void leaveGame() {
            if (getActivity() != null && isAdded())
                closeMatch(false);
        }

        @Override
        public String getMySeat() {
            return matchManager.getMySeat();
        }

        @Override
        public String[] getPlayerInfo(String color) {
            return matchManager != null ? matchManager.getPlayerInfo(color) : null;
        }

        // Chat passes through markRepeatedMessage so a repeated line still reaches the others.
        @Override
        public void sendChat(String message) {
            if (matchManager != null)
                matchManager.sendChat(markRepeatedMessage(message));
        }

        @Override
        public PlayerStats loadStats(String color) {
            return matchManager != null ? matchManager.getPlayerStats(color) : null;
        }

        @Override
        public String getRoomId() {
            return matchManager == null ? "" : matchManager.getRoomId();
        }

        @Override
        public BetRoom getBetRoom() {
            return createBetRoom();
        }

        @Override
        public CoinDistributionResult getOutcome() {
            return matchManager != null ?
                    matchManager.getOutcome() : null;
        }
    };

    /**
     * Needs a resumed screen. Mode 6 keeps the progress and timeout dialogs; other modes close
     * them. Mode 4 logs a challenge once, marks the match finished for onPause and sets state 4 so
     * the timeout stays quiet.
     */
    private void showScreen(int mode) {
        if (getContext() == null || !isAdded() || !isResumed)
            return;
        if (mode != 6) {
            hideLoading();
            dismissTimeoutDialog();
        }
        if (mode == 4) {
            if (challengeMode && !contentSelectedLogged) {
                contentSelectedLogged = true;
                logContentSelected(matchManager.getPlayerMode() + 1);
            }
            matchFinished = true;
            this.state = 4;
        }
        startGameFragment(playerColor, false);
    }

    /**
     * Clears player status and resets the manager before popping back, so no listener stays
     * attached to the old match.
     */
    private void exitToMenu() {
        if (getActivity() != null) {
            if (matchManager != null) {
                matchManager.clearPlayerStatus();
                matchManager.reset();
            }
            navigateToMultiplayerScreen();
        }
    }
}
