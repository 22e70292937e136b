/*
 * Builds the end-of-match podium for two, three or four seats. onViewCreated parses the JSON
 * argument, raises the local game and win counters on a fresh start, binds the views and hides the
 * coin badges, then either draws at once from the local players list or loads the server result
 * through fetchMatchResult and loadMatchData before calling showResults. Slots are filled by seat
 * id: getPlayerInfo supplies avatar and name from the key map or the stored profile, while
 * countPlayers and getActivePlayerIds decide when an empty place shows a player still in the game.
 * A delayed task starts the star bursts and may run the reward step, and onStop cancels both. Home
 * and replay leave by popping the back stack and do nothing between onSaveInstanceState and the
 * next onResume.
 */
package com.nortavo.multiplayer;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.ads.AdManager;
import com.nortavo.game.cache.AppUtils;
import com.nortavo.game.cache.GameImages;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.Taggable;
import com.nortavo.game.cache.ToastHelper;
import com.nortavo.game.customViews.DailyBonusDialog;
import com.nortavo.others.board2.CoinDistributionResult;
import com.nortavo.others.board2.Session;
import com.nortavo.others.board2.Slots;
import com.nortavo.others.board2.Ticket;
import com.nortavo.others.localmo.Player;
import com.nortavo.others.model.Seats;
import com.nortavo.queen.game.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game-over screen for multiplayer matches. Modes 0 and 2 get their ranking from the "players"
 * list passed in the "data" argument. Every other mode reads the result from the database under
 * G/<matchId>/O before anything is drawn.
 */
public class MultiplayerGameOverFragment extends Fragment {

    /**
     * From isTutorial: in the tutorial the completed-games count is not raised, replay is hidden
     * and no reward is checked.
     */
    private boolean tutorial;
    /**
     * From the arguments, 2 when absent, and replaced by the server seat count for server modes;
     * it picks the container and the burst anchor.
     */
    private int playerCount;
    /**
     * Kept so stopStarEffects can stop them; null until the first burst.
     */
    private com.plattysoft.leonids.ParticleSystem starBurst4;
    private com.plattysoft.leonids.ParticleSystem starBurst1;
    private com.plattysoft.leonids.ParticleSystem starBurst2;
    private com.plattysoft.leonids.ParticleSystem starBurst3;
    /**
     * The _2p, _3p and _4p views live in separate containers, and only the container matching
     * playerCount is made visible.
     */
    private ImageView winnerDp;
    private TextView winnerName;
    private ImageView winnerDp3p;
    private TextView winnerName3p;
    private ImageView winnerDp4p;
    private ImageView firstRunnerUpDp3p;
    private TextView firstRunnerUpName3p;
    private ImageView firstRunnerUpDp4p;
    private TextView firstRunnerUpName4p;
    private ImageView secondRunnerUpDp;
    private TextView secondRunnerUpName;
    private TextView winnerName4p;

    /**
     * Each place has a coin icon and a coin text; they are shown in pairs, except for the left
     * label, which shows only the text.
     */
    private View coinGameOver;
    private TextView coinsGameOver;
    private TextView earnedCoins;
    private View coinWinner2p;
    private TextView coinsWinner2p;
    private View coinWinner3p;
    private TextView coinsWinner3p;
    private View coinFirstRunnerUp3p;
    private TextView coinsFirstRunnerUp3p;
    private View coinWinner4p;
    private TextView coinsWinner4p;
    private View coinFirstRunnerUp4p;
    private TextView coinsFirstRunnerUp4p;
    private View coinSecondRunnerUp4p;
    private TextView coinsSecondRunnerUp4p;

    /**
     * Covers the screen while a server result is read.
     */
    private View loadingBlock;

    /**
     * True only on a fresh creation; loadMatchData clears it after counting a win, so the win
     * count and the coin dialog happen once.
     */
    private boolean firstView;
    private RelativeLayout p2Container;
    private RelativeLayout p3Container;
    private RelativeLayout p4Container;
    /**
     * The viewer's seat id, compared with result ids such as p2; an empty string when the argument
     * lacks it.
     */
    private String playerId;
    /**
     * Per-seat avatars and names plus getS, which selects the database; null when the argument has
     * no player_key_map.
     */
    private Ticket playerKeyMap;
    private String matchId;

    /**
     * The handler the star task was last posted on, so onStop can remove it.
     */
    private Handler handler;

    /**
     * Posted 100 ms after setup, or after the database result arrives, so the star bursts start
     * once the winner views are laid out.
     */
    private Runnable starsRunnable = new DelayedStarsTask();
    private Taggable callback = new NoOpCallback();
    private View.OnClickListener clickListener = new ButtonClickListener();

    class NoOpCallback implements Taggable {

    }

    private boolean resumed;
    /**
     * Two ray layers per container, spun in opposite directions while that container is shown.
     */
    private View raysP2;
    private View rays2P2;
    private View rays2P3;
    private View raysP3;
    private View rays2P4;
    private View raysP4;
    /**
     * Seat data from the server's U node: the seat count and each seat's coins, read by
     * getCoinRange.
     */
    private Seats coinData;
    /**
     * Winner ids W1 to W4 with prizes C1 to C4; parsed from the arguments for server modes, then
     * replaced by the server copy.
     */
    private CoinDistributionResult matchResult;
    private boolean currentPlayerWon;
    /**
     * Finish order for local modes; left null otherwise, which is how showResults chooses its
     * branch.
     */
    private List<Player> players;
    /**
     * Seats with status 3, in seat order; used to fill places the result leaves empty.
     */
    private List<String> activePlayerIds;
    /**
     * How many result slots name a player, compared with playerCount in showResults.
     */
    private int winnerCount;
    private TextView winTextP2;
    private TextView winTextP3;
    private TextView winTextP4;
    /**
     * Entry bet from the arguments. A winner with a bet above 5 is offered double this amount in
     * loadMatchData.
     */
    int bettingCoins = 0;
    /**
     * Used only to delay the coin credit in showWinningCoins.
     */
    Handler uiHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // load an ad on the game over screen.
        AdManager.getInstance().loadAd();
        // Inflated without attaching; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.multiplayer_game_over_frag, container, false);
    }

    /**
     * Reads the match arguments, updates the local counters only on a fresh start, binds the
     * views, and then either shows results at once or fetches them first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset before parsing, so a missing or unparseable "bettingcoins" leaves the bet at 0 and
        // no winning-coins dialog can appear.
        bettingCoins = 0;
        String data = getArguments().getString("data");
        matchId = null;
        // Defaults to 0, so a parse failure takes the local-list path.
        int gameMode = 0;
        try {
            JSONObject dataObj = new JSONObject(data);
            bettingCoins = dataObj.optInt("bettingcoins", 0);
            tutorial = dataObj.optBoolean("isTutorial", false);
            gameMode = dataObj.optInt("gameMode", 0);
            playerCount = dataObj.optInt("playerCount", 2);
            // The key is read as "mathId"; the argument writer must use the same spelling or
            // matchId stays null and no result is loaded.
            matchId = dataObj.optString("mathId", null);
            // Modes 0 and 2 carry an ordered Player array, winner first. Other modes carry a
            // CoinDistributionResult and are completed later from the database.
            if (gameMode == 0 || gameMode == 2) {
                // Wrapped in an ArrayList so the list can be changed; an absent key parses "[]"
                // into an empty list, not null.
                players = new ArrayList<>(Arrays.asList(new Gson().fromJson(dataObj.optString("players","[]"), Player[].class)));
            } else {
                // An absent key gives an empty string, for which Gson returns null, leaving
                // matchResult null until the server result arrives.
                matchResult = new Gson().fromJson(dataObj.optString("players",""), CoinDistributionResult.class);
            }

            // For server modes loadMatchData also sets this when the first-place id is the
            // viewer's.
            currentPlayerWon = dataObj.optBoolean("isCurrentPlayerWinner", false);
            playerId = dataObj.optString("playerId", "");
            String mapStr = dataObj.optString("player_key_map", null);
            if (mapStr != null) {
                playerKeyMap = new Gson().fromJson(mapStr, Ticket.class);
            }
        } catch (JSONException e) {
            // A parse failure keeps the fields set before the error and the defaults for the rest.
            e.printStackTrace();
        }


        // A non-null saved state means the fragment is being recreated. Skipping this block keeps
        // completed games and win counts from being added again on rotation or restore.
        if (savedInstanceState == null) {

            firstView = true;
            // increase completed games count on first start
            if (!tutorial) {
                GamePreferences.getInstance().setCompletedGames(getContext(), GamePreferences.getInstance().getCompletedGames(getContext()) + 1);
            }
            // if the user has finished the game once, mark as non first time user.
            if (GamePreferences.getInstance().getCompletedGames(getContext()) == 1) {
                // Equals 1 only right after the first counted game; later counts leave the flag
                // alone.
                GamePreferences.getInstance().setFirstTimeUser(getContext(), false);
            }
            // increase win count.
            if ((gameMode == 0 || gameMode == 2) && currentPlayerWon) {
                // Server modes count the win in loadMatchData once the result is known.
                GamePreferences.getInstance().setWinCount(getContext(), GamePreferences.getInstance().getWinCount(getContext()) + 1);
            }

            // start star burst animation.
            if (gameMode == 0 || gameMode == 2) {
                handler = new Handler();
                // Server modes schedule the stars after the result arrives instead.
                handler.postDelayed(starsRunnable, 100);
            }

        } else {
            // loadMatchData reads this flag too, so a restored screen offers no coins again.
            firstView = false;
        }

        // initialize the views.
        p2Container = view.findViewById(R.id.p2_gameOver);
        p3Container = view.findViewById(R.id.p3_gameOver);
        p4Container = view.findViewById(R.id.p4_gameOver);

        winnerDp = view.findViewById(R.id.winnerDp_2p);
        // Only the two-seat winner avatar reacts to taps.
        winnerDp.setOnClickListener(clickListener);
        winnerDp3p = view.findViewById(R.id.winnerDp_3p);
        winnerDp4p = view.findViewById(R.id.winnerDp_4p);

        winnerName = view.findViewById(R.id.winnerName_2pGameOver);
        winnerName3p = view.findViewById(R.id.winnerName_3pGameOver);
        winnerName4p = view.findViewById(R.id.winnerName_4pGameOver);

        firstRunnerUpName3p = view.findViewById(R.id.name_firstRunnerUp_3pGameOver);
        firstRunnerUpName4p = view.findViewById(R.id.name_firstRunnerUp_4pGameOver);

        secondRunnerUpName = view.findViewById(R.id.name_secondRunnerUp_4pGameOver);

        firstRunnerUpDp3p = view.findViewById(R.id.dp_firstRunnerUp_3p);
        firstRunnerUpDp4p = view.findViewById(R.id.dp_firstRunnerUp_4p);

        secondRunnerUpDp = view.findViewById(R.id.dp_secondRunnerUp_4p);

        coinGameOver = view.findViewById(R.id.coin_gameOver);
        coinsGameOver = view.findViewById(R.id.coinsGameOver);
        earnedCoins = view.findViewById(R.id.earnedCoins_gameOver);
        // Every coin badge starts hidden; showResults makes visible only those that have a result
        // to show.
        earnedCoins.setVisibility(View.GONE);

        coinWinner2p = view.findViewById(R.id.coin_winner_2pGameOver);
        coinsWinner2p = view.findViewById(R.id.coins_winner_2pGameOver);

        coinWinner3p = view.findViewById(R.id.coin_winner_3pGameOver);
        coinsWinner3p = view.findViewById(R.id.coins_winner_3pGameOver);
        coinFirstRunnerUp3p = view.findViewById(R.id.coin_firstRunnerUp_3pGameOver);
        coinsFirstRunnerUp3p = view.findViewById(R.id.coins_firstRunnerUp_3pGameOver);

        coinWinner4p = view.findViewById(R.id.coin_winner_4pGameOver);
        coinsWinner4p = view.findViewById(R.id.coins_winner_4pGameOver);
        coinFirstRunnerUp4p = view.findViewById(R.id.coin_firstRunnerUp_4pGameOver);
        coinsFirstRunnerUp4p = view.findViewById(R.id.coins_firstRunnerUp_4pGameOver);
        coinSecondRunnerUp4p = view.findViewById(R.id.coin_secondRunnerUp_4pGameOver);
        coinsSecondRunnerUp4p = view.findViewById(R.id.coins_secondRunnerUp_4pGameOver);

        coinWinner2p.setVisibility(View.GONE);
        coinsWinner2p.setVisibility(View.GONE);
        coinWinner3p.setVisibility(View.GONE);
        coinsWinner3p.setVisibility(View.GONE);
        coinFirstRunnerUp3p.setVisibility(View.GONE);
        coinsFirstRunnerUp3p.setVisibility(View.GONE);
        coinWinner4p.setVisibility(View.GONE);
        coinsWinner4p.setVisibility(View.GONE);
        coinFirstRunnerUp4p.setVisibility(View.GONE);
        coinsFirstRunnerUp4p.setVisibility(View.GONE);
        coinSecondRunnerUp4p.setVisibility(View.GONE);
        coinsSecondRunnerUp4p.setVisibility(View.GONE);

        loadingBlock = view.findViewById(R.id.loadingBlock_gameOver);

        raysP2 = view.findViewById(R.id.rays_p2);
        rays2P2 = view.findViewById(R.id.rays2_p2);

        raysP3 = view.findViewById(R.id.rays_p3);
        rays2P3 = view.findViewById(R.id.rays2_p3);

        raysP4 = view.findViewById(R.id.rays_p4);
        rays2P4 = view.findViewById(R.id.rays2_p4);

        winTextP2 = view.findViewById(R.id.winTextP2);
        winTextP3 = view.findViewById(R.id.winTextP3);
        winTextP4 = view.findViewById(R.id.winTextP4);

        // Home and replay share one listener that dispatches on the view id.
        view.findViewById(R.id.home_gameOver).setOnClickListener(clickListener);
        View replayBtn = view.findViewById(R.id.replay_gameOver);
        replayBtn.setOnClickListener(clickListener);


        // Replay is offered only for mode 0 outside the tutorial.
        if (gameMode > 0 || tutorial) {
            replayBtn.setVisibility(View.GONE);
        }


        // getS() selects which stored database config to use. A value of 0 or below, or no key
        // map, falls back to "1", the default database.
        if (gameMode != 0 && gameMode != 2) {
            // Example: getS 3 fetches with "3"; getS 0 or no key map uses "1".
            fetchMatchResult(playerKeyMap != null && playerKeyMap.getS() > 0 ? String.valueOf(playerKeyMap.getS()) : "1");
        } else {
            showResults();
        }

        int appOpens = GamePreferences.getInstance().getAppOpenCount();
        // Shows an interstitial on every even, non-zero app-open count. For example, counts 2, 4
        // and 6 show it; counts 0, 1 and 3 do not.
        if (((appOpens % 2) == 0) && appOpens != 0) {
            showInterstitial();
        }
    }

    /**
     * Index "1", null or empty loads from the activity's own database. Any other index first signs
     * in with the app info stored under that index, then loads from the database that sign-in
     * returns.
     */
    private void fetchMatchResult(final String keyIndex) {
        if (keyIndex == null || keyIndex.isEmpty() || keyIndex.equals("1")) {
            // The host must be a LudoMenu, whose own database holds the default results.
            loadMatchData(matchId, ((LudoMenu) getActivity()).getDatabase());
            return;
        }
        JSONObject jsonObject = new Gson().fromJson(GamePreferences.getInstance().getAppInfo(keyIndex), JSONObject.class);
        AppUtils.signInWithTokenAndDatabase(getActivity(), jsonObject, keyIndex, new AppUtils.AuthDbCallback() {
            @Override
            public void onAuthReady(FirebaseAuth firebaseAuth, com.google.firebase.database.DatabaseReference database) {
                // matchId is read from the field when sign-in reports ready, not when the fetch
                // was asked for.
                loadMatchData(matchId, database);
            }
        });
    }

    /**
     * resumed goes true here and false when onSaveInstanceState(Bundle) saves state. goToHome,
     * replay and rewardPlayer act only while it is true.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        resumed = false;
    }

    /**
     * Shows the loading block, then reads the match outcome once. On success, showResults hides
     * the block; a failed read hides it too.
     */
    private void loadMatchData(String id, com.google.firebase.database.DatabaseReference database) {
        loadingBlock.setVisibility(View.VISIBLE);
        Log.d(LudoMenu.TAG, "game over for matchId : " + id);
        if (id == null || id.isEmpty()) {
            return;
        }
        // Reads once and detaches, so later changes to the stored result are not shown on this
        // screen.
        database.child("G").child(id).child("O").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Ignores empty snapshots. It also returns early when getContext() is null or
                // isAdded() is false, so the views below are only touched after these checks pass.
                if (dataSnapshot == null || dataSnapshot.getValue() == null || getContext() == null || !isAdded()) {
                    return;
                }
                Log.d(LudoMenu.TAG, "game over matchData : " + dataSnapshot.toString());
                // Session maps the whole O node: getW is the result, getU the seat data and getP
                // the seat slots.
                Session matchData = dataSnapshot.getValue(Session.class);
                if (matchData != null) {
                    Log.e("match moves", matchData + "");
                    matchResult = matchData.getW();
                    // The server's seat count overrides the playerCount from the arguments, so the
                    // layout follows the match as it was actually played.
                    playerCount = matchData.getU().getC();
                    // Example: W1 and W2 set with 4 seats gives 2, so the empty third place may
                    // show an active player.
                    winnerCount = countPlayers(matchResult);
                    coinData = matchData.getU();
                    // Collected before showResults, which reads them for places without a
                    // finisher.
                    activePlayerIds = getActivePlayerIds(matchData.getP());
                    // getW1() is dereferenced without a null check, so a stored result must always
                    // name a first-place id.
                    if (matchResult.getW1().equals(playerId)) {
                        currentPlayerWon = true;
                        // the game is won by the current player, increase the win count of the player
                        // and offer the coins, on the first view only: a restored screen does neither.
                        if (firstView) {
                            firstView = false;
                            GamePreferences.getInstance().setWinCount(getContext(), GamePreferences.getInstance().getWinCount(getContext()) + 1);

                            // Bets of 5 or less get no dialog. A bet of 10 offers 20 coins.
                            if (bettingCoins > 5) {
                                showWinningCoins(bettingCoins * 2);
                            }
                        }
                    }
                    showResults();
                    // Stars start only after the result is drawn, because the burst is anchored on
                    // the winner avatar.
                    handler = new Handler();
                    handler.postDelayed(starsRunnable, 100);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A failed read shows no result, but the loading block no longer hides the screen.
                if (getContext() != null && isAdded()) {
                    loadingBlock.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Shows the container for playerCount 2, 3 or 4 and fills it. Any other count leaves all
     * containers as they are. The local players list takes priority over matchResult when both
     * exist.
     */
    private void showResults() {
        // Hidden first, so every path, even an unrecognised count, removes the loading cover.
        loadingBlock.setVisibility(View.GONE);
        if (playerCount == 2) {
            // INVISIBLE rather than GONE keeps the space of the other containers.
            p2Container.setVisibility(View.VISIBLE);
            p3Container.setVisibility(View.INVISIBLE);
            p4Container.setVisibility(View.INVISIBLE);

            spinClockwise(raysP2);
            spinCounterClockwise(rays2P2);

            // players.get(0) is the winner. Its "you"/"win" wording comes from currentPlayerWon,
            // not from comparing ids.
            if (players != null && !players.isEmpty()) {
                GameImages.loadAvatar(getContext(), winnerDp, players.get(0).getImageResource());
                winnerName.setText(currentPlayerWon ? getString(R.string.you) : players.get(0).getName());
                winTextP2.setText(currentPlayerWon ? getString(R.string.win) : getString(R.string.wins));
            } else if (matchResult != null && matchResult.getW1() != null) {

                int[] coins = getCoinRange(matchResult.getW1(), 1);
                String[] winnerInfo = getPlayerInfo(matchResult.getW1());
                // When the viewer is first, the name is replaced by the "you" string, so
                // setPlayerCard gets no name or text view.
                if (playerId != null && matchResult.getW1().equals(playerId)) {
                    setPlayerCard((winnerInfo != null ? winnerInfo[0] : null), winnerDp, null, null,
                            coinWinner2p, matchResult.getC1());
                    winnerName.setText(R.string.you);
                    winTextP2.setText(getString(R.string.win));
                } else {
                    setPlayerCard((winnerInfo != null ? winnerInfo[0] : null), winnerDp,
                            (winnerInfo != null ? winnerInfo[1] : null), winnerName, null, matchResult.getC1());
                    winTextP2.setText(getString(R.string.wins));
                }
            }
        } else if (playerCount == 3) {
            p2Container.setVisibility(View.INVISIBLE);
            p3Container.setVisibility(View.VISIBLE);
            p4Container.setVisibility(View.INVISIBLE);

            spinClockwise(raysP3);
            spinCounterClockwise(rays2P3);

            // For three seats the local list fills the winner and the runner-up; a third entry is
            // not drawn.
            if (players != null) {
                if (!players.isEmpty()) {
                    GameImages.loadAvatar(getContext(), winnerDp3p, players.get(0).getImageResource());
                    winnerName3p.setText(currentPlayerWon ? getString(R.string.you) : players.get(0).getName());
                    winTextP3.setText(currentPlayerWon ? getString(R.string.win) : getString(R.string.wins));

                }
                if (players.size() > 1) {
                    firstRunnerUpName3p.setText(players.get(1).getName());
                    GameImages.loadAvatar(getContext(), firstRunnerUpDp3p, players.get(1).getImageResource());
                }
            } else if (matchResult != null) {
                if (matchResult.getW1() != null) {
                    int[] coins = getCoinRange(matchResult.getW1(), 1);
                    String[] winnerInfo = getPlayerInfo(matchResult.getW1());
                    if (playerId != null && matchResult.getW1().equals(playerId)) {
                        setPlayerCard((winnerInfo != null ? winnerInfo[0] : null), winnerDp3p, null, null,
                                coinWinner3p, matchResult.getC1());
                        winnerName3p.setText(R.string.you);
                        winTextP3.setText(getString(R.string.win));
                    } else {
                        setPlayerCard((winnerInfo != null ? winnerInfo[0] : null), winnerDp3p, (winnerInfo != null ? winnerInfo[1] : null), winnerName3p,
                                null, matchResult.getC1());
                        winTextP3.setText(getString(R.string.wins));
                    }
                    // In three- and four-seat layouts the winner's coin badge is shown whoever
                    // won, with the C1 prize after a plus; C1 of 120 shows +120.
                    coinWinner3p.setVisibility(View.VISIBLE);
                    coinsWinner3p.setVisibility(View.VISIBLE);
                    coinsWinner3p.setText("+" + matchResult.getC1());
                }

                // The runner-up slot shows the W2 seat with its C2 prize when the result names
                // one.
                if (matchResult.getW2() != null) {
                    int[] coins = getCoinRange(matchResult.getW2(), 2);
                    String[] secondWinnerInfo = getPlayerInfo(matchResult.getW2());
                    if (playerId != null && matchResult.getW2().equals(playerId)) {
                        setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null), firstRunnerUpDp3p, null, null,
                                coinFirstRunnerUp3p, matchResult.getC2());
                        firstRunnerUpName3p.setText(R.string.you);
                    } else {
                        setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null), firstRunnerUpDp3p,
                                (secondWinnerInfo != null ? secondWinnerInfo[1] : null), firstRunnerUpName3p,
                                null, matchResult.getC2());
                    }
                    coinFirstRunnerUp3p.setVisibility(View.VISIBLE);
                    coinsFirstRunnerUp3p.setVisibility(View.VISIBLE);
                    coinsFirstRunnerUp3p.setText("+" + matchResult.getC2());
                } else {
                    // Without a second finisher, a player still counted as active is shown in that
                    // slot, labelled with R.string.left instead of a coin gain. Example: with 4
                    // seats and 2 finishers, 2 + 1 < 4 holds. With 3 finishers, 3 + 1 < 4 does
                    // not.
                    if (winnerCount + 1 < playerCount) {
                        if (activePlayerIds != null && !activePlayerIds.isEmpty()) {
                            int[] coins = getCoinRange(activePlayerIds.get(0), 2);
                            String[] secondWinnerInfo = getPlayerInfo(activePlayerIds.get(0));
                            if (playerId != null && activePlayerIds.get(0).equals(playerId)) {
                                setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null),
                                        firstRunnerUpDp3p, null, null, null,  matchResult.getC2());
                                firstRunnerUpName3p.setText(R.string.you);
                            } else {
                                setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null),
                                        firstRunnerUpDp3p, (secondWinnerInfo != null ? secondWinnerInfo[1] : null),
                                        firstRunnerUpName3p, null, matchResult.getC2());
                            }
                            // The coin icon is hidden but the text stays visible to carry the
                            // label.
                            coinFirstRunnerUp3p.setVisibility(View.GONE);
                            coinsFirstRunnerUp3p.setVisibility(View.VISIBLE);
                            coinsFirstRunnerUp3p.setText(R.string.left);
                        }
                    }
                }
            }
        } else if (playerCount == 4) {
            p2Container.setVisibility(View.INVISIBLE);
            p3Container.setVisibility(View.INVISIBLE);
            p4Container.setVisibility(View.VISIBLE);

            spinClockwise(raysP4);
            spinCounterClockwise(rays2P4);
            // The local list fills up to three places here, in finish order.
            if (players != null) {
                if (!players.isEmpty()) {
                    GameImages.loadAvatar(getContext(), winnerDp4p, players.get(0).getImageResource());
                    winnerName4p.setText(currentPlayerWon ? getString(R.string.you) : players.get(0).getName());
                    winTextP4.setText(currentPlayerWon ? getString(R.string.win) : getString(R.string.wins));
                }
                if (players.size() > 1) {
                    firstRunnerUpName4p.setText(players.get(1).getName());
                    GameImages.loadAvatar(getContext(), firstRunnerUpDp4p, players.get(1).getImageResource());

                }
                if (players.size() > 2) {
                    GameImages.loadAvatar(getContext(), secondRunnerUpDp, players.get(2).getImageResource());
                    secondRunnerUpName.setText(players.get(2).getName());
                }
            } else if (matchResult != null) {
                // Same steps as the three-seat layout, with the four-seat views.
                if (matchResult.getW1() != null) {
                    int[] coins = getCoinRange(matchResult.getW1(), 1);
                    String[] winnerInfo = getPlayerInfo(matchResult.getW1());
                    if (playerId != null && matchResult.getW1().equals(playerId)) {
                        setPlayerCard((winnerInfo != null ? winnerInfo[0] : null), winnerDp4p,
                                null, null, coinWinner4p, matchResult.getC1());
                        winnerName4p.setText(R.string.you);
                        winTextP4.setText(getString(R.string.win));
                    } else {
                        setPlayerCard((winnerInfo != null ? winnerInfo[0] : null), winnerDp4p,
                                (winnerInfo != null ? winnerInfo[1] : null), winnerName4p, null, matchResult.getC1());
                        winTextP4.setText(getString(R.string.wins));
                    }
                    coinWinner4p.setVisibility(View.VISIBLE);
                    coinsWinner4p.setVisibility(View.VISIBLE);
                    coinsWinner4p.setText("+" + matchResult.getC1());
                }

                if (matchResult.getW2() != null) {
                    int[] coins = getCoinRange(matchResult.getW2(), 2);
                    String[] secondWinnerInfo = getPlayerInfo(matchResult.getW2());
                    if (playerId != null && matchResult.getW2().equals(playerId)) {
                        setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null),
                                firstRunnerUpDp4p, null, null, coinFirstRunnerUp4p, matchResult.getC2());
                        firstRunnerUpName4p.setText(R.string.you);
                    } else {
                        setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null),
                                firstRunnerUpDp4p, (secondWinnerInfo != null ? secondWinnerInfo[1] : null), firstRunnerUpName4p, null, matchResult.getC2());
                    }
                    coinFirstRunnerUp4p.setVisibility(View.VISIBLE);
                    coinsFirstRunnerUp4p.setVisibility(View.VISIBLE);
                    coinsFirstRunnerUp4p.setText("+" + matchResult.getC2());
                } else {
                    // Same leftover rule as the three-seat layout: the first active id fills the
                    // runner-up place.
                    if (winnerCount + 1 < playerCount) {
                        if (activePlayerIds != null && !activePlayerIds.isEmpty()) {
                            int[] coins = getCoinRange(activePlayerIds.get(0), 2);
                            String[] secondWinnerInfo = getPlayerInfo(activePlayerIds.get(0));
                            if (playerId != null && activePlayerIds.get(0).equals(playerId)) {
                                setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null),
                                        firstRunnerUpDp4p, null, null, null, matchResult.getC2());
                                firstRunnerUpName4p.setText(R.string.you);
                            } else {
                                setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null),
                                        firstRunnerUpDp4p, (secondWinnerInfo != null ? secondWinnerInfo[1] : null), firstRunnerUpName4p, null, matchResult.getC2());
                            }
                            coinFirstRunnerUp4p.setVisibility(View.GONE);
                            coinsFirstRunnerUp4p.setVisibility(View.VISIBLE);
                            coinsFirstRunnerUp4p.setText(R.string.left);
                        }
                    }
                }

                // Third place takes the W3 seat and its C3 prize.
                if (matchResult.getW3() != null) {
                    int[] coins = getCoinRange(matchResult.getW3(), 3);
                    String[] secondWinnerInfo = getPlayerInfo(matchResult.getW3());

                    if (playerId != null && matchResult.getW3().equals(playerId)) {
                        setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null),
                                secondRunnerUpDp, null, null, coinSecondRunnerUp4p, matchResult.getC3());
                        secondRunnerUpName.setText(R.string.you);
                    } else {
                        setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null),
                                secondRunnerUpDp, (secondWinnerInfo != null ? secondWinnerInfo[1] : null), secondRunnerUpName, null, matchResult.getC3());
                    }
                    coinSecondRunnerUp4p.setVisibility(View.VISIBLE);
                    coinsSecondRunnerUp4p.setVisibility(View.VISIBLE);
                    coinsSecondRunnerUp4p.setText("+" + matchResult.getC3());
                } else {
                    // The third slot uses the second active id, because the first active id may
                    // already fill the runner-up slot above.
                    if (winnerCount + 1 < playerCount) {
                        if (activePlayerIds != null && activePlayerIds.size() > 1) {
                            int[] coins = getCoinRange(activePlayerIds.get(1), 3);
                            String[] secondWinnerInfo = getPlayerInfo(activePlayerIds.get(1));
                            if (playerId != null && activePlayerIds.get(1).equals(playerId)) {
                                setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null),
                                        secondRunnerUpDp, null, null, null, matchResult.getC3());
                                secondRunnerUpName.setText(R.string.you);
                            } else {
                                setPlayerCard((secondWinnerInfo != null ? secondWinnerInfo[0] : null),
                                        secondRunnerUpDp, (secondWinnerInfo != null ? secondWinnerInfo[1] : null), secondRunnerUpName, null, matchResult.getC3());
                            }
                            coinSecondRunnerUp4p.setVisibility(View.GONE);
                            coinsSecondRunnerUp4p.setVisibility(View.VISIBLE);
                            coinsSecondRunnerUp4p.setText(R.string.left);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns {avatar, name} for a seat id, or null when the id is not the viewer's and there is
     * no key map. The viewer's own seat always uses locally stored profile data. The default
     * branch covers "p1" and any unrecognised id. Both id and playerId must be non-null.
     */
    private String[] getPlayerInfo(String id) {
        String[] playerInfo = null;
        switch (id) {
            default:
                if (playerId.equals("p1")) {
                    playerInfo = getCurrentPlayerInfo();
                } else if (playerKeyMap != null) {
                    // Key map fields follow the seat number: Av1 and N1 for p1 through Av4 and N4
                    // for p4.
                    playerInfo = new String[]{playerKeyMap.getAv1(), playerKeyMap.getN1()};
                }
                break;
            case "p2":
                if (playerId.equals("p2")) {
                    playerInfo = getCurrentPlayerInfo();
                } else if (playerKeyMap != null) {
                    playerInfo = new String[]{playerKeyMap.getAv2(), playerKeyMap.getN2()};
                }
                break;
            case "p3":
                if (playerId.equals("p3")) {
                    playerInfo = getCurrentPlayerInfo();
                } else if (playerKeyMap != null) {
                    playerInfo = new String[]{playerKeyMap.getAv3(), playerKeyMap.getN3()};
                }
                break;
            case "p4":
                if (playerId.equals("p4")) {
                    playerInfo = getCurrentPlayerInfo();
                } else if (playerKeyMap != null) {
                    playerInfo = new String[]{playerKeyMap.getAv4(), playerKeyMap.getN4()};
                }
                break;
        }
        return playerInfo;
    }

    private String[] getCurrentPlayerInfo() {
        // Both fields come from the stored account, which must exist whenever the viewer's own
        // seat is drawn.
        String playerName = GamePreferences.getInstance().loadUserData().getN();

        return new String[]{GamePreferences.getInstance().loadUserData().getA(), playerName};
    }

    /**
     * Returns {coins before, coins after} for a seat, taken from the seat coins in coinData plus
     * the prize for the place. Example: C2 = 100 at place 2 with C2 prize 40 gives {100, 140}.
     * Returns null until loadMatchData has set both coinData and matchResult.
     */
    private int[] getCoinRange(String id, int place) {
        int[] range = null;
        switch (id) {
            case "p2":
                if (coinData != null && matchResult != null) {
                    range = new int[]{coinData.getC2(), coinData.getC2() + getCoinsForPlace(place)};
                }
                break;
            case "p3":
                if (coinData != null && matchResult != null) {
                    range = new int[]{coinData.getC3(), coinData.getC3() + getCoinsForPlace(place)};
                }
                break;
            case "p4":
                if (coinData != null && matchResult != null) {
                    range = new int[]{coinData.getC4(), coinData.getC4() + getCoinsForPlace(place)};
                }
                break;
            // The default covers p1 and any other id, using seat 1's coins.
            default:
                if (coinData != null && matchResult != null) {
                    range = new int[]{coinData.getC1(), coinData.getC1() + getCoinsForPlace(place)};
                }
                break;
        }
        return range;
    }

    /**
     * Place 4 and any unknown place both map to the fourth prize. matchResult must be non-null;
     * getCoinRange checks that before calling.
     */
    private int getCoinsForPlace(int place) {
        switch (place) {
            case 1:
                return matchResult.getC1();
            case 2:
                return matchResult.getC2();
            case 3:
                return matchResult.getC3();

            default:
                return matchResult.getC4();
        }
    }

    /**
     * Applies only the avatar and the name. Each is set only when both the value and its view are
     * non-null, so passing null views keeps whatever text is already there.
     */
    private void setPlayerCard(String img, ImageView imageView, String name, TextView textView, View coinView, int coins) {
        if (img != null && imageView != null) {
            GameImages.loadAvatar(getContext(), imageView, img);
        }
        if (name != null && textView != null) {
            textView.setText(name);
        }
    }

    /**
     * Removes the pending star task and stops all bursts, so no effect is started or kept running
     * for views that are going away.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (handler != null) {
            handler.removeCallbacks(starsRunnable);
        }

        stopStarEffects();
    }

    /**
     * Any count other than 2 or 3 anchors the burst on the four-player winner avatar.
     */
    private void playStarBurst() {
        if (playerCount == 2) {
            startStarEffect(winnerDp);
        } else if (playerCount == 3) {
            startStarEffect(winnerDp3p);
        } else {
            startStarEffect(winnerDp4p);
        }
    }

    private void spinClockwise(View rays) {
        // One full turn every 5000 ms, repeating without end. The second ray layer turns the other
        // way.
        GameImages.startRotateAnimation(rays, 0, 360, 0.5f, 0.5f, 5000, ObjectAnimator.INFINITE);
    }

    private void spinCounterClockwise(View rays) {
        // Same speed as spinClockwise but the opposite direction: -360 degrees per 5000 ms.
        GameImages.startRotateAnimation(rays, 0, -360, 0.5f, 0.5f, 5000, ObjectAnimator.INFINITE);
    }

    /**
     * Four identical bursts that differ only in the star drawable. Each call replaces the
     * references that stopStarEffects later stops.
     */
    private void startStarEffect(View winner) {
        // Up to 37 stars of this drawable, each living 2000 ms; emit sends 12 per second from the
        // winner view until stopped, with scale 0.1 to 1, speed 0.1 to 0.55, spin 90 to 180
        // degrees per second and a 100 ms fade at the end.
        starBurst1 = new com.plattysoft.leonids.ParticleSystem(getActivity(), 37, R.drawable.star_1, 2000);
        starBurst1.setScaleRange(0.1f, 1f);
        starBurst1.setSpeedRange(0.1f, 0.55f);
        starBurst1.setRotationSpeedRange(90, 180);
        starBurst1.setFadeOut(100, new AccelerateInterpolator());
        starBurst1.emit(winner, 12);

        starBurst2 = new com.plattysoft.leonids.ParticleSystem(getActivity(), 37, R.drawable.star_2, 2000);
        starBurst2.setScaleRange(0.1f, 1f);
        starBurst2.setSpeedRange(0.1f, 0.55f);
        starBurst2.setRotationSpeedRange(90, 180);
        starBurst2.setFadeOut(100, new AccelerateInterpolator());
        starBurst2.emit(winner, 12);

        starBurst3 = new com.plattysoft.leonids.ParticleSystem(getActivity(), 37, R.drawable.star_3, 2000);
        starBurst3.setScaleRange(0.1f, 1f);
        starBurst3.setSpeedRange(0.1f, 0.55f);
        starBurst3.setRotationSpeedRange(90, 180);
        starBurst3.setFadeOut(100, new AccelerateInterpolator());
        starBurst3.emit(winner, 12);

        starBurst4 = new com.plattysoft.leonids.ParticleSystem(getActivity(), 37, R.drawable.star_4, 2000);
        starBurst4.setScaleRange(0.1f, 1f);
        starBurst4.setSpeedRange(0.1f, 0.55f);
        starBurst4.setRotationSpeedRange(90, 180);
        starBurst4.setFadeOut(100, new AccelerateInterpolator());
        starBurst4.emit(winner, 12);
    }

    private void stopStarEffects() {
        // stopEmitting halts new stars; stars already in flight finish their life.
        if (starBurst1 != null) {
            starBurst1.stopEmitting();
        }
        if (starBurst2 != null) {
            starBurst2.stopEmitting();
        }
        if (starBurst3 != null) {
            starBurst3.stopEmitting();
        }
        if (starBurst4 != null) {
            starBurst4.stopEmitting();
        }
    }

    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.home_gameOver:
                goToHome();
                break;

            case R.id.replay_gameOver:
                replay();
                break;

            // Tapping the two-player winner avatar shows the match id, or empty text when there is
            // none.
            case R.id.winnerDp_2p:
                // Shows the match id as a message, for example when a result needs to be looked
                // up.
                ToastHelper.getInstance().showMessageText(matchId == null ? "" : matchId);
                break;
        }
    }

    /**
     * Skipped for players who have reviewed and in the tutorial. Otherwise a win triggers the
     * reward on the first win, and again two wins after the last time it was shown. Example: last
     * shown at 5 wins, the next trigger is at 7.
     */
    private void maybeShowReward() {
        if (GamePreferences.getInstance().isReviewed(getContext()) ||
                tutorial) {
            return;
        }

        // On the first win, and two wins after the review dialog was last shown.
        if (currentPlayerWon && (GamePreferences.getInstance().getWinCount(getContext()) == 1 ||
                GamePreferences.getInstance().getWinCount(getContext()) == GamePreferences.getInstance().getReviewDialogLastShownAt(getContext()) + 2)) {

            rewardPlayer();
        }
    }

    private void rewardPlayer() {
        // Does nothing while the fragment is not resumed. The threshold below is then left
        // unchanged, so the same win count can trigger it again later.
        if (getContext() == null || !isAdded() || ! resumed) {
            return;
        }

        // Runs before the threshold is moved, so the reward step sees the previous threshold.
        prepareReward();

        // Reset the threshold to the current win count.
        GamePreferences.getInstance().setReviewDialogLastShownAt(getContext(), GamePreferences.getInstance().getWinCount(getContext()));
    }

    private void prepareReward() {
    }

    // shows an interstitial ad.
    private void showInterstitial() {
        AdManager.getInstance().showAd();
    }

    /**
     * Checks every back-stack entry's tag, then pops by tag inclusively. Challenge mode is chosen
     * over the bet room, and the bet room over the plain multiplayer screen.
     */
    public void goToHome() {
        if (getActivity() == null || !isAdded() || !resumed) {
            return;
        }

        // Only flags are gathered in this scan, and each entry sets at most one flag; the pops
        // come after, so stack order does not change which tag is popped.
        int backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        boolean isMultiplayerInBackStack = false;
        boolean isBetRoomInBackStack = false;
        boolean isChallengeModeInBackStack = false;
        for (int i = 0; i < backStackCount; i++) {
            if (getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("multiPlayerScreen")) {
                isMultiplayerInBackStack = true;
            } else if (getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("betRoomScreen")) {
                isBetRoomInBackStack = true;
            } else if (getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("challengeModeScreen")) {
                isChallengeModeInBackStack = true;
            }
        }

        if (!isMultiplayerInBackStack) {
            // Without the multiplayer screen in the stack, pops "game" and then "colorSelectorScreen",
            // both inclusive.
            getActivity().getSupportFragmentManager().popBackStack("game", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // popBackStack calls are queued and run in order, so this pop acts on the stack the
            // first pop leaves.
            getActivity().getSupportFragmentManager().popBackStack("colorSelectorScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        } else {
            if (isChallengeModeInBackStack) {
                getActivity().getSupportFragmentManager().popBackStack("challengeModeScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            } else if (isBetRoomInBackStack) {
                getActivity().getSupportFragmentManager().popBackStack("betRoomScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            } else {
                getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            }
        }

        // Always tries one more pop to "multiPlayerScreen". Any exception from it is ignored.
        try {
            getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {

        }
    }

    /**
     * Marks the game fragment tagged "game" as restoring, then pops once to return to it. Nothing
     * happens if no fragment has that tag.
     */
    public void replay() {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }

        // A fragment tagged "game" must be a GameFragment for this cast.
        GameFragment fragment = (GameFragment) getActivity().getSupportFragmentManager().findFragmentByTag("game");
        if (fragment != null) {
            fragment.setRestoring(true);
            // A single pop, so the game screen must be the entry just under this one.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Ignores taps that arrive after the fragment is detached.
            if (getContext() == null) {
                return;
            }
            onButtonClick(view);
        }
    }

    /**
     * Counts how many of the four result slots name a player. showResults compares this count with
     * the seat count.
     */
    private int countPlayers(CoinDistributionResult coinResult) {
        int count = 0;
        if (coinResult != null) {
            if (coinResult.getW1() != null) {
                count++;
            }
            if (coinResult.getW2() != null) {
                count++;
            }
            if (coinResult.getW3() != null) {
                count++;
            }
            if (coinResult.getW4() != null) {
                count++;
            }
        }
        // Example: W1 and W2 set with W3 and W4 null returns 2.
        return count;
    }

    /**
     * Collects, in seat order p1 to p4, the ids whose seat status equals 3. A null slot or another
     * status is skipped.
     */
    private List<String> getActivePlayerIds(Slots s) {
        List<String> ids = new ArrayList<>();
        if (s != null) {
            if (s.getP1() != null && s.getP1().getSTATUS() == 3) {
                ids.add("p1");
            }
            if (s.getP2() != null && s.getP2().getSTATUS() == 3) {
                ids.add("p2");
            }
            if (s.getP3() != null && s.getP3().getSTATUS() == 3) {
                ids.add("p3");
            }
            if (s.getP4() != null && s.getP4().getSTATUS() == 3) {
                ids.add("p4");
            }
        }
        // Example: p1 at status 3, p2 null and p3 at status 3 give [p1, p3].
        return ids;
    }

    private class DelayedStarsTask implements Runnable {

        @Override
        public void run() {
            // The delayed task can run after the fragment has changed state, so it stops unless
            // getContext() is non-null and isAdded() is true.
            if (getContext() == null || !isAdded()) {
                return;
            }

            // Stars first, then the reward check, which needs currentPlayerWon settled; server
            // modes post this task only after loadMatchData has set it.
            playStarBurst();
            maybeShowReward();
        }
    }

    /**
     * Offers the given coin amount in a dialog. Collecting it is handled 100 ms later.
     */
    private void showWinningCoins(int coins) {
        DailyBonusDialog winningDialog = new DailyBonusDialog(getActivity(), R.style.FullDialogTheme);
        winningDialog.setCoins(coins);
        winningDialog.setBonusMessage(R.string.winning_coins);

        winningDialog.setListener(new DailyBonusDialog.CoinsListener() {
            @Override
            public void onCoinsSelected(final int amount) {

                // deliver the coins after a short delay.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Animates the reward when the activity is available. Otherwise the amount
                        // is added straight to the stored reward points, so collected coins are
                        // kept either way.
                        if (getActivity() != null) {
                            ((LudoMenu)getActivity()).animateCoinReward(amount);
                        } else {
                            GamePreferences.getInstance().addRewardPoints(amount);
                        }
                    }
                }, 100);

            }
        });

        // The dialog is shown over the podium while the result views stay as drawn.
        winningDialog.show();
    }
}
