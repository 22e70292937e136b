/*
 * Runs a local snakes-and-ladders match for two, three or four players on a 10 by 10 board,
 * handling dice rolls, token movement, turn order and the hand-off to the game-over screen. Player
 * data arrives as JSON in the fragment arguments and is mapped onto seats 1 to 4, with a
 * two-player game using seats 1 and 3; getPlayer turns a seat number back into a player. A tap on
 * a dice container, or scheduleAiTurn for an AI seat, calls rollDice. Its delayed callback calls
 * finishRoll and then animateMove, which hops the token one cell every 300 ms, applies any snake
 * or ladder jump, and then calls processTurn to pick the next seat, or onPlayerFinished when the
 * token reaches 100. Seat positions, currentPlayer and the rolling, moving and gameOver flags are
 * instance state that these posted callbacks read and change. Board and token sizes sit in static
 * fields that setupBoard must fill before getTokenX and getTokenY return usable coordinates.
 */
package com.telranix.game;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.plattysoft.leonids.ParticleSystem;
import com.google.gson.Gson;
import com.nortavo.multiplayer.ScreenNavigator;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.ads.AdManager;
import com.nortavo.game.ads.FloatTags;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.GameImages;
import com.nortavo.game.cache.SoundManager;
import com.nortavo.game.customViews.ExitDialog;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;
import com.telranix.others.SnakeLadderBoard;
import com.telranix.others.SquareImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SnakeGameFragment extends Fragment implements View.OnClickListener {

    RelativeLayout boardLayout;
    /**
     * Posts every step of a token move and each delayed AI roll; rollDice and showResults create
     * their own Handler instead of using this one.
     */
    final Handler handler = new Handler();
    /**
     * Cell the current move aims for, set on the first step as the start cell plus the roll; a
     * value above 100 cancels the move.
     */
    int targetPosition;
    /**
     * Last rolled face, 1 to 6, written by rollDice and read 500 ms later by its callback and by
     * finishRoll.
     */
    int diceValue;
    /**
     * Cells already stepped in the current move; it is set to steps + 1 to end an overshooting
     * move at once.
     */
    int stepCount = 0;
    public boolean enabled = true;
    public boolean paused = false;
    public boolean gameOver = false;
    public boolean finished = false;
    /**
     * Chooses the seat layout used by loadPlayers, placeTokens, processTurn, onPlayerFinished and
     * getPlayer.
     */
    int playerCount;
    /**
     * One-based board cell per seat, not per player index: cell 1 is bottom-left and reaching 100
     * finishes that seat.
     */
    public int position1 = 1, position2 = 1, position3 = 1, position4 = 1;
    /**
     * Seat whose turn it is, 1 to 4; it stays 0 until the first processTurn call in onViewCreated
     * moves it to 1.
     */
    int currentPlayer = 0;

    TextView nameLabel1, nameLabel2, nameLabel3, nameLabel4;
    private FrameLayout iconBackground1, iconBackground2, iconBackground3, iconBackground4;
    ImageView playerIcon1, playerIcon2, playerIcon3, playerIcon4;
    private FrameLayout diceContainer1, diceContainer2, diceContainer3, diceContainer4;
    private View dice1, dice2, dice3, dice4;
    private FrameLayout handIndicatorParent1, handIndicatorParent2, handIndicatorParent3, handIndicatorParent4;
    private View handIndicator3, handIndicator2, handIndicator1, handIndicator4;
    private SquareImageView boardImage;
    View spawnMarker1, spawnMarker2, spawnMarker3, spawnMarker4;
    ImageView token1, token2, token3, token4;
    /**
     * Decoded from the fragment arguments in JSON order; seat numbers map onto it only through
     * getPlayer.
     */
    private Player[] players;
    /**
     * rolling is true from rollDice until finishRoll, and moving is true from animateMove until a
     * human or finished seat is handed the turn; while an AI plays, moving stays true, so onClick
     * ignores taps.
     */
    private boolean rolling, moving;
    private ParticleSystem starBurst2, starBurst1, starBurst3, starBurst4;
    /**
     * Static, so the values set by setupBoard are shared by every instance and read by the static
     * getTokenX and getTokenY; before setupBoard runs they hold zero or the sizes left by an
     * earlier instance.
     */
    static int tokenHeight, tokenWidth, boardHeight, boardWidth, cellWidth, cellHeight;
    private ExitDialog exitDialog;
    private RelativeLayout particleLayout;
    private ImageView nativeUnit, floatUnit;
    /**
     * Display names shown in the labels and passed to onPlayerFinished; the names for unused seats
     * stay null.
     */
    String playerName1, playerName2, playerName3, playerName4;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Starts an ad load as soon as the view is created; returnToMenu later calls showAd
        // through showInterstitial.
        AdManager.getInstance().loadAd();
        // Passing false returns the inflated view without adding it to the container, which the
        // fragment manager then does itself.
        return layoutInflater.inflate(R.layout.snake_game_fragment, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        particleLayout = view.findViewById(R.id.particleSystem);
        nameLabel1 = view.findViewById(R.id.player1);
        nameLabel2 = view.findViewById(R.id.player2);
        nameLabel3 = view.findViewById(R.id.player3);
        nameLabel4 = view.findViewById(R.id.player4);
        playerIcon1 = view.findViewById(R.id.player1_icon);
        playerIcon2 = view.findViewById(R.id.player2_icon);
        playerIcon3 = view.findViewById(R.id.player3_icon);
        playerIcon4 = view.findViewById(R.id.player4_icon);
        iconBackground1 = view.findViewById(R.id.player1_icon_bg);
        iconBackground2 = view.findViewById(R.id.player2_icon_bg);
        iconBackground3 = view.findViewById(R.id.player3_icon_bg);
        iconBackground4 = view.findViewById(R.id.player4_icon_bg);
        diceContainer1 = view.findViewById(R.id.player1_dice_container);
        diceContainer2 = view.findViewById(R.id.player2_dice_container);
        diceContainer3 = view.findViewById(R.id.player3_dice_container);
        diceContainer4 = view.findViewById(R.id.player4_dice_container);
        // Container visibility limits which seat can be tapped: processTurn hides the previous
        // seat's container and shows the next one.
        diceContainer1.setOnClickListener(this);
        diceContainer2.setOnClickListener(this);
        diceContainer3.setOnClickListener(this);
        diceContainer4.setOnClickListener(this);
        dice1 = view.findViewById(R.id.player1_dice);
        dice2 = view.findViewById(R.id.player2_dice);
        dice3 = view.findViewById(R.id.player3_dice);
        dice4 = view.findViewById(R.id.player4_dice);
        handIndicator1 = view.findViewById(R.id.player1_hand_indicator);
        handIndicatorParent1 = view.findViewById(R.id.player1_hand_indicator_parent);
        handIndicator2 = view.findViewById(R.id.player2_hand_indicator);
        handIndicatorParent2 = view.findViewById(R.id.player2_hand_indicator_parent);
        handIndicator3 = view.findViewById(R.id.player3_hand_indicator);
        handIndicatorParent3 = view.findViewById(R.id.player3_hand_indicator_parent);
        handIndicator4 = view.findViewById(R.id.player4_hand_indicator);
        handIndicatorParent4 = view.findViewById(R.id.player4_hand_indicator_parent);
        token1 = view.findViewById(R.id.imgBall1);
        token2 = view.findViewById(R.id.imgBall2);
        token3 = view.findViewById(R.id.imgBall3);
        token4 = view.findViewById(R.id.imgBall4);
        spawnMarker1 = view.findViewById(R.id.view1);
        spawnMarker2 = view.findViewById(R.id.view2);
        spawnMarker3 = view.findViewById(R.id.view3);
        spawnMarker4 = view.findViewById(R.id.view4);
        // Markers start hidden, and placeTokens shows only those for occupied seats.
        spawnMarker1.setVisibility(View.INVISIBLE);
        spawnMarker2.setVisibility(View.INVISIBLE);
        spawnMarker3.setVisibility(View.INVISIBLE);
        spawnMarker4.setVisibility(View.INVISIBLE);
        // loadPlayers must run before processTurn, because getPlayer, which processTurn uses,
        // reads the players array that loadPlayers fills.
        loadPlayers();
        boardLayout = view.findViewById(R.id.relativeBoard);
        boardImage = view.findViewById(R.id.squareBoardSnake);
        // Called with seat 0 and roll 0: the hides for seat 0 match no view, and the final else
        // branch moves currentPlayer from 0 to 1, then shows seat 1's indicator and dice unless
        // that player is completed.
        processTurn(0, 0);
        // Every seat starts on cell 1 before setupBoard places the tokens.
        position1 = 1;
        position2 = 1;
        position3 = 1;
        position4 = 1;
        // Board and token sizes are only known after layout, so setupBoard waits for the first
        // global layout pass.
        boardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes setupBoard run once; without this,
                        // every later layout pass would resize the board again and move the tokens
                        // back to their stored cells through placeTokens.
                        boardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setupBoard();
                    }
                });
        nativeUnit = view.findViewById(R.id.nativeNClickableUnit);
        floatUnit = view.findViewById(R.id.floatClickableUnit);
        // The click is handed to the host activity with the floatSlot3332 tag.
        floatUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LudoMenu menu = (LudoMenu) getActivity();
                menu.onFloatUnitClick(FloatTags.floatSlot3332);
            }
        });

        // The host must be a LudoMenu; any other activity makes this cast throw
        // ClassCastException.
        LudoMenu menu = (LudoMenu) getActivity();
        menu.setAdImage(nativeUnit);
        menu.loadImageInto(floatUnit, FloatTags.floatSlot3332);
    }

    /**
     * Reads the JSON string under the "data" argument and decodes its "players" field with Gson
     * into the players array, whose length sets playerCount.
     */
    private void loadPlayers() {
        try {
            JSONObject data = new JSONObject(getArguments().getString("data"));
            data.optBoolean("isTutorial", false);

            Gson gson = new Gson();
            players = gson.fromJson(data.getString("players"), Player[].class);
            playerCount = players.length;
            // Two players take seats 1 and 3: players[0] sits on seat 1 and players[1] on seat 3,
            // which matches the mapping in getPlayer.
            if (playerCount == 2) {
                // Concatenating with an empty string turns a null name into the text null instead
                // of leaving the label text null.
                playerName1 = "" + players[0].getName();
                playerName3 = "" + players[1].getName();
                nameLabel1.setText(playerName1);
                nameLabel3.setText(playerName3);
                GameImages.loadAvatar(getContext(), playerIcon1, players[0].getImageResource());
                GameImages.loadAvatar(getContext(), playerIcon3, players[1].getImageResource());
                token1.setImageResource(getTokenDrawable(players[0].getPlayerColor()));
                token3.setImageResource(getTokenDrawable(players[1].getPlayerColor()));
                iconBackground1.setBackgroundResource(getPlayerBackground(players[0].getPlayerColor()));
                iconBackground3.setBackgroundResource(getPlayerBackground(players[1].getPlayerColor()));
                diceContainer1.setBackgroundResource(getArrowDrawable(players[0].getPlayerColor(), 1));
                diceContainer3.setBackgroundResource(getArrowDrawable(players[1].getPlayerColor(), 3));
            } else if (playerCount == 3) {
                // Three players take seats 1, 2 and 3 in array order.
                playerName1 = "" + players[0].getName();
                playerName2 = "" + players[1].getName();
                playerName3 = "" + players[2].getName();
                nameLabel1.setText(playerName1);
                nameLabel2.setText(playerName2);
                nameLabel3.setText(playerName3);
                GameImages.loadAvatar(getContext(), playerIcon1, players[0].getImageResource());
                GameImages.loadAvatar(getContext(), playerIcon2, players[1].getImageResource());
                GameImages.loadAvatar(getContext(), playerIcon3, players[2].getImageResource());
                token1.setImageResource(getTokenDrawable(players[0].getPlayerColor()));
                token2.setImageResource(getTokenDrawable(players[1].getPlayerColor()));
                token3.setImageResource(getTokenDrawable(players[2].getPlayerColor()));
                iconBackground1.setBackgroundResource(getPlayerBackground(players[0].getPlayerColor()));
                iconBackground2.setBackgroundResource(getPlayerBackground(players[1].getPlayerColor()));
                iconBackground3.setBackgroundResource(getPlayerBackground(players[2].getPlayerColor()));
                diceContainer1.setBackgroundResource(getArrowDrawable(players[0].getPlayerColor(), 1));
                diceContainer2.setBackgroundResource(getArrowDrawable(players[1].getPlayerColor(), 2));
                diceContainer3.setBackgroundResource(getArrowDrawable(players[2].getPlayerColor(), 3));
            } else {
                // Any other count fills all four seats from players[0] to players[3].
                playerName1 = "" + players[0].getName();
                playerName2 = "" + players[1].getName();
                playerName3 = "" + players[2].getName();
                playerName4 = "" + players[3].getName();
                nameLabel1.setText(playerName1);
                nameLabel2.setText(playerName2);
                nameLabel3.setText(playerName3);
                nameLabel4.setText(playerName4);
                GameImages.loadAvatar(getContext(), playerIcon1, players[0].getImageResource());
                GameImages.loadAvatar(getContext(), playerIcon2, players[1].getImageResource());
                GameImages.loadAvatar(getContext(), playerIcon3, players[2].getImageResource());
                GameImages.loadAvatar(getContext(), playerIcon4, players[3].getImageResource());
                token1.setImageResource(getTokenDrawable(players[0].getPlayerColor()));
                token2.setImageResource(getTokenDrawable(players[1].getPlayerColor()));
                token3.setImageResource(getTokenDrawable(players[2].getPlayerColor()));
                token4.setImageResource(getTokenDrawable(players[3].getPlayerColor()));
                iconBackground1.setBackgroundResource(getPlayerBackground(players[0].getPlayerColor()));
                iconBackground2.setBackgroundResource(getPlayerBackground(players[1].getPlayerColor()));
                iconBackground3.setBackgroundResource(getPlayerBackground(players[2].getPlayerColor()));
                iconBackground4.setBackgroundResource(getPlayerBackground(players[3].getPlayerColor()));
                diceContainer1.setBackgroundResource(getArrowDrawable(players[0].getPlayerColor(), 1));
                diceContainer2.setBackgroundResource(getArrowDrawable(players[1].getPlayerColor(), 2));
                diceContainer3.setBackgroundResource(getArrowDrawable(players[2].getPlayerColor(), 3));
                diceContainer4.setBackgroundResource(getArrowDrawable(players[3].getPlayerColor(), 4));
            }
        } catch (JSONException e) {
            // On a JSON error the stack trace is printed and the game screens are popped through
            // returnToMenu.
            e.printStackTrace();
            returnToMenu();
        }
    }

    /**
     * Sizes the square board from the display width and records the board, cell and token sizes
     * that the coordinate helpers read.
     */
    public void setupBoard() {
        // Rounds the display width down to a multiple of 10 and subtracts 50, which keeps the
        // board a multiple of 10 so ten cells fill it exactly: a width of 1085 gives 1080 - 50 =
        // 1030 and cells of 103.
        boardWidth = (getActivity().getWindowManager().getDefaultDisplay().getWidth() / 10) * 10 - 50;
        boardHeight = boardWidth;
        // Logs the computed width next to the laid-out height rounded down to a multiple of 10;
        // the height is only logged, not used.
        Log.i("SnakeGame", "onResume: w&h:" + boardWidth + " & " + (boardLayout.getHeight() / 10) * 10);
        cellWidth = boardWidth / 10;
        cellHeight = boardHeight / 10;
        // The container and the board image are both set to the same square size, and invalidate
        // requests a redraw of the image.
        boardLayout.getLayoutParams().height = boardHeight;
        boardLayout.getLayoutParams().width = boardWidth;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) boardImage.getLayoutParams();
        params.width = boardWidth;
        params.height = boardWidth;
        boardImage.invalidate();
        // Token size is read from token1 after layout and is used for all four tokens when
        // centring them in a cell.
        tokenWidth = token1.getWidth();
        tokenHeight = token1.getHeight();
        // placeTokens must come after the size fields are set, since getTokenX and getTokenY read
        // them.
        placeTokens();
    }

    /**
     * Shows seat 1's dice and hand indicator and hides those of seats 2 to 4, whatever
     * currentPlayer holds, then moves each occupied seat's token to its stored cell and makes the
     * token and its spawn marker visible.
     */
    public void placeTokens() {
        showDiceContainer(1);
        showTurnIndicator(1);
        hideDiceContainer(2);
        hideHandIndicator(2);
        hideDiceContainer(3);
        hideHandIndicator(3);
        hideDiceContainer(4);
        hideHandIndicator(4);
        // Two players occupy seats 1 and 3, so tokens 2 and 4 stay hidden; the playerCount checks
        // inside this branch and the next always pass.
        if (playerCount == 2) {
            if (playerCount > 0) {
                spawnMarker1.setVisibility(View.VISIBLE);
                token1.setVisibility(View.VISIBLE);
                token1.setX(getTokenX(position1));
                token1.setY(getTokenY(position1));
            }
            if (playerCount >= 2) {
                spawnMarker3.setVisibility(View.VISIBLE);
                token3.setVisibility(View.VISIBLE);
                token3.setX(getTokenX(position3));
                token3.setY(getTokenY(position3));
            }
        } else if (playerCount == 3) {
            if (playerCount > 2) {
                spawnMarker3.setVisibility(View.VISIBLE);
                token3.setVisibility(View.VISIBLE);
                token3.setX(getTokenX(position3));
                token3.setY(getTokenY(position3));
            }
            if (playerCount > 1) {
                spawnMarker2.setVisibility(View.VISIBLE);
                token2.setVisibility(View.VISIBLE);
                token2.setX(getTokenX(position2));
                token2.setY(getTokenY(position2));
            }
            if (playerCount > 0) {
                spawnMarker1.setVisibility(View.VISIBLE);
                token1.setVisibility(View.VISIBLE);
                token1.setX(getTokenX(position1));
                token1.setY(getTokenY(position1));
            }
        } else {
            // Here the checks show as many seats as there are players, counting up from seat 1.
            if (playerCount > 3) {
                spawnMarker4.setVisibility(View.VISIBLE);
                token4.setVisibility(View.VISIBLE);
                token4.setX(getTokenX(position4));
                token4.setY(getTokenY(position4));
            }
            if (playerCount > 2) {
                spawnMarker3.setVisibility(View.VISIBLE);
                token3.setVisibility(View.VISIBLE);
                token3.setX(getTokenX(position3));
                token3.setY(getTokenY(position3));
            }
            if (playerCount > 1) {
                spawnMarker2.setVisibility(View.VISIBLE);
                token2.setVisibility(View.VISIBLE);
                token2.setX(getTokenX(position2));
                token2.setY(getTokenY(position2));
            }
            if (playerCount > 0) {
                spawnMarker1.setVisibility(View.VISIBLE);
                token1.setVisibility(View.VISIBLE);
                token1.setX(getTokenX(position1));
                token1.setY(getTokenY(position1));
            }
        }
    }

    /**
     * Hands the turn on after prevPlayer rolled diceVal. A six keeps the turn, while anything
     * lower hides prevPlayer's controls and picks the next seat, skipping players who have
     * finished.
     */
    public void processTurn(int prevPlayer, int diceVal) {
        // Callers pass 3 when they only need to force an advance, since any value below 6 does
        // that.
        if (diceVal < 6) {
            hideHandIndicator(prevPlayer);
            hideDiceContainer(prevPlayer);
        } else {
            // On a six, currentPlayer is left unchanged and the same seat's hand indicator is
            // shown again, so that seat rolls again.
            showTurnIndicator(prevPlayer);
            return;
        }

        // The += 1 branches depend on currentPlayer equalling prevPlayer, which holds when
        // animateMove, onPlayerFinished and the recursive skip pass the seat that just moved.
        if (prevPlayer == 1) {
            // Seat order: two players alternate 1 and 3; three players go 1, 2, 3 and back to 1;
            // four players go 1, 2, 3, 4 and back to 1.
            if (playerCount == 2) {
                currentPlayer = 3;
            } else if (playerCount == 3) {
                currentPlayer += 1;
            } else {
                currentPlayer += 1;
            }
        } else if (prevPlayer == 2) {
            if (playerCount == 2) {
                currentPlayer = 1;
            } else if (playerCount == 3) {
                currentPlayer += 1;
            } else {
                currentPlayer += 1;
            }
        } else if (prevPlayer == 3) {
            if (playerCount == 3) {
                currentPlayer = 1;
            } else if (playerCount == 2) {
                currentPlayer = 1;
            } else {
                currentPlayer += 1;
            }
        } else if (prevPlayer == 4) {
            currentPlayer = 1;
        } else {
            // The opening call from onViewCreated with seat 0 lands here, moving currentPlayer
            // from 0 to 1.
            currentPlayer += 1;
        }
        // A finished player's seat is skipped by recursing with a roll of 3, which hides that
        // seat's controls and advances again. For example, with four players where seat 2 has
        // finished, leaving seat 1 goes to seat 2 and then on to seat 3.
        switch (currentPlayer) {
            case 1:
                if (getPlayer(1).getPlayerState().equals(Player.PlayerState.COMPLETED)) {
                    processTurn(currentPlayer, 3);
                    break;
                } else {
                    showTurnIndicator(1);
                    showDiceContainer(1);
                    break;
                }

            case 2:
                if (getPlayer(2).getPlayerState().equals(Player.PlayerState.COMPLETED)) {
                    processTurn(currentPlayer, 3);
                    break;
                } else {
                    showTurnIndicator(2);
                    showDiceContainer(2);
                    break;
                }
            case 3:
                if (getPlayer(3).getPlayerState().equals(Player.PlayerState.COMPLETED)) {
                    processTurn(currentPlayer, 3);
                    break;
                } else {
                    showTurnIndicator(3);
                    showDiceContainer(3);
                    break;
                }
            case 4:
                if (getPlayer(4).getPlayerState().equals(Player.PlayerState.COMPLETED)) {
                    processTurn(currentPlayer, 3);
                    break;
                } else {
                    showTurnIndicator(4);
                    showDiceContainer(4);
                    break;
                }

        }
    }

    /**
     * Moves the current seat's token by steps cells, one hop per 300 ms run on handler, then
     * settles on the landing cell. A move that would pass 100 is cancelled before any hop. From
     * 97, a roll of 5 aims for 102, so stepCount jumps to 6 and the token stays on 97, while a
     * roll of 3 hops to 98, 99 and 100 over three runs.
     */
    private void animateMove(final int steps) {
        // These fields are reset because the same runnable keeps reading them across reposts;
        // moving stays true until a human or finished seat gets the turn.
        targetPosition = 0;
        moving = true;
        stepCount = 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stepCount < steps) {
                    // Without a context nothing is reposted, so the move loop ends here; the settle
                    // branch below likewise does nothing once the fragment is detached.
                    if (getContext() != null) {
                        SoundManager.getInstance().playMoveToken(getContext());
                        switch (currentPlayer) {
                            case 1:
                                // targetPosition is fixed on the first run only, from the cell
                                // before any hop.
                                if (stepCount == 0) {
                                    targetPosition = position1 + steps;
                                }
                                if (targetPosition <= 100) {
                                    position1++;
                                    token1.animate().x(getTokenX(position1)).y(getTokenY(position1));
                                    stepCount++;
                                } else {
                                    // Ending the loop through stepCount sends the next run
                                    // straight to the settle branch, with the position unchanged.
                                    stepCount = steps + 1;
                                }
                                // Reposting this same runnable after 300 ms gives one hop per run
                                // until stepCount reaches steps.
                                handler.postDelayed(this, 300);
                                break;
                            case 2:
                                if (stepCount == 0) {
                                    targetPosition = position2 + steps;
                                }
                                if (targetPosition <= 100) {
                                    position2++;
                                    token2.animate().x(getTokenX(position2)).y(getTokenY(position2));
                                    stepCount++;
                                } else {
                                    stepCount = steps + 1;
                                }
                                handler.postDelayed(this, 300);
                                break;
                            case 3:
                                if (stepCount == 0) {
                                    targetPosition = position3 + steps;
                                }
                                if (targetPosition <= 100) {
                                    position3++;
                                    token3.animate().x(getTokenX(position3)).y(getTokenY(position3));
                                    stepCount++;
                                } else {
                                    stepCount = steps + 1;
                                }
                                handler.postDelayed(this, 300);
                                break;
                            case 4:
                                if (stepCount == 0) {
                                    targetPosition = position4 + steps;
                                }
                                if (targetPosition <= 100) {
                                    position4++;
                                    token4.animate().x(getTokenX(position4)).y(getTokenY(position4));
                                    stepCount++;
                                } else {
                                    stepCount = steps + 1;
                                }
                                handler.postDelayed(this, 300);
                                break;
                        }
                    }
                } else if (getContext() != null) {
                    switch (currentPlayer) {
                        case 1:
                            // Reaching exactly 100 finishes the seat; any other cell looks up its
                            // jump target, and a result equal to the cell plays no snake or ladder
                            // sound.
                            if (position1 != 100) {
                                final int previous = position1;
                                int finalPosition = SnakeLadderBoard.getJumpTarget(position1);
                                position1 = finalPosition;
                                token1.animate().x(getTokenX(position1)).y(getTokenY(position1));
                                // Seat 1 skips processTurn on a six and so keeps the turn; seats 2
                                // to 4 always call it and rely on processTurn to keep the turn on
                                // a six. processTurn runs before the jump sound, so currentPlayer
                                // may already name the next seat afterwards.
                                if (steps != 6) {
                                    processTurn(1, steps);
                                }
                                if (finalPosition != previous) {
                                    onSnakeOrLadder(position1, previous);
                                }
                            } else {
                                // Marks the seat completed, then either shows the results or
                                // passes the turn on.
                                onPlayerFinished(playerName1, 1);
                            }
                            break;
                        case 2:
                            if (position2 != 100) {
                                final int previous = position2;
                                int finalPosition = SnakeLadderBoard.getJumpTarget(position2);
                                position2 = finalPosition;
                                token2.animate().x(getTokenX(position2)).y(getTokenY(position2));
                                processTurn(2, steps);
                                if (finalPosition != previous) {
                                    onSnakeOrLadder(position2, previous);
                                }
                            } else {
                                onPlayerFinished(playerName2, 2);
                            }
                            break;
                        case 3:
                            if (position3 != 100) {
                                final int previous = position3;
                                int finalPosition = SnakeLadderBoard.getJumpTarget(position3);
                                position3 = finalPosition;
                                token3.animate().x(getTokenX(position3)).y(getTokenY(position3));
                                processTurn(3, steps);
                                if (finalPosition != previous) {
                                    onSnakeOrLadder(position3, previous);
                                }
                            } else {
                                onPlayerFinished(playerName3, 3);
                            }
                            break;
                        case 4:
                            if (position4 != 100) {
                                final int previous = position4;
                                int finalPosition = SnakeLadderBoard.getJumpTarget(position4);
                                position4 = finalPosition;
                                token4.animate().x(getTokenX(position4)).y(getTokenY(position4));
                                processTurn(4, steps);
                                if (finalPosition != previous) {
                                    onSnakeOrLadder(position4, previous);
                                }
                            } else {
                                onPlayerFinished(playerName4, 4);
                            }
                            break;
                    }

                    // currentPlayer is read again here, after processTurn or onPlayerFinished may
                    // have moved it to another seat, so this decides who acts next.
                    Player player = getPlayer(currentPlayer);
                    // An unfinished AI seat rolls on its own 500 ms later, and moving stays true,
                    // so human taps are ignored meanwhile.
                    if (player.getPlayerType().equals(Player.PlayerType.AI) && !player.getPlayerState().equals(Player.PlayerState.COMPLETED)) {
                        scheduleAiTurn();
                    } else {
                        // moving is cleared only here, when a human or finished seat is to act, so
                        // the dice can be tapped again.
                        moving = false;
                        showTurnIndicator(currentPlayer);
                        // When any AI plays, seat 1's cell is sent to the host activity after each
                        // move that ends on a human or finished seat.
                        if (hasAiPlayer()) {
                            LudoMenu menu = (LudoMenu) getActivity();
                            menu.submitSnakeScore(position1);
                        }
                    }
                }
            }
        }, 0);
    }

    /**
     * Rolls for the current seat 500 ms later without a tap; rollDice does nothing once the
     * fragment has no context.
     */
    private void scheduleAiTurn() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rollDice();
                }
            }, 500);
        }
    }

    /**
     * Turns a 1-based cell into the left edge of a token centred in its cell, with rows snaking
     * upward from the bottom. With 103-pixel cells, a 1030-pixel board and 60-pixel tokens, cell 1
     * (index 0, row 0, column 0) gives 0 + 51 - 30 = 21.
     */
    public static int getTokenX(int position) {
        // Shifting to a 0-based index makes index / 10 the row and index % 10 the column.
        position--;
        int x;
        // Even rows run left to right, odd rows right to left
        if ((position / 10) % 2 == 0) {
            x = (position % 10) * cellWidth + (cellWidth / 2 - tokenWidth / 2);
        } else {
            // Odd rows measure the column from the right edge: cell 11 (index 10, column 0) gives
            // 1030 - 0 - 51 - 30 = 949, and cell 20 (index 19, column 9) gives 1030 - 927 - 51 -
            // 30 = 22, near cell 1's 21.
            x = boardWidth - (position % 10) * cellWidth - cellWidth / 2 - tokenWidth / 2;
        }
        return x;
    }

    /**
     * Row 0 is at the bottom and each row sits one cell higher: with the same sizes, cell 1 gives
     * 1030 - 0 - 51 - 30 = 949 and cell 100 (row 9) gives 1030 - 927 - 51 - 30 = 22.
     */
    public static int getTokenY(int position) {
        position--;
        return boardHeight - (cellHeight * (position / 10)) - cellHeight / 2 - tokenHeight / 2;
    }

    /**
     * Chooses a sound from the landing cell: when isLadderEnd returns 1 the win sound plays,
     * otherwise the killer-move sound.
     */
    public void onSnakeOrLadder(int position, int previous) {
        if (SnakeLadderBoard.isLadderEnd(position) == 1) {
            SoundManager.getInstance().playPlayerWins(getContext());
        } else {
            SoundManager.getInstance().playKillerMove(getContext());
        }
    }

    /**
     * Marks the seat's player completed, gives it a finishing place, plays star bursts, and then
     * either ends the game or continues it.
     */
    public void onPlayerFinished(String playerName, int playerNumber) {
        getPlayer(playerNumber).setPlayerState(Player.PlayerState.COMPLETED);
        // The standing counts the players finished so far, this one included: in a four-player
        // game the first finisher gets 4 - 3 = 1 and the second 4 - 2 = 2.
        getPlayer(playerNumber).setRoundStanding(playerCount - countActivePlayers());
        // Star bursts play from the particle layout for every finisher, with 250 particles split
        // across four systems.
        spawnStars(particleLayout, 250);
        // With any AI seat, the first finisher ends the game, and the result is a win only if that
        // was seat 1; the three branches behave alike, and any other playerCount shows no results.
        if (hasAiPlayer()) {
            if (playerCount == 2) {
                if (playerNumber == 1) {
                    showResults(true);
                    SoundManager.getInstance().playPlayerWins(getContext());
                } else {
                    showResults(false);
                }
            } else if (playerCount == 3) {
                if (playerNumber == 1) {
                    showResults(true);
                    SoundManager.getInstance().playPlayerWins(getContext());
                } else {
                    showResults(false);
                }
            } else if (playerCount == 4) {
                if (playerNumber == 1) {
                    showResults(true);
                    SoundManager.getInstance().playPlayerWins(getContext());
                } else {
                    showResults(false);
                }
            }
        } else {
            // The result is a win only when seat 1 finished first.
            if (countActivePlayers() <= 1) {
                if (getPlayer(1).getRoundStanding() == 1) {
                    showResults(true);
                    SoundManager.getInstance().playPlayerWins(getContext());
                } else {
                    showResults(false);
                }
            } else {
                // While two or more players are still active, the turn moves on from the finished
                // seat; the 3 only forces the advance.
                processTurn(playerNumber, 3);
            }
        }
    }

    /**
     * Counts players whose state is not COMPLETED; onPlayerFinished calls it after setting the
     * finisher's state, so the finisher is not counted.
     */
    private int countActivePlayers() {
        int count = 0;

        for (Player player : players) {
            if (!player.getPlayerState().equals(Player.PlayerState.COMPLETED)) {
                count++;
            }
        }

        return count;
    }

    /**
     * The players are copied into a new list in finish order (unfinished seats last, in seat
     * order) before the 1-second delay. The callback checks the context, so the game-over screen
     * is skipped if the fragment is detached by then.
     */
    private void showResults(final boolean isWinner) {
        // Set before the delay, so onClick ignores taps while the results wait.
        gameOver = true;
        final List<Player> playerList = new ArrayList<>();
        for (Player player : this.players) {
            playerList.add(player);
        }
        Collections.sort(playerList, new Comparator<Player>() {
            @Override
            public int compare(Player p1, Player p2) {
                // Sorts by ascending standing, so place 1 heads the list passed to the game-over
                // screen.
                return p1.getRoundStanding() - p2.getRoundStanding();
            }
        });

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    showGameOverScreen(playerList, isWinner);
                }
            }
        }, 1000);
    }

    /**
     * All four dice containers share this listener. A tap rolls for currentPlayer whichever
     * container was tapped, and is ignored while a roll or a move is in progress or once the game
     * is over.
     */
    @Override
    public void onClick(View view) {
        if (!rolling && !moving && !gameOver) {
            startRoll();
        }
    }

    /**
     * Removes the current seat's hand indicator before the dice start rolling.
     */
    private void startRoll() {
        hideHandIndicator(currentPlayer);
        rollDice();
    }

    /**
     * Maps a color to its token image, falling back to the red token for any color other than the
     * four that are matched.
     */
    private int getTokenDrawable(Player.PlayerColor playerColor) {
        int resource = R.drawable.red_token;
        if (!playerColor.equals(Player.PlayerColor.RED)) {
            if (playerColor.equals(Player.PlayerColor.GREEN)) {
                resource = R.drawable.green_token;
            } else if (playerColor.equals(Player.PlayerColor.BLUE)) {
                resource = R.drawable.blue_token;
            } else if (playerColor.equals(Player.PlayerColor.YELLOW)) {
                resource = R.drawable.yellow_token;
            }
        }
        return resource;
    }

    /**
     * Maps a color to its avatar background; an unmatched color returns the red token drawable.
     */
    private int getPlayerBackground(Player.PlayerColor playerColor) {
        if (playerColor.equals(Player.PlayerColor.RED)) {
            return R.drawable.red_player_bg;
        } else if (playerColor.equals(Player.PlayerColor.GREEN)) {
            return R.drawable.green_player_bg;
        } else if (playerColor.equals(Player.PlayerColor.BLUE)) {
            return R.drawable.blue_player_bg;
        } else if (playerColor.equals(Player.PlayerColor.YELLOW)) {
            return R.drawable.yellow_player_bg;
        }

        return R.drawable.red_token;
    }

    /**
     * Chooses the dice-container background by color and seat: seats 1 and 2 use the left variants
     * and seats 3 and 4 the right ones; an unmatched color or seat returns the red token drawable.
     */
    private int getArrowDrawable(Player.PlayerColor playerColor, int playerNumber) {
        // Check if left placed
        if (playerNumber == 1 || playerNumber == 2) {
            if (playerColor.equals(Player.PlayerColor.RED)) {
                return R.drawable.red_left;
            } else if (playerColor.equals(Player.PlayerColor.GREEN)) {
                return R.drawable.green_left;
            } else if (playerColor.equals(Player.PlayerColor.BLUE)) {
                return R.drawable.blue_left;
            } else if (playerColor.equals(Player.PlayerColor.YELLOW)) {
                return R.drawable.yellow_left;
            }
        } else if (playerNumber == 3 || playerNumber == 4) {
            if (playerColor.equals(Player.PlayerColor.RED)) {
                return R.drawable.red_right;
            } else if (playerColor.equals(Player.PlayerColor.GREEN)) {
                return R.drawable.green_right;
            } else if (playerColor.equals(Player.PlayerColor.BLUE)) {
                return R.drawable.blue_right;
            } else if (playerColor.equals(Player.PlayerColor.YELLOW)) {
                return R.drawable.yellow_right;
            }
        }

        return R.drawable.red_token;
    }


    /**
     * Opens the exit dialog only while the fragment is attached to an activity, because the dialog
     * is built from the context.
     */
    public void showMenuDialog() {
        if (getActivity() != null) {
            showExitDialog();
        }
    }

    /**
     * POP_BACK_STACK_INCLUSIVE pops each named entry together with everything above it.
     */
    private void returnToMenu() {
        if (getActivity() != null) {
            // The game screen entry is popped before the player-selection entry, and the
            // interstitial is then requested.
            getActivity().getSupportFragmentManager().popBackStack("snake_game_screen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getActivity().getSupportFragmentManager().popBackStack("snake_player_selection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showInterstitial();
        }
    }

    /**
     * Turns a seat number into a player. In a two-player game, seat 1 is players[0] and every
     * other seat is players[1], so seat 3 maps to the second player; otherwise seat n is players[n
     * - 1], so the seats passed in must run from 1 to playerCount.
     */
    public Player getPlayer(int index) {
        if (playerCount == 2) {
            // Map based positioning
            return index == 1 ? players[0] : players[1];
        } else if (playerCount == 3) {
            return players[index - 1];
        }
        return players[index - 1];
    }

    /**
     * INVISIBLE keeps the container's space in the layout, unlike the GONE used for hand
     * indicators; seat numbers outside 1 to 4 change nothing.
     */
    private void hideDiceContainer(int playerNumber) {
        if (playerNumber == 1) {
            diceContainer1.setVisibility(View.INVISIBLE);
        } else if (playerNumber == 2) {
            diceContainer2.setVisibility(View.INVISIBLE);
        } else if (playerNumber == 3) {
            diceContainer3.setVisibility(View.INVISIBLE);
        } else if (playerNumber == 4) {
            diceContainer4.setVisibility(View.INVISIBLE);
        }
    }

    private void showDiceContainer(int playerNumber) {
        if (playerNumber == 1) {
            diceContainer1.setVisibility(View.VISIBLE);
        } else if (playerNumber == 2) {
            diceContainer2.setVisibility(View.VISIBLE);
        } else if (playerNumber == 3) {
            diceContainer3.setVisibility(View.VISIBLE);
        } else if (playerNumber == 4) {
            diceContainer4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE removes the indicator from the layout; processTurn(0, 0) depends on seat 0 matching no
     * branch here.
     */
    private void hideHandIndicator(int playerNumber) {
        if (playerNumber == 1) {
            handIndicatorParent1.setVisibility(View.GONE);
        } else if (playerNumber == 2) {
            handIndicatorParent2.setVisibility(View.GONE);
        } else if (playerNumber == 3) {
            handIndicatorParent3.setVisibility(View.GONE);
        } else if (playerNumber == 4) {
            handIndicatorParent4.setVisibility(View.GONE);
        }
    }

    /**
     * Shows and animates the hand only for human seats, and only while a context exists, so AI
     * turns get no prompt; seats 1 and 2 use the left animation and seats 3 and 4 the right one.
     */
    private void showTurnIndicator(int playerNumber) {
        if (!getPlayer(playerNumber).getPlayerType().equals(Player.PlayerType.AI)) {
            if (getContext() != null) {
                if (playerNumber == 1) {
                    handIndicatorParent1.setVisibility(View.VISIBLE);
                    handIndicator1.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
                } else if (playerNumber == 2) {
                    handIndicatorParent2.setVisibility(View.VISIBLE);
                    handIndicator2.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
                } else if (playerNumber == 3) {
                    handIndicatorParent3.setVisibility(View.VISIBLE);
                    handIndicator3.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
                } else if (playerNumber == 4) {
                    handIndicatorParent4.setVisibility(View.VISIBLE);
                    handIndicator4.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
                }
            }
        }
    }

    /**
     * Picks a face from 1 to 6, runs the dice frame animation on the current seat's dice view for
     * 500 ms, then shows that face and calls finishRoll. rolling stays true for that half second,
     * which blocks onClick.
     */
    private void rollDice() {
        if (getContext() != null) {
            SoundManager.getInstance().playRollingDice(getContext());
            diceValue = new Random().nextInt(6) + 1;
            rolling = true;
            // A one-element final array gives the delayed runnable a reference to the dice view
            // chosen in the branches below.
            final View[] diceHolder = {null};
            if (currentPlayer == 1) {
                diceHolder[0] = dice1;
            } else if (currentPlayer == 2) {
                diceHolder[0] = dice2;
            } else if (currentPlayer == 3) {
                diceHolder[0] = dice3;
            } else if (currentPlayer == 4) {
                diceHolder[0] = dice4;
            }

            // Only seats 1 to 4 have a dice view; with no match nothing animates and finishRoll is
            // not called.
            if (diceHolder[0] != null) {
                diceHolder[0].setBackgroundResource(R.drawable.dice_animation);
                // Setting the animation drawable as the background and reading it back gives the
                // AnimationDrawable to start; the cast requires dice_animation to be an animation
                // list.
                final AnimationDrawable diceAnim = (AnimationDrawable) diceHolder[0].getBackground();
                if (diceAnim != null) {
                    diceAnim.start();
                }
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The callback stops the animation and shows the face only while attached;
                        // after a detach the roll never reaches finishRoll.
                        if (getContext() != null) {
                            if (diceAnim != null) {
                                diceAnim.stop();
                            }
                            diceHolder[0].setBackgroundResource(getDiceDrawable(diceValue));
                            finishRoll();
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * default shares the case 1 branch, so any value outside 1 to 6 shows the one face.
     */
    private int getDiceDrawable(int diceValue) {
        int resource;
        switch (diceValue) {
            default:
            case 1:
                resource = R.drawable.dice_1;
                break;
            case 2:
                resource = R.drawable.dice_2;
                break;
            case 3:
                resource = R.drawable.dice_3;
                break;
            case 4:
                resource = R.drawable.dice_4;
                break;
            case 5:
                resource = R.drawable.dice_5;
                break;
            case 6:
                resource = R.drawable.dice_6;
                break;
        }
        return resource;
    }

    /**
     * Records in GamePreferences the first six rolled by a NORMAL player and tells the host
     * activity, then clears rolling and starts the move for the rolled value.
     */
    private void finishRoll() {
        if (diceValue == 6 && getPlayer(currentPlayer).getPlayerType().equals(Player.PlayerType.NORMAL)) {
            // The preference flag is set before unlockFirstSix is called, so later sixes skip this
            // block.
            if (!GamePreferences.getInstance().isFirstSixAchieved()) {
                GamePreferences.getInstance().setFirstSixAchieved(true);
                ((LudoMenu) getActivity()).unlockFirstSix();
            }
        }
        rolling = false;
        animateMove(diceValue);
    }

    /**
     * True when at least one player is AI; this decides whether a single finish ends the game and
     * whether seat 1's cell is submitted after moves.
     */
    private boolean hasAiPlayer() {
        int aiCount = 0;
        for (Player p : players) {
            if (p.getPlayerType().equals(Player.PlayerType.AI)) {
                aiCount++;
            }
        }
        return aiCount >= 1;
    }

    /**
     * Plays the lose sound for a result that is not a win, then opens the game-over screen with a
     * JSON payload holding the sorted list as Gson JSON, the winner flag and multiplayer and
     * tutorial flags set to false.
     */
    private void showGameOverScreen(final List<Player> players, final boolean isCurrentPlayerWinner) {
        if (!players.isEmpty()) {
            if (!isCurrentPlayerWinner) {
                SoundManager.getInstance().playLose(getContext());
            }
        }

        JSONObject object = new JSONObject();
        try {
            // playerCount comes from the field array, while "players" is built from the sorted
            // list parameter, which shadows the field.
            object.put("playerCount", this.players.length);
            object.put("players", new Gson().toJson(players));
            object.put("isCurrentPlayerWinner", isCurrentPlayerWinner);
            object.put("isMultiplayer", false);
            object.put("isTutorial", false);
            // A JSONException from any put skips the navigation, leaving the board on screen with
            // gameOver already set.
            ScreenNavigator.getInstance().showScreen(getActivity(), 7, true, "gameOverScreen", object.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts four star particle systems from the anchor view, each allowed numParticles / 4
     * particles (62 for 250) with a 2000 ms life and the same scale, speed, spin and fade
     * settings; they differ only in star image.
     */
    private void spawnStars(View anchor, int numParticles) {
        int numBurst = numParticles / 4;
        starBurst1 = new ParticleSystem(getActivity(), numBurst, R.drawable.star_1, 2000L);
        starBurst1.setScaleRange(0.1f, 1f);
        starBurst1.setSpeedRange(0.1f, 0.55f);
        starBurst1.setRotationSpeedRange(90f, 180f);
        starBurst1.setFadeOut(100L, new AccelerateInterpolator());
        starBurst1.emit(anchor, 12);

        starBurst2 = new ParticleSystem(getActivity(), numBurst, R.drawable.star_2, 2000L);
        starBurst2.setScaleRange(0.1f, 1f);
        starBurst2.setSpeedRange(0.1f, 0.55f);
        starBurst2.setRotationSpeedRange(90f, 180f);
        starBurst2.setFadeOut(100L, new AccelerateInterpolator());
        starBurst2.emit(anchor, 12);

        starBurst3 = new ParticleSystem(getActivity(), numBurst, R.drawable.star_3, 2000L);
        starBurst3.setScaleRange(0.1f, 1f);
        starBurst3.setSpeedRange(0.1f, 0.55f);
        starBurst3.setRotationSpeedRange(90f, 180f);
        starBurst3.setFadeOut(100L, new AccelerateInterpolator());
        starBurst3.emit(anchor, 12);

        starBurst4 = new ParticleSystem(getActivity(), numBurst, R.drawable.star_4, 2000L);
        starBurst4.setScaleRange(0.1f, 1f);
        starBurst4.setSpeedRange(0.1f, 0.55f);
        starBurst4.setRotationSpeedRange(90f, 180f);
        starBurst4.setFadeOut(100L, new AccelerateInterpolator());
        starBurst4.emit(anchor, 12);
    }

    /**
     * Dismisses any open exit dialog first, so exitDialog holds at most one; DialogListener
     * handles the answers.
     */
    private void showExitDialog() {
        dismissExitDialog();
        exitDialog = new ExitDialog(getContext(), 1);
        exitDialog.setListener(new DialogListener());
        exitDialog.show();
    }

    /**
     * The field is cleared even when the dialog was already hidden, so the next showExitDialog
     * builds a new one.
     */
    private void dismissExitDialog() {
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
    }

    /**
     * Asks AdManager to show an ad; loadAd was called in onCreateView.
     */
    protected void showInterstitial() {
        AdManager.getInstance().showAd();
    }

    /**
     * Yes closes the dialog and leaves through returnToMenu, while No only closes it; both do
     * nothing once the fragment has no context.
     */
    class DialogListener implements ExitDialog.ExitDialogListener {
        @Override
        public void onYes() {
            if (getContext() != null) {
                dismissExitDialog();
                returnToMenu();
            }
        }

        @Override
        public void onNo() {
            if (getContext() != null) {
                dismissExitDialog();
            }
        }
    }
}
