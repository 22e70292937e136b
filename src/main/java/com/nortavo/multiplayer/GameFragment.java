package com.nortavo.multiplayer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.ads.AdManager;
import com.nortavo.game.ads.FloatTags;
import com.nortavo.game.cache.GameImages;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.GameView;
import com.nortavo.game.cache.SoundManager;
import com.nortavo.game.cache.TokenBitmapCache;
import com.nortavo.game.cache.ToastHelper;
import com.nortavo.game.customViews.DrawingView;
import com.nortavo.game.customViews.ExitDialog;
import com.nortavo.game.customViews.ProgressPieView;
import com.nortavo.game.customViews.RemovePlayerDialog;
import com.nortavo.game.customViews.TutorialIntroDialog;
import com.nortavo.others.board.BoardField;
import com.nortavo.others.board.BoardListener;
import com.nortavo.others.board.LocalGame;
import com.nortavo.others.board.Move;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;
import com.plattysoft.leonids.ParticleSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers set the multiplayer mode, local color, listener and restore flag before the view is
 * created, because onViewCreated and loadGameData read them there. The constructor only builds the
 * exit-dialog callback and the no-op animator listener.
 */
public class GameFragment extends Fragment {

    /**
     * Maps the cell numbers assigned in mapCells to the LinearLayout of each board cell. The map
     * is static, so it outlives a single view: mapCells rebuilds it and onDestroyView clears and
     * nulls it. The same numbers serve as keys for cellLocations, for highlights and for shadows.
     */
    public static HashMap<Integer, LinearLayout> cellLayouts;
    /**
     * Holds the window position of each cell as reported by getLocationInWindow, keyed like
     * cellLayouts. mapCellLocations rebuilds it once the board has its final size and rotation.
     * The timer thread reads it to build token paths after a null check, and findCellAt uses it
     * for hit tests.
     */
    public static HashMap<Integer, int[]> cellLocations;
    private ExitDialog exitDialog;
    private TutorialIntroDialog tutorialDialog;
    private ExitDialog.ExitDialogListener exitDialogCallback;
    /**
     * Color of the player on this device. It decides the board rotation, which turns accept taps
     * and dice presses in multiplayer, whose finish plays the win sound, and whose base tokens
     * make up the posted score.
     */
    private Player.PlayerColor localColor;
    private RemovePlayerDialog playerDialog;
    private TextView debugText;
    private ScrollView debugScroll;
    private DrawingView boardView;
    private Timer tickTimer;
    private ImageView dpTopRight;
    private ImageView dpBottomRight;
    private View diceDialogTopRight;
    private View diceDialogBottomLeft;
    private View diceDialogBottomRight;
    private View diceDialogTopLeft;
    private TextView leftTextTopLeft;
    private TextView leftTextTopRight;
    private TextView leftTextBottomLeft;
    private TextView leftTextBottomRight;
    private View diceBottomLeft;
    private View diceTopRight;
    private View diceBottomRight;
    private View diceTopLeft;
    private TextView nameTopRight;
    private TextView nameBottomRight;
    private TextView nameBottomLeft;
    private TextView nameTopLeft;
    private TextView tutorialText;
    private ImageView dpTopLeft;
    private ImageView dpBottomLeft;
    private RelativeLayout parentBottomLeft;
    private RelativeLayout parentBottomRight;
    private RelativeLayout parentTopRight;
    private RelativeLayout parentTopLeft;
    private FrameLayout diceParentBottomRight;
    private FrameLayout diceParentTopLeft;
    private FrameLayout diceParentTopRight;
    private FrameLayout diceParentBottomLeft;
    private FrameLayout turnParentBottomRight;
    private FrameLayout turnParentBottomLeft;
    private FrameLayout turnParentTopRight;
    private FrameLayout turnParentTopLeft;
    private LinearLayout boardLayout;
    private View indicatorBottomRight;
    private View indicatorBottomLeft;
    private View indicatorTopRight;
    private View indicatorTopLeft;
    private Button leaveTopRight;
    private Button leaveBottomRight;
    private Button leaveBottomLeft;
    private Button leaveTopLeft;
    private FrameLayout redBase;
    private FrameLayout greenBase;
    private FrameLayout yellowBase;
    private FrameLayout blueBase;
    private View trophyTopRight;
    private View trophyTopLeft;
    private View trophyBottomLeft;
    private View trophyBottomRight;
    private ProgressPieView progressTopLeft;
    private ProgressPieView progressTopRight;
    private ProgressPieView progressBottomLeft;
    private ProgressPieView progressBottomRight;
    /**
     * Rules and token state for the session. loadGameData creates it, so it is null until the view
     * exists and its data has been parsed.
     */
    private LocalGame gameModel;
    private GameView gameListener;
    /**
     * Idle-turn count captured by scheduleMissedMoveCheck. turnTimeout acts only while the model's
     * idle-turn count still equals it, so a timeout left over from a turn that has since moved on
     * does nothing.
     */
    private int turnNumber;
    /**
     * The latest particle systems from playStarBurst, kept so that stopStarBursts can halt them
     * when the fragment stops.
     */
    private ParticleSystem starBurst1;
    private ParticleSystem starBurst2;
    private ParticleSystem starBurst3;
    private ParticleSystem starBurst4;
    /**
     * Set by onStop when it stops the timer during a running game, so that onStart knows to
     * restart it. It is cleared again on restart.
     */
    private boolean wasRunning;
    /**
     * Handler that holds the pending turn timeout. It is null when no timeout is scheduled.
     */
    private Handler delayHandler;
    /**
     * Index of the player whose turn finishPrimaryMove or finishSecondaryMove starts after a
     * multiplayer move completes. -1 means none, and advanceTurn resets it to -1 at the start of
     * every turn.
     */
    private int pendingKillIndex;
    private boolean isMultiplayer;
    /**
     * True from the start of the dice animation until beginMoveSelection or the next advanceTurn
     * clears it. While it is false and the model reports a roll, each tick takes 33 ms off the
     * turn clock, and updateProgress may play warning sounds.
     */
    private boolean hasRolled;
    private ImageView nativeAdUnit;
    private ImageView floatClickableUnit;

    private final int defaultDuration = 250;
    private FrameLayout tutorialParent;
    private boolean isTutorial;
    /**
     * Index of the next tutorial hint, 0 to 6 in getTutorialText. Any value past 6 produces no
     * hint.
     */
    private int tutorialStep;
    /**
     * Board rotation in degrees. animateBoardRotation sets it to 90, 180 or 270, and it stays 0
     * when the local color is RED. Every corner lookup compares it with == against those exact
     * values, and any other value falls into the branch for 0.
     */
    private float boardRotation;
    /**
     * Written on the UI thread; onTimerTick reads each once per tick on the Timer thread.
     */
    private volatile BoardField movingToken;
    /**
     * Token moved after the primary one finishes, taken from pendingMove. It shares movingToken's
     * threading: set and cleared on the UI thread, read once per tick on the timer thread.
     */
    private volatile BoardField movingTokenSecondary;
    /**
     * A second move to animate after the selected one. onMove stores it when the model reports it,
     * or getLeadingMove picks it for the consecutive-roll penalty. While it is non-null,
     * finishPrimaryMove starts it instead of ending the turn, and checkTurnTimeout and
     * updateProgress treat the turn as busy.
     */
    private Move pendingMove;
    /**
     * Move whose token is animating. finishPrimaryMove applies it to the model, completeMove reads
     * it to decide on the smaller star burst, and completeMove then sets it back to null.
     */
    private Move selectedMove;
    private Move queuedMove;
    /**
     * Color of the token whose move last finished. Set in finishPrimaryMove and cleared once the
     * turn's moves are done.
     */
    private Player.PlayerColor lastMovedColor;
    private boolean restoring;
    /**
     * While true, onTimerTick does nothing and onDiceTap ignores taps, which also freezes the turn
     * clock. The exit and remove-player dialogs set it and their dismiss methods clear it;
     * onPause, onResume and setDialogShowing change it too.
     */
    private boolean dialogShowing;
    private Animator.AnimatorListener animationListener;
    /**
     * True from the start of the board rotation until startGame or restoreGame clears it. While it
     * is true, the drawing callback draws no tokens and onReady does not remap cell positions,
     * because positions read mid-rotation would not match the final layout.
     */
    private boolean rotating;
    /**
     * True from loadGameData until the first advanceTurn. While it is set, onPlayerTurn sends no
     * turn-change event.
     */
    private boolean awaitingTurn;
    private boolean resumeAfterStop;
    /**
     * Set when a non-human player's turn is shown with a roll pending, and used up at the next
     * human turn. As a result, maybeShowTutorialHint shows at most one hint each time play returns
     * to the human player.
     */
    private boolean tutorialPending;
    /**
     * True only while several movable tokens are highlighted and a tap must pick one. onCellTapped
     * ignores taps at other times, and every turn change clears the flag.
     */
    private boolean canMove;
    /**
     * Checked before a dice tap, a cell tap or a local multiplayer timeout is accepted.
     * advanceTurn and beginMoveSelection reset it to false.
     */
    private boolean tokenMovePending;
    /**
     * Read from the "ismultiplayerbutplaylocally" key. In finishGame it lets a multiplayer game
     * with no GameView listener show the game-over screen here.
     */
    boolean localMultiplayer;

    /**
     * Builds the exit-dialog callback and the empty animator listener that animateBoardRotation
     * attaches to every rotation.
     */
    public GameFragment(){
        exitDialogCallback = new ExitDialogCallback();
        animationListener = new EmptyAnimatorListener();
    }

    public void setGameListener(GameView listener){
        this.gameListener = listener;
    }

    public void setMultiplayer(boolean isMultiplayer){
        this.isMultiplayer = isMultiplayer;
    }

    public void setLocalColor(Player.PlayerColor localColor) {
        this.localColor = localColor;
    }

    /**
     * Called by gameEventListener.onMove; see pendingMove for how the stored move is used.
     */
    public void setPendingMove(Move move){
        this.pendingMove = move;
    }

    /**
     * When true, onViewCreated skips binding the ad views and then clears the flag again.
     */
    public void setRestoring(boolean restore){
        this.restoring = restore;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts an ad load each time the view is created. returnToMenu later calls showAd on the
        // same AdManager instance.
        AdManager.getInstance().loadAd();
        return inflater.inflate(R.layout.fragment_game,container,false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // The token size comes from dimension resources and is pushed into the shared bitmap cache
        // before the drawing view exists, so the first tokens drawn already use this screen's
        // size.
        int tokenHeight = getResources().getDimensionPixelSize(R.dimen.tokenHeight);
        int tokenWidth = getResources().getDimensionPixelSize(R.dimen.tokenWidth);
        TokenBitmapCache.getInstance().setHeight(tokenHeight);
        TokenBitmapCache.getInstance().setWidth(tokenWidth);

        FrameLayout boardParent = root.findViewById(R.id.drawingArea);
        boardLayout = root.findViewById(R.id.gameBoard);
        redBase = root.findViewById(R.id.redBase);
        greenBase = root.findViewById(R.id.greenBase);
        yellowBase = root.findViewById(R.id.yellowBase);
        blueBase = root.findViewById(R.id.blueBase);
        tutorialParent = root.findViewById(R.id.tutorialMsgParent_game);
        tutorialText = root.findViewById(R.id.text_tutorialMessageDialog);
        debugText = root.findViewById(R.id.debug_text);
        debugScroll = root.findViewById(R.id.debug_scroll);
        // The debug log area stays hidden during play.
        debugScroll.setVisibility(View.GONE);

        parentTopLeft = root.findViewById(R.id.parent_top_left);
        parentTopRight = root.findViewById(R.id.parent_top_right);
        parentBottomLeft = root.findViewById(R.id.parent_bottom_left);
        parentBottomRight = root.findViewById(R.id.parent_bottom_right);
        diceTopLeft = root.findViewById(R.id.dice_top_left);
        diceTopRight = root.findViewById(R.id.dice_top_right);
        diceBottomLeft = root.findViewById(R.id.dice_bottom_left);
        diceBottomRight = root.findViewById(R.id.dice_bottom_right);

        turnParentTopLeft = root.findViewById(R.id.turnIndicatorParent_topLeft);
        turnParentTopRight = root.findViewById(R.id.turnIndicatorParent_topRight);
        turnParentBottomLeft = root.findViewById(R.id.turnIndicatorParent_bottomLeft);
        turnParentBottomRight = root.findViewById(R.id.turnIndicatorParent_bottomRight);
        indicatorTopLeft = root.findViewById(R.id.turnIndicator_topLeft);
        indicatorTopRight = root.findViewById(R.id.turnIndicator_topRight);
        indicatorBottomLeft = root.findViewById(R.id.turnIndicator_bottomLeft);
        indicatorBottomRight = root.findViewById(R.id.turnIndicator_bottomRight);

        // Every player panel and turn indicator starts hidden. showPlayerInfo reveals only the
        // corners that hold a player, after the board has scaled in, and showTurnIndicator
        // controls the indicators from then on.
        parentTopLeft.setVisibility(View.GONE);
        parentTopRight.setVisibility(View.GONE);
        parentBottomLeft.setVisibility(View.GONE);
        parentBottomRight.setVisibility(View.GONE);
        turnParentTopLeft.setVisibility(View.GONE);
        turnParentTopRight.setVisibility(View.GONE);
        turnParentBottomLeft.setVisibility(View.GONE);
        turnParentBottomRight.setVisibility(View.GONE);

        trophyTopLeft = root.findViewById(R.id.trophyView_topLeft);
        nameTopLeft = root.findViewById(R.id.playerName_topLeft);
        leaveTopLeft = root.findViewById(R.id.leave_topLeft);
        diceDialogTopLeft = root.findViewById(R.id.diceDialog_topLeft);
        diceParentTopLeft = root.findViewById(R.id.dice_top_left_parent);
        progressTopLeft = root.findViewById(R.id.progressPieView_top_left);
        dpTopLeft = root.findViewById(R.id.playerDp_top_left);
        leftTextTopLeft = root.findViewById(R.id.leftText_topLeft);

        trophyTopRight = root.findViewById(R.id.trophyView_topRight);
        nameTopRight = root.findViewById(R.id.playerName_topRight);
        leaveTopRight = root.findViewById(R.id.leave_topRight);
        diceDialogTopRight = root.findViewById(R.id.diceDialog_topRight);
        diceParentTopRight = root.findViewById(R.id.dice_top_right_parent);
        progressTopRight = root.findViewById(R.id.progressPieView_top_right);
        dpTopRight = root.findViewById(R.id.playerDp_top_right);
        leftTextTopRight = root.findViewById(R.id.leftText_topRight);

        trophyBottomLeft = root.findViewById(R.id.trophyView_bottomLeft);
        nameBottomLeft = root.findViewById(R.id.playerName_bottomLeft);
        leaveBottomLeft = root.findViewById(R.id.leave_bottomLeft);
        diceDialogBottomLeft = root.findViewById(R.id.diceDialog_bottomLeft);
        diceParentBottomLeft = root.findViewById(R.id.dice_bottom_left_parent);
        progressBottomLeft = root.findViewById(R.id.progressPieView_bottom_left);
        dpBottomLeft = root.findViewById(R.id.playerDp_bottom_left);
        leftTextBottomLeft = root.findViewById(R.id.leftText_bottomLeft);

        trophyBottomRight = root.findViewById(R.id.trophyView_bottomRight);
        nameBottomRight = root.findViewById(R.id.playerName_bottomRight);
        leaveBottomRight = root.findViewById(R.id.leave_bottomRight);
        diceDialogBottomRight = root.findViewById(R.id.diceDialog_bottomRight);
        diceParentBottomRight = root.findViewById(R.id.dice_bottom_right_parent);
        progressBottomRight = root.findViewById(R.id.progressPieView_bottom_right);
        dpBottomRight = root.findViewById(R.id.playerDp_bottom_right);
        leftTextBottomRight = root.findViewById(R.id.leftText_bottomRight);

        // The dice areas and leave buttons share one click listener, and the avatars use the
        // long-click listener. Both end in handleGameButton, which dispatches on the view id.
        diceParentBottomLeft.setOnClickListener(clickListener);
        diceParentTopLeft.setOnClickListener(clickListener);
        diceParentTopRight.setOnClickListener(clickListener);
        diceParentBottomRight.setOnClickListener(clickListener);

        dpTopLeft.setOnLongClickListener(longClickListener);
        dpTopRight.setOnLongClickListener(longClickListener);
        dpBottomLeft.setOnLongClickListener(longClickListener);
        dpBottomRight.setOnLongClickListener(longClickListener);

        leaveBottomRight.setOnClickListener(clickListener);
        leaveTopLeft.setOnClickListener(clickListener);
        leaveBottomLeft.setOnClickListener(clickListener);
        leaveTopRight.setOnClickListener(clickListener);

        // The DrawingView sits in the drawing area and draws the tokens. boardCallbacks feeds it
        // the model and turns finger lifts into cell taps.
        boardView = new DrawingView(getContext());
        boardView.setCallBacks(boardCallbacks);
        boardParent.addView(boardView);
        boolean hasShownCb = false;

        if(!hasShownCb || restoring) {
            trophyBottomLeft.setVisibility(View.GONE);
            trophyBottomRight.setVisibility(View.GONE);
            trophyTopLeft.setVisibility(View.GONE);
            trophyTopRight.setVisibility(View.GONE);
            leaveBottomLeft.setVisibility(View.GONE);
            leaveBottomRight.setVisibility(View.GONE);
            leaveTopLeft.setVisibility(View.GONE);
            leaveTopRight.setVisibility(View.GONE);
            leftTextTopLeft.setVisibility(View.GONE);
            leftTextTopRight.setVisibility(View.GONE);
            leftTextBottomLeft.setVisibility(View.GONE);
            leftTextBottomRight.setVisibility(View.GONE);
            // Both views stay hidden for now. resizeBoard makes the board visible as it scales in,
            // and startGame or restoreGame shows the drawing view.
            boardLayout.setVisibility(View.INVISIBLE);
            boardView.setVisibility(View.INVISIBLE);
            // The order matters here. mapCells must fill cellLayouts before fitBoardToScreen,
            // whose resize may clear cell backgrounds. loadGameData must build gameModel and set
            // isTutorial and the rotation before the tutorial check and before the scale-in
            // callback that reads them.
            this.mapCells(root);
            loadGameData();
            if (isTutorial) {
                showTutorialDialog();
            }
            // Passing false makes the end of the scale-in call startGame rather than restoreGame.
            this.fitBoardToScreen(false);

            // A restored view clears the flag and skips the ad views. A fresh view binds the
            // native ad image and the clickable float unit. The host activity must be a LudoMenu,
            // or these casts throw ClassCastException.
            if (restoring)
                restoring = false;
            else {
                nativeAdUnit = root.findViewById(R.id.nativeNClickableUnit);
                floatClickableUnit = root.findViewById(R.id.floatClickableUnit);
                floatClickableUnit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((LudoMenu) getActivity()).onFloatUnitClick(FloatTags.floatSlot3334);
                    }
                });
                ((LudoMenu) getActivity()).setAdImage(nativeAdUnit);
                ((LudoMenu) getActivity()).loadImageInto(floatClickableUnit, FloatTags.floatSlot3334);

            }
        }
    }

    /**
     * Sets dialogShowing, which pauses onTimerTick and dice taps, and records in resumeAfterStop
     * whether the flag was already on. onResume() clears the flag only if this method turned it on, so a
     * dialog that was already open keeps the game paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(dialogShowing){
            this.resumeAfterStop = true;
        }
        else {
            dialogShowing = true;
        }
    }

    /**
     * Counterpart of onPause(): the flag is cleared only when onPause() set it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(resumeAfterStop)
            resumeAfterStop = false;
        else
            dialogShowing = false;
    }

    /**
     * While a game runs, the timer is stopped and wasRunning lets onStart() restart it. Otherwise the
     * pending turn timeout and the star bursts are stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(gameModel != null && gameModel.hasMultiplePlayersActive()) {
            if(isMultiplayer && gameListener != null)
                gameListener.hideBoard();
            wasRunning = true;
            cancelTimer();
        }
        else {
            this.cancelTurnTimeout();
            this.stopStarBursts();
        }
    }

    /**
     * Restarts the tick timer when onStop stopped it during a running game. wasRunning is cleared
     * so that the restart happens once per stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(gameModel != null && wasRunning) {
            wasRunning = false;
            startTimer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is cancelled before the static maps are removed, so no new tick is scheduled
        // against them, and onTimerTick checks cellLocations for null before building a path. The
        // maps hold views from this layout, so they are cleared and nulled along with it.
        cancelTimer();
        TokenBitmapCache.getInstance().release();
        if(cellLayouts != null){
            cellLayouts.clear();
            cellLayouts = null;
        }
        if(cellLocations != null){
            cellLocations.clear();
            cellLocations = null;
        }
    }

    /**
     * Picks the rotation that brings the local color's corner to the bottom left, as the tables in
     * showPlayerInfo confirm: GREEN 270, YELLOW 180, BLUE 90. RED needs no turn, so no animation
     * runs, boardRotation stays 0 and rotating stays false.
     */
    private void rotateBoardTo(Player.PlayerColor color) {
        switch(color) {
            case GREEN:
                animateBoardRotation(270f);
                break;
            case YELLOW:
                animateBoardRotation(180f);
                break;
            case BLUE:
                animateBoardRotation(90f);
                break;
            default:
                break;
        }
    }

    /**
     * boardRotation takes the final angle at once, before the 100 ms animation ends, so corner
     * lookups during the spin already use it. The animation always starts from 0. rotating is set
     * here and cleared by startGame or restoreGame, not by the listener, which is empty.
     */
    private void animateBoardRotation(float rotateTo) {
        boardRotation = rotateTo;
        ObjectAnimator animator = ObjectAnimator.ofFloat(boardLayout,
                LinearLayout.ROTATION,0, rotateTo);
        animator.setDuration(100);
        animator.addListener(animationListener);
        rotating = true;
        animator.start();
    }

    /**
     * Hides the board, then waits through post until layout has run so the window size can be
     * read. The board becomes a square whose side is the shorter screen dimension, or 75% of it on
     * screens that isTabletScreen accepts. For example, 1400 by 2240 px at density 2 is 700 dp
     * wide, so the side becomes 1400 * 75 / 100 = 1050 px.
     */
    private void fitBoardToScreen(final boolean animate) {
        this.boardLayout.setVisibility(View.INVISIBLE);
        this.boardLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted runnable may run after the fragment has detached, so it
                        // checks getContext first.
                        if (getContext() != null) {
                            DisplayMetrics dm = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int screenWidth = dm.widthPixels;
                            int screenHeight = dm.heightPixels;
                            // Example: 1080 by 1920 px at density 3 is 360 dp wide, which is below
                            // 600, so the side stays 1080 px.
                            int finalHeight = Math.min(screenWidth, screenHeight);
                            if (isTabletScreen(dm)) {
                                finalHeight = finalHeight * 75 / 100;
                            }
                            resizeBoard(finalHeight, animate);
                        }
                    }
                }
        );
    }

    /**
     * True only when the shorter side in dp is above 600 and below 770. A side of exactly 600 dp,
     * or one of 800 dp, gives false.
     */
    private boolean isTabletScreen(DisplayMetrics dm) {
        float density = dm.density;
        float dpHeight = dm.heightPixels / density;
        float dpWidth = dm.widthPixels / density;
        return Math.min(dpWidth, dpHeight) > 600 ? Math.min(dpWidth, dpHeight) < 770 : false;
    }

    /**
     * A roll starts only when there is a current player, hasMultiplePlayersActive holds, no dialog
     * is showing, the current player is human and a roll is pending. In multiplayer the current
     * color must also be localColor, and no token move may be pending.
     */
    private void onDiceTap() {

        if (this.gameModel.getCurrentPlayerIndex() == -1) {
            if (isMultiplayer) {

            }
        }

        if (this.gameModel.getCurrentPlayerIndex() > -1) {

            if (gameModel.hasMultiplePlayersActive() && !dialogShowing) {

                Player current = gameModel.getCurrentPlayer();

                if(current != null && current.getPlayerType().equals(Player.PlayerType.NORMAL)) {
                    if(gameModel.isRollPending()) {
                        if (!this.isMultiplayer)
                            rollDice();
                        else {
                            if (current.getPlayerColor().equals(localColor)) {
                                if (!tokenMovePending) {
                                    tokenMovePending = false;
                                    rollDice();
                                }
                            }
                        }
                    }
                }
            }
        }
        else{
            // A current index of -1 means the model has no current player yet.
            ToastHelper.getInstance().showToast(getContext(), "Game has not started yet.", false);
        }
    }

    /**
     * Parses the JSON string under the "data" argument and builds a fresh model. A multiplayer
     * flag set through setMultiplayer wins, because the JSON flags are read only while it is still
     * false. On a JSONException the trace is printed and the remaining setup is skipped.
     */
    private void loadGameData() {
        try {
            int aiCount = 0;
            JSONObject data = new JSONObject(getArguments().getString("data"));
            isTutorial = data.optBoolean("isTutorial", false);
            if(!isMultiplayer) {
                isMultiplayer = data.optBoolean("isMultiplayer", false);
                localMultiplayer = data.optBoolean("ismultiplayerbutplaylocally", false);
            }

            Gson gson = new Gson();
            Player[] players = gson.fromJson(data.getString("players"), Player[].class);
            // Clears any token animation and second move left over from an earlier load. It also
            // sets awaitingTurn, so no turn change is broadcast before the first turn begins.
            movingToken = null;
            movingTokenSecondary = null;
            pendingMove = null;
            awaitingTurn = true;

            // Offline, the first entry of the players array is the local player. In multiplayer a
            // color from setLocalColor is kept, and the first player is used only when none was
            // set.
            if(!isMultiplayer) {
                if (players != null && players.length > 0) {
                    localColor = players[0].getPlayerColor();
                }
                else if (localColor == null) {
                    localColor = players[0].getPlayerColor();
                }
            }
            else if(localColor == null) {
                localColor = players[0].getPlayerColor();
            }
            tutorialPending = true;
            hideEndGameViews();
            // The rotation is chosen before any panel is filled, because showPlayerInfo and every
            // other corner table read boardRotation.
            rotateBoardTo(this.localColor);
            gameModel = new LocalGame(isMultiplayer);
            gameModel.setTurnCount(0);

            if(players != null){

                for(Player player : players){
                    if(player.getPlayerType().equals(Player.PlayerType.AI)){
                        aiCount++;
                    }
                    // Every player starts at the last standing, which is the player count; with
                    // four players each starts at 4. completeMove later overwrites it with the
                    // finishing rank, and onPlayerLeft moves the remaining players up.
                    player.setRoundStanding(players.length);
                    this.addPlayer(player);
                }
            }
            // Mode index: 3 for multiplayer or local multiplayer, 2 when the turn-skip timer
            // preference is on, otherwise 1. Mode 1 hides the progress pies. Offline turn timeouts
            // and removing players by long-pressing an avatar work only in mode 2.
            if(isMultiplayer){
                gameModel.setSelectedIndex(3);
            }
            else if(localMultiplayer){
                gameModel.setSelectedIndex(3);
            }
            else if (GamePreferences.getInstance().isTurnSkipTimer()) {
                gameModel.setSelectedIndex(2);
            }
            else{
                gameModel.setSelectedIndex(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the trophies and leave buttons, which appear only once players finish.
     */
    private void hideEndGameViews() {
        trophyBottomLeft.setVisibility(View.GONE);
        trophyBottomRight.setVisibility(View.GONE);
        trophyTopLeft.setVisibility(View.GONE);
        trophyTopRight.setVisibility(View.GONE);
        leaveBottomRight.setVisibility(View.GONE);
        leaveBottomLeft.setVisibility(View.GONE);
        leaveTopLeft.setVisibility(View.GONE);
        leaveTopRight.setVisibility(View.GONE);

    }

    /**
     * The game starts only after the scale-in animation plus 200 ms, with the player panels filled
     * first. Each step is skipped if getContext() returns null by then.
     */
    private void resizeBoard(int size, final boolean animate) {
        // The cast requires the board's parent to be a FrameLayout. Width and height get the same
        // size, so the board is square.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) boardLayout.getLayoutParams();
        params.height = size;
        params.width = size;
        this.boardLayout.setLayoutParams(params);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_enter);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(getContext() != null) {
                    // The AnimationListener runs on the UI thread, so this Handler posts back to
                    // that thread. The game starts 200 ms after the scale-in ends.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() != null) {
                                // Fills the corner panels now that boardRotation is final, then
                                // starts or resumes the game depending on the animate flag.
                                for (Player player : gameModel.getPlayers()) {
                                    showPlayerInfo(player);
                                }
                                if (animate) {
                                    restoreGame();
                                } else {
                                    startGame();
                                }
                            }
                        }
                    }, 200);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Offline, the value returned by showSafeZone decides whether clearStartCellBackgrounds
        // runs. Multiplayer always keeps the backgrounds.
        if(!isMultiplayer && !GamePreferences.getInstance().showSafeZone(getContext()))
            clearStartCellBackgrounds();
        // Calling setAnimation while the view turns visible plays the scale-in, and its end
        // triggers the listener above.
        boardLayout.setAnimation(animation);
        boardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the backgrounds of cells 9, 22, 35 and 48, which lie 13 apart in the mapCells
     * numbering. Each of these cells must be present in cellLayouts, or get returns null and the
     * call throws.
     */
    private void clearStartCellBackgrounds(){
        cellLayouts.get(9).setBackground(null);
        cellLayouts.get(22).setBackground(null);
        cellLayouts.get(35).setBackground(null);
        cellLayouts.get(48).setBackground(null);
    }

    /**
     * Public, so callers can add a player to the model directly. loadGameData calls it once for
     * each player in the data.
     */
    public void addPlayer(Player player){
        gameModel.addPlayer(player);
    }

    /**
     * Shows the player's corner panel with avatar, name and a dice-box background. In all four
     * tables the colors keep the clockwise order GREEN, YELLOW, BLUE, RED, and the color the board
     * was rotated for lands at the bottom left. Left corners use the _left dice drawables and
     * right corners the _right ones. hidePlayerInfo, showTurnIndicator, playerAtCorner and the
     * other corner switches use the same mapping.
     */
    private void showPlayerInfo(Player player) {

        if (boardRotation == 270f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    this.dpBottomLeft.setBackgroundResource(R.drawable.green_player_bg);
                    GameImages.loadAvatar(getContext(),dpBottomLeft,player.getImageResource());
                    this.diceDialogBottomLeft.setBackgroundResource(R.drawable.green_left);
                    this.nameBottomLeft.setText(player.getName());
                    break;
                case YELLOW:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    this.dpTopLeft.setBackgroundResource(R.drawable.yellow_player_bg);
                    GameImages.loadAvatar(getContext(),dpTopLeft,player.getImageResource());
                    this.diceDialogTopLeft.setBackgroundResource(R.drawable.yellow_left);
                    this.nameTopLeft.setText(player.getName());
                    break;
                case RED:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    this.dpBottomRight.setBackgroundResource(R.drawable.red_player_bg);
                    GameImages.loadAvatar(getContext(),dpBottomRight,player.getImageResource());
                    this.diceDialogBottomRight.setBackgroundResource(R.drawable.red_right);
                    this.nameBottomRight.setText(player.getName());
                    break;
                case BLUE:
                    parentTopRight.setVisibility(View.VISIBLE);
                    this.dpTopRight.setBackgroundResource(R.drawable.blue_player_bg);
                    GameImages.loadAvatar(getContext(),dpTopRight,player.getImageResource());
                    this.diceDialogTopRight.setBackgroundResource(R.drawable.blue_right);
                    this.nameTopRight.setText(player.getName());
                    break;
            }
        }
        else if (boardRotation == 180f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    this.dpBottomRight.setBackgroundResource(R.drawable.green_player_bg);
                    GameImages.loadAvatar(getContext(),dpBottomRight,player.getImageResource());
                    this.diceDialogBottomRight.setBackgroundResource(R.drawable.green_right);
                    this.nameBottomRight.setText(player.getName());
                    break;
                case YELLOW:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    this.dpBottomLeft.setBackgroundResource(R.drawable.yellow_player_bg);
                    GameImages.loadAvatar(getContext(),dpBottomLeft,player.getImageResource());
                    this.diceDialogBottomLeft.setBackgroundResource(R.drawable.yellow_left);
                    this.nameBottomLeft.setText(player.getName());
                    break;
                case RED:
                    parentTopRight.setVisibility(View.VISIBLE);
                    this.dpTopRight.setBackgroundResource(R.drawable.red_player_bg);
                    GameImages.loadAvatar(getContext(),dpTopRight,player.getImageResource());
                    this.diceDialogTopRight.setBackgroundResource(R.drawable.red_right);
                    this.nameTopRight.setText(player.getName());
                    break;
                case BLUE:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    this.dpTopLeft.setBackgroundResource(R.drawable.blue_player_bg);
                    GameImages.loadAvatar(getContext(),dpTopLeft,player.getImageResource());
                    this.diceDialogTopLeft.setBackgroundResource(R.drawable.blue_left);
                    this.nameTopLeft.setText(player.getName());
                    break;
            }
        }
        else if (boardRotation == 90f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    parentTopRight.setVisibility(View.VISIBLE);
                    this.dpTopRight.setBackgroundResource(R.drawable.green_player_bg);
                    GameImages.loadAvatar(getContext(),dpTopRight,player.getImageResource());
                    this.diceDialogTopRight.setBackgroundResource(R.drawable.green_right);
                    this.nameTopRight.setText(player.getName());
                    break;
                case YELLOW:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    this.dpBottomRight.setBackgroundResource(R.drawable.yellow_player_bg);
                    GameImages.loadAvatar(getContext(),dpBottomRight,player.getImageResource());
                    this.diceDialogBottomRight.setBackgroundResource(R.drawable.yellow_right);
                    this.nameBottomRight.setText(player.getName());
                    break;
                case RED:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    this.dpTopLeft.setBackgroundResource(R.drawable.red_player_bg);
                    GameImages.loadAvatar(getContext(),dpTopLeft,player.getImageResource());
                    this.diceDialogTopLeft.setBackgroundResource(R.drawable.red_left);
                    this.nameTopLeft.setText(player.getName());
                    break;
                case BLUE:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    this.dpBottomLeft.setBackgroundResource(R.drawable.blue_player_bg);
                    GameImages.loadAvatar(getContext(),dpBottomLeft,player.getImageResource());
                    this.diceDialogBottomLeft.setBackgroundResource(R.drawable.blue_left);
                    this.nameBottomLeft.setText(player.getName());
                    break;
            }
        }
        else {
            switch (player.getPlayerColor()) {
                case GREEN:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    this.dpTopLeft.setBackgroundResource(R.drawable.green_player_bg);
                    GameImages.loadAvatar(getContext(),dpTopLeft,player.getImageResource());
                    this.diceDialogTopLeft.setBackgroundResource(R.drawable.green_left);
                    this.nameTopLeft.setText(player.getName());
                    break;
                case YELLOW:
                    parentTopRight.setVisibility(View.VISIBLE);
                    this.dpTopRight.setBackgroundResource(R.drawable.yellow_player_bg);
                    GameImages.loadAvatar(getContext(),dpTopRight,player.getImageResource());
                    this.diceDialogTopRight.setBackgroundResource(R.drawable.yellow_right);
                    this.nameTopRight.setText(player.getName());
                    break;
                case BLUE:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    this.dpBottomRight.setBackgroundResource(R.drawable.blue_player_bg);
                    GameImages.loadAvatar(getContext(),dpBottomRight,player.getImageResource());
                    this.diceDialogBottomRight.setBackgroundResource(R.drawable.blue_right);
                    this.nameBottomRight.setText(player.getName());
                    break;
                case RED:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    this.dpBottomLeft.setBackgroundResource(R.drawable.red_player_bg);
                    GameImages.loadAvatar(getContext(),dpBottomLeft,player.getImageResource());
                    this.diceDialogBottomLeft.setBackgroundResource(R.drawable.red_left);
                    this.nameBottomLeft.setText(player.getName());
                    break;
            }
        }
    }

    /**
     * Called from the remove-player dialog. The turn holder is recorded before the removal and its
     * index looked up again by color afterwards, so the result does not depend on how the model
     * renumbers its list. If the removed player held the turn, the next player in order takes it
     * and advanceTurn starts that turn.
     */
    private void removePlayer(Player player) {

        if(gameModel != null && player != null) {
            clearPlayerHighlights(player);
            int removedPlayerIndex = gameModel.indexOfPlayer(player.getPlayerColor());
            Player currentPlayer = null;
            Player handOverTo = null;
            if (gameModel.getCurrentPlayerIndex() == removedPlayerIndex) {
                handOverTo = gameModel.getPlayerAt(gameModel.nextPlayerIndex(removedPlayerIndex));
            } else {
                currentPlayer = gameModel.getCurrentPlayer();
            }
            hidePlayerInfo(player);
            gameModel.removePlayer(player);
            if (handOverTo != null) {
                gameModel.setCurrentPlayerIndex(gameModel.indexOfPlayer(handOverTo.getPlayerColor()));
                advanceTurn(handOverTo);
            } else if (currentPlayer != null) {
                gameModel.setCurrentPlayerIndex(gameModel.indexOfPlayer(currentPlayer.getPlayerColor()));
            }
        }
    }

    /**
     * Hides the player's corner panel, using the same color-to-corner table as showPlayerInfo.
     */
    private void hidePlayerInfo(Player player) {
        if (boardRotation == 270f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    parentBottomLeft.setVisibility(View.GONE);
                    break;
                case YELLOW:
                    parentTopLeft.setVisibility(View.GONE);
                    break;
                case RED:
                    parentBottomRight.setVisibility(View.GONE);
                    break;
                case BLUE:
                    parentTopRight.setVisibility(View.GONE);
                    break;
            }
        }
        else if (boardRotation == 180f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    parentBottomRight.setVisibility(View.GONE);
                    break;
                case YELLOW:
                    parentBottomLeft.setVisibility(View.GONE);
                    break;
                case RED:
                    parentTopRight.setVisibility(View.GONE);
                    break;
                case BLUE:
                    parentTopLeft.setVisibility(View.GONE);
                    break;
            }
        }
        else if (boardRotation == 90f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    parentTopRight.setVisibility(View.GONE);
                    break;
                case YELLOW:
                    parentBottomRight.setVisibility(View.GONE);
                    break;
                case RED:
                    parentTopLeft.setVisibility(View.GONE);
                    break;
                case BLUE:
                    parentBottomLeft.setVisibility(View.GONE);
                    break;
            }
        }
        else {
            switch (player.getPlayerColor()) {
                case GREEN:
                    parentTopLeft.setVisibility(View.GONE);
                    break;
                case YELLOW:
                    parentTopRight.setVisibility(View.GONE);
                    break;
                case RED:
                    parentBottomLeft.setVisibility(View.GONE);
                    break;
            case BLUE:
                parentBottomRight.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Dispatches by view id. Corners are numbered 1 top left, 2 top right, 3 bottom left and 4
     * bottom right, the numbering playerAtCorner expects. It returns false for any other id, and
     * the long-click listener returns that value, so the long press is then not consumed.
     */
    private boolean handleGameButton(View v){
        boolean consumed = true;
        switch (v.getId()){
            case R.id.leave_topLeft:
                onLeaveGame();
                break;
            case R.id.playerDp_top_left:
                onPlayerAvatarClick(1);
                break;
            case R.id.dice_top_left_parent:
                onDiceTap();
                break;
            case R.id.leave_topRight:
                onLeaveGame();
                break;
            case R.id.playerDp_top_right:
                onPlayerAvatarClick(2);
                break;
            case R.id.dice_top_right_parent:
                onDiceTap();
                break;
            case R.id.playerDp_bottom_left:
                onPlayerAvatarClick(3);
                break;
            case R.id.leave_bottomLeft:
                onLeaveGame();
                break;
            case R.id.dice_bottom_left_parent:
                onDiceTap();
                break;
            case R.id.playerDp_bottom_right:
                onPlayerAvatarClick(4);
                break;
            case R.id.leave_bottomRight:
                onLeaveGame();
                break;
            case R.id.dice_bottom_right_parent:
                onDiceTap();
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    /**
     * Acts only in mode 2, and only for a human player found at that corner. With exactly two
     * players the exit flow runs instead of the removal dialog; with more, the dialog asks whether
     * to remove that player.
     */
    private void onPlayerAvatarClick(int corner) {
        if(gameModel.getSelectedIndex() == 2) {
            Player player = playerAtCorner(corner);
            if(player != null){
                if(!player.getPlayerType().equals(Player.PlayerType.AI)) {
                    if(gameModel.getPlayers().size() == 2){
                        onExitRequested();
                    }
                    else {
                        this.showPlayerDialog(player);
                    }
                }
            }
        }
    }

    /**
     * Any earlier exit dialog is dismissed first so that only one is tracked. Setting
     * dialogShowing pauses the ticks while the dialog is open.
     */
    private void showExitDialog(){
        dismissExitDialog();
        exitDialog = new ExitDialog(getContext(), 1);
        exitDialog.setListener(exitDialogCallback);
        exitDialog.show();
        dialogShowing = true;
    }

    /**
     * Clears dialogShowing whether or not a dialog was open, so this also resumes ticks paused
     * through setDialogShowing or onPause.
     */
    private void dismissExitDialog(){
        if(exitDialog != null){
            if(exitDialog.isShowing()){
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
        dialogShowing = false;
    }

    /**
     * Follows the same pattern as showExitDialog: any open removal dialog is dismissed first, and
     * the ticks pause while the new one shows.
     */
    private void showPlayerDialog(Player player){
        dismissPlayerDialog();
        playerDialog = new RemovePlayerDialog(getContext(),1);
        playerDialog.setPlayer(player);
        playerDialog.setListener(playerDialogCallback);
        playerDialog.show();
        dialogShowing = true;
    }

    private void dismissPlayerDialog() {
        if(playerDialog != null){
            if(playerDialog.isShowing()){
                playerDialog.dismiss();
            }
            playerDialog = null;
        }
        dialogShowing = false;
    }

    /**
     * Inverse of the showPlayerInfo corner table; for example, at rotation 90 corner 1, the top
     * left, holds RED. Returns null for a corner outside 1 to 4, or for a color with no player in
     * the model.
     */
    private Player playerAtCorner(int corner){
        Player.PlayerColor playerColor = null;
        Player ret = null;
        if(boardRotation == 90f){
            switch (corner){
                case 1:
                    playerColor = Player.PlayerColor.RED;
                    break;
                case 2:
                    playerColor = Player.PlayerColor.GREEN;
                    break;
                case 3:
                    playerColor = Player.PlayerColor.BLUE;
                    break;
                case 4:
                    playerColor = Player.PlayerColor.YELLOW;
                    break;
            }
        }
        else if(boardRotation == 180f){
            switch (corner){
                case 1:
                    playerColor = Player.PlayerColor.BLUE;
                    break;
                case 2:
                    playerColor = Player.PlayerColor.RED;
                    break;
                case 3:
                    playerColor = Player.PlayerColor.YELLOW;
                    break;
                case 4:
                    playerColor = Player.PlayerColor.GREEN;
                    break;
            }
        }
        else if(boardRotation == 270f){
            switch (corner){
                case 1:
                    playerColor = Player.PlayerColor.YELLOW;
                    break;
                case 2:
                    playerColor = Player.PlayerColor.BLUE;
                    break;
                case 3:
                    playerColor = Player.PlayerColor.GREEN;
                    break;
                case 4:
                    playerColor = Player.PlayerColor.RED;
                    break;
            }
        }
        else{
            switch (corner){
                case 1:
                    playerColor = Player.PlayerColor.GREEN;
                    break;
                case 2:
                    playerColor = Player.PlayerColor.YELLOW;
                    break;
                case 3:
                    playerColor = Player.PlayerColor.RED;
                    break;
                case 4:
                    playerColor = Player.PlayerColor.BLUE;
                    break;
            }
        }
        if(playerColor != null){
            ret = gameModel.findPlayer(playerColor);
        }
        return ret;
    }

    /**
     * Leaving is handed to the GameView listener. With no listener, the button does nothing.
     */
    private void onLeaveGame(){
        if(this.gameListener != null){
            gameListener.onGameEnd();
        }
    }

    /**
     * Starts a new game after the scale-in. The model's listener is attached only now, so any
     * events raised while loadGameData added players do not reach gameEventListener.
     */
    public void startGame() {
        gameModel.setListener(gameEventListener);
        // rollCount doubles as the next finishing rank. completeMove gives the finisher the
        // current value and then increments it, so the first player home gets 1 and the second
        // gets 2.
        gameModel.setRollCount(1);

        if(gameModel.getSelectedIndex() == 1){
            progressTopLeft.setVisibility(View.GONE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressBottomLeft.setVisibility(View.GONE);
        }

        // Multiplayer passes index 0 to applyRoll; offline games pass the local player's index.
        if(isMultiplayer){
            gameModel.applyRoll(0);
        }
        else{
            gameModel.applyRoll(gameModel.indexOfPlayer(this.localColor));
        }

        // Cell positions are read here, after the scale-in has laid the board out at its final
        // size and rotation. The token positions are then refreshed from them.
        mapCellLocations();
        gameModel.refreshTokenPositions();
        rotating = false;
        boardView.setVisibility(View.VISIBLE);
        startTimer();
        // With a null player, endTurn skips the turn-end checks and just calls advanceTurn for the
        // model's current player, which begins the first turn.
        endTurn(null, false);
    }

    /**
     * Resumes a game whose model already holds state, choosing a step from the saved flags. A
     * completed roll with no extra turn and hasRolled set goes to beginMoveSelection, and an extra
     * turn with nothing moving goes to selectMoves. A token caught mid-animation is finished at
     * once by finishPrimaryMove or finishSecondaryMove rather than animated again. Nothing happens
     * when the model has no current player.
     */
    public void restoreGame(){
        gameModel.setListener(gameEventListener);
        if(gameModel.getSelectedIndex() == 1) {
            progressTopRight.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressBottomLeft.setVisibility(View.GONE);
            progressTopLeft.setVisibility(View.GONE);
        }

        Player current = gameModel.getCurrentPlayer();
        if(current != null) {
            showTurnIndicator(current);
            // Trophies and "left" labels are redrawn for players who finished or left before the
            // restore.
            handleCompletedPlayers();
            handleLeftPlayers();
            mapCellLocations();
            if (!gameModel.isRollPending() && !gameModel.isExtraTurn() && hasRolled)
                beginMoveSelection();
            else if (!gameModel.isRollPending() && gameModel.isExtraTurn() && movingToken == null)
                selectMoves();
            else if(movingToken != null) {
                finishPrimaryMove();
            }
            else if(movingTokenSecondary != null){
                finishSecondaryMove();
            }
            gameModel.refreshTokenPositions();
            rotating = false;
            boardView.setVisibility(View.VISIBLE);
            this.startTimer();
        }
    }

    /**
     * Redraws the trophy and hides the dice panel for every player in the COMPLETED state.
     */
    private void handleCompletedPlayers(){
        for(Player player : gameModel.getPlayers()){
            if(player.getPlayerState().equals(Player.PlayerState.COMPLETED)){
                this.markFinished(player);
            }
        }
    }

    /**
     * Shows the "left" label for every player in the LEFT state; markLeft sets that state again,
     * which leaves it unchanged.
     */
    private void handleLeftPlayers(){
        for(Player player : gameModel.getPlayers()){
            if(player.getPlayerState().equals(Player.PlayerState.LEFT)){
                this.markLeft(player);
            }
        }
    }

    /**
     * cancelTimer runs first, so a second call never leaves two timers ticking. A cancelled Timer
     * cannot be reused, hence the new one. Ticks start at once and repeat at a fixed rate of 33
     * ms, about 30 per second.
     */
    private void startTimer() {
        cancelTimer();
        if (tickTimer == null) {
            tickTimer = new Timer();
        }
        tickTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 0, 33);
    }

    /**
     * Runs on the Timer thread about every 33 ms. All view work is posted with runOnUiThread, but
     * the moving tokens are stepped right here; movingToken and movingTokenSecondary, which the UI
     * thread sets and clears, are volatile and read once per tick. Nothing happens while
     * dialogShowing is set or the model is paused, and that also freezes the turn countdown.
     */
    private void onTimerTick(){

        if(!dialogShowing && !gameModel.isPaused() && this.getActivity() != null && getContext() != null) {

            if (gameModel.hasMultiplePlayersActive()) {

                // The turn clock starts at 15000 ms in advanceTurn and loses 33 per tick while the
                // model reports a roll and hasRolled is false. An untouched turn therefore runs
                // out after 455 ticks, because 15000 - 455 * 33 = -15 is the first value below 1,
                // which is roughly 15 s of unpaused time.
                if (gameModel.isRolled()) {
                    if (!hasRolled)
                        gameModel.setTurnCount(gameModel.getTurnCount() - 33);

                    // The timeout check needs the UI thread. It tests isRolled again because the
                    // state may have changed before the post runs.
                    this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() != null && gameModel.isRolled()) {
                                checkTurnTimeout();
                            }
                        }
                    });
                }

                // Posted on every tick. For an AI whose roll is pending it calls rollDice, so AI
                // turns need no tap.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getContext() != null) {
                            Player player = gameModel.getCurrentPlayer();
                            if (player != null) {
                                if (player.getPlayerType().equals(Player.PlayerType.AI) && gameModel.isRollPending()) {
                                    rollDice();
                                }
                            }
                        }
                    }
                });

                // The moving token advances along a pixel path, one step per tick. getSpawnIndex
                // and getPreviousIndex hold its current x and y. getRoutes is the pixel path to
                // the next cell. getHomeDistance is the position within that path, -1 before the
                // path is built. getStepCount is the index of the target cell in getNeighbors, -1
                // before the first step. The UI thread may clear the field while a tick runs (a
                // finished move, or setPaused without retainState), so the tick reads it once into
                // this local of the same name and steps that; it never writes the field back.
                BoardField movingToken = this.movingToken;
                if (movingToken != null && movingToken.isSpawnable()) {
                    // The steps below change the object that findToken returns for the token's
                    // color and index, not the one the field held.
                    movingToken = gameModel.findToken(movingToken.getColor(),movingToken.getIndex());
                    // First tick of a move: a step count of -1 becomes 0, and a distance of -1
                    // becomes 0 while the path from the token's current pixel position to its
                    // first target cell is built.
                    if (movingToken.getStepCount() == -1)
                        movingToken.setStepCount(0);
                    if(movingToken.getHomeDistance() == -1){
                        movingToken.setHomeDistance(0);
                        if(!movingToken.getNeighbors().isEmpty()
                                && cellLocations != null){
                            int[] next = cellLocations.get(movingToken.getNeighbors().get(movingToken.getStepCount()));
                            movingToken.addRoutes(this.computeLinePath(movingToken.getSpawnIndex(), movingToken.getPreviousIndex(),next[0],next[1]));
                        }
                    }

                    if(!movingToken.getNeighbors().isEmpty()
                            && !movingToken.getRoutes().isEmpty()) {
                        // At the start of each segment, the cell being left gets a shadow. That is
                        // the previous cell in the path, or, for the first segment, the token's
                        // target index.
                        if (movingToken.getHomeDistance() == 0) {
                            if (movingToken.getStepCount() > 0)
                                setCellAsync(movingToken.getNeighbors().get(movingToken.getStepCount() - 1));

                            else {
                                setCellAsync(movingToken.getTargetIndex());
                            }
                        }
                        // Advances by the tokenMoveIncrement dimension, counted in path points,
                        // and clamps to the last point. With a 41-point path and an increment of
                        // 8, the distance goes 8, 16, 24, 32, then 40 because 32 + 8 is not below
                        // 40, so the segment takes five ticks.
                        if (movingToken.getHomeDistance() + getContext().getResources().getDimensionPixelSize(R.dimen.tokenMoveIncrement) < movingToken.getRoutes().size() - 1) {
                            movingToken.setHomeDistance(movingToken.getHomeDistance() + getContext().getResources().getDimensionPixelSize(R.dimen.tokenMoveIncrement));
                        } else {
                            movingToken.setHomeDistance(movingToken.getRoutes().size() - 1);
                        }
                        movingToken.setSpawnIndex(movingToken.getRoutes().get(movingToken.getHomeDistance())[0]);
                        movingToken.setPreviousIndex(movingToken.getRoutes().get(movingToken.getHomeDistance())[1]);
                        // At the last point the route is dropped, the departed cell's shadow is
                        // cleared and the step count moves to the next entry in getNeighbors.
                        if (movingToken.getHomeDistance() == movingToken.getRoutes().size() - 1) {
                            movingToken.clearRoutes();
                            if (movingToken.getStepCount() > 0)
                                clearCellAsync(movingToken.getNeighbors().get(movingToken.getStepCount() - 1));
                            else {
                                clearCellAsync(movingToken.getTargetIndex());
                            }
                            movingToken.setStepCount(movingToken.getStepCount() + 1);
                            // Once the step count passes the last route cell the move is complete.
                            // finishPrimaryMove runs on the UI thread, and getActivity() is checked again
                            // there because the post runs later.
                            if (movingToken.getStepCount() > movingToken.getNeighbors().size() - 1) {
                                movingToken.clearNeighbors();
                                movingToken.setSpawnable(false);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null)
                                            finishPrimaryMove();
                                    }
                                });
                            }
                        }
                    }
                    else{
                        movingToken.clearRoutes();
                        movingToken.clearNeighbors();
                        movingToken.setSpawnable(false);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null)
                                    finishPrimaryMove();
                            }
                        });
                    }
                }
                // Same stepping as the primary token, but with the killedTokenMoveIncrement
                // dimension and no shadow on departure. It animates the token named by pendingMove
                // and ends in finishSecondaryMove. Read once into a local, as the primary token is.
                BoardField movingTokenSecondary = this.movingTokenSecondary;
                if (movingTokenSecondary != null && movingTokenSecondary.isSpawnable()) {
                    movingTokenSecondary = gameModel.findToken(movingTokenSecondary.getColor(),movingTokenSecondary.getIndex());
                    if (movingTokenSecondary.getStepCount() == -1)
                        movingTokenSecondary.setStepCount(0);
                    if(movingTokenSecondary.getHomeDistance() == -1){
                        movingTokenSecondary.setHomeDistance(0);
                        if(!movingTokenSecondary.getNeighbors().isEmpty()
                                && cellLocations != null){
                            int[] next = cellLocations.get(movingTokenSecondary.getNeighbors().get(movingTokenSecondary.getStepCount()));
                            movingTokenSecondary.addRoutes(this.computeLinePath(movingTokenSecondary.getSpawnIndex(), movingTokenSecondary.getPreviousIndex(),next[0],next[1]));
                        }
                    }
                    if(!movingTokenSecondary.getNeighbors().isEmpty()
                            && !movingTokenSecondary.getRoutes().isEmpty()) {
                        if (movingTokenSecondary.getHomeDistance() == 0 && movingTokenSecondary.getStepCount() > 0) {
                        }
                        if (movingTokenSecondary.getHomeDistance() + getContext().getResources().getDimensionPixelSize(R.dimen.killedTokenMoveIncrement) < movingTokenSecondary.getRoutes().size() - 1) {
                            movingTokenSecondary.setHomeDistance(movingTokenSecondary.getHomeDistance() + getContext().getResources().getDimensionPixelSize(R.dimen.killedTokenMoveIncrement));
                        } else {
                            movingTokenSecondary.setHomeDistance(movingTokenSecondary.getRoutes().size() - 1);
                        }
                        movingTokenSecondary.setSpawnIndex(movingTokenSecondary.getRoutes().get(movingTokenSecondary.getHomeDistance())[0]);
                        movingTokenSecondary.setPreviousIndex(movingTokenSecondary.getRoutes().get(movingTokenSecondary.getHomeDistance())[1]);
                        if (movingTokenSecondary.getHomeDistance() == movingTokenSecondary.getRoutes().size() - 1) {
                            movingTokenSecondary.clearRoutes();
                            if (movingTokenSecondary.getStepCount() > 0)
                                clearCellAsync(movingTokenSecondary.getNeighbors().get(movingTokenSecondary.getStepCount() - 1));
                            else {
                                clearCellAsync(movingTokenSecondary.getTargetIndex());
                            }
                            movingTokenSecondary.setStepCount(movingTokenSecondary.getStepCount() + 1);
                            if (movingTokenSecondary.getStepCount() > movingTokenSecondary.getNeighbors().size() - 1) {
                                movingTokenSecondary.clearNeighbors();
                                movingTokenSecondary.setSpawnable(false);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null)
                                            finishSecondaryMove();
                                    }
                                });
                            }
                        }
                    }
                    else{
                        movingTokenSecondary.clearRoutes();
                        movingTokenSecondary.clearNeighbors();
                        movingTokenSecondary.setSpawnable(false);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null)
                                    finishSecondaryMove();
                            }
                        });
                    }
                }
                // One redraw per tick; onDrawCanvas draws the tokens at the positions just
                // stepped.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getContext() != null)
                            boardView.invalidate();
                    }
                });
            } else {
                // When hasMultiplePlayersActive is false, the timer stops itself, and nothing in
                // this method restarts it.
                cancelTimer();
            }
        }
    }

    /**
     * Called from the timer thread, so the view change is posted to the UI thread. Once the
     * activity is gone, the call does nothing.
     */
    private void clearCellAsync(final int cell){
        if(getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearCellImage(cell);
                }
            });
        }
    }

    /**
     * Same as clearCellAsync, but it sets the shadow image instead of clearing it.
     */
    private void setCellAsync(final int cell){
        if(getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCellImage(cell);
                }
            });
        }
    }

    /**
     * Returns a new list of the moves whose type is not UNMOVABLE and leaves the input unchanged.
     * An empty input gives an empty list.
     */
    private List<Move> filterMovableMoves(List<Move> moves){
        List<Move> movable = new ArrayList<>();
        for(Move move : moves){
            if(!move.getType().equals(Move.MoveType.UNMOVABLE)){
                movable.add(move);
            }
        }
        return movable;
    }

    /**
     * A tap counts only while canMove is set, no token move is pending, the current player is
     * human and no roll is pending. Only the first token the model reports on the tapped cell is
     * used.
     */
    private void onCellTapped(int cell){
        if(canMove && !tokenMovePending) {
            Player current = gameModel.getCurrentPlayer();
            if(current != null && current.getPlayerType().equals(Player.PlayerType.NORMAL)) {
                if (!gameModel.isRollPending()) {
                    BoardField[] tokens = gameModel.getTokensOfCurrent(cell);
                    if (tokens.length > 0) {
                        List<Move> moves = gameModel.getMoves(current);
                        // only the first move of the tapped token is considered
                        for (Move move : moves) {
                            if (move.getBoardField().getColor().equals(tokens[0].getColor()) && move.getBoardField().getIndex() == tokens[0].getIndex()) {
                                if(!move.getType().equals(Move.MoveType.UNMOVABLE)) {
                                    // canMove is cleared before the animation starts, so a second
                                    // tap cannot start another move.
                                    canMove = false;
                                    clearCurrentPlayerHighlights();
                                    selectedMove = move;
                                    movingToken = gameModel.findToken(move.getBoardField().getColor(), move.getBoardField().getIndex());
                                    movingToken.addNeighbors(move.getPath());
                                    movingToken.setSpawnable(true);
                                    // The chosen move is broadcast only when a GameView listener
                                    // is set and the current player is localColor.
                                    if(gameListener != null && localColor.equals(gameModel.getCurrentPlayer().getPlayerColor())){
                                        Map<String,Object> moveState = buildMoveEvent(move, -1, true, Player.PlayerState.ACTIVE, false, "onTokenMove",-1);
                                        gameListener.updateState(moveState, true);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Protected. Clears canMove and any pending turn timeout. With a player, autoRoll is set from
     * skipNextTurn, that player's highlights are cleared and checkTurnEnd lets the model move the
     * turn on. advanceTurn then starts whoever the model now reports as current. Nothing happens
     * once the fragment has detached.
     */
    protected void endTurn(Player player, boolean skipNextTurn) {
        canMove = false;
        if (getContext() != null) {
            cancelTurnTimeout();
            if(player != null) {
                gameModel.setAutoRoll(skipNextTurn);
                clearCurrentPlayerHighlights();
                this.gameModel.checkTurnEnd();
            }
            if(gameModel.getCurrentPlayer() != null)
                this.advanceTurn(gameModel.getCurrentPlayer());
        }
    }

    /**
     * Gives the turn to a specific player. The model selects that player's index, a step skipped
     * when the model has no current player, and advanceTurn starts the turn.
     */
    private void startTurnOf(Player player){
        canMove = false;
        if(getContext() != null) {
            cancelTurnTimeout();
            if (gameModel.getCurrentPlayerIndex() > -1) {
                clearCurrentPlayerHighlights();
                gameModel.selectPlayer(gameModel.indexOfPlayer(player.getPlayerColor()));
            }
            this.advanceTurn(player);
        }
    }

    /**
     * Starts a turn while hasMultiplePlayersActive and isVsComputerRunning both hold. The clock
     * resets to 15000 ms. A player still playing raises the idle-turn count by one and gets the
     * roll armed with sound, dice pulse and indicator. A finished or departed player is passed
     * over when the list has more than two players; in a two-player list that player gets the next
     * standing and the game ends.
     */
    private void advanceTurn(final Player player){
        if(player != null) {
            awaitingTurn = false;
            pendingKillIndex = -1;
            if(gameModel.hasMultiplePlayersActive() && gameModel.isVsComputerRunning()){
                ToastHelper.getInstance().showMessage(getContext(),"color:"+player.getPlayerColor());
                hasRolled = false;
                gameModel.setTurnCount(15000);
                tokenMovePending = false;
                if (!player.getPlayerState().equals(Player.PlayerState.COMPLETED) && !player.getPlayerState().equals(Player.PlayerState.LEFT)) {
                    // The idle-turn count works as a turn serial: scheduleMissedMoveCheck records
                    // it, and turnTimeout compares against it.
                    gameModel.setIdleTurns(gameModel.getIdleTurns()+1);
                    gameModel.setAutoRoll(false);
                    if(isMultiplayer){
                        // Multiplayer arms the roll for every player here, local or remote, with
                        // no skip-next-turn check.
                        gameModel.setRollPending(true);
                        playTurnSound(player);
                        startDiceRollAnimation(player.getPlayerColor());
                        showTurnIndicator(player);
                        gameModel.resetDiceValue();
                        // Only a remote player's turn gets the missed-move timeout on this device;
                        // checkTurnTimeout handles the local player's own clock.
                        if (isMultiplayer && !player.getPlayerColor().equals(localColor)) {
                            this.scheduleTurnTimeout();
                        }
                    }
                    else {
                        // Offline, a player flagged to skip loses this turn. The flag is cleared,
                        // and endTurn moves straight on, calling back into advanceTurn for the
                        // next player.
                        if (player.isSkipNextTurn()) {
                            player.setSkipNextTurn(false);
                            endTurn(player, false);
                        } else {
                            gameModel.setRollPending(true);
                            playTurnSound(player);
                            startDiceRollAnimation(player.getPlayerColor());
                            showTurnIndicator(player);
                            gameModel.resetDiceValue();
                        }
                    }
                } else {
                    // With more than two players in the list, the finished or departed player's
                    // turn is passed on, carrying the model's autoRoll flag.
                    if(gameModel.getPlayers().size() > 2){
                        endTurn(player,gameModel.isAutoRoll());
                    }
                    else {
                        // Example: with two players, one already finished and rollCount at 2, this
                        // player gets standing 2 before finishGame ranks them.
                        player.setRoundStanding(gameModel.getRollCount());
                        gameModel.incrementRollCount();
                        this.finishGame();
                    }
                }
            }
            else {
                // When hasMultiplePlayersActive or isVsComputerRunning fails, the game ends.
                this.finishGame();
            }
        }
    }

    /**
     * Works out how many turns remain before the local player's turn and waits 30 s for each.
     * count starts at 2 and drops by one when the next player has left or finished. Example with
     * four players: if the current and next players are remote and active and the third is local,
     * count is 2 and the wait is 30000 * 2 + 6 = 60006 ms. Two-player games wait 30 s, and nothing
     * is scheduled when the local player is not found within three turns.
     */
    private void scheduleTurnTimeout(){
        int count = 2;
        if(gameModel.getPlayers().size() == 2){
            this.scheduleMissedMoveCheck(gameModel.getIdleTurns(),1,30000);
        }
        else {
            int nextTurn = gameModel.nextPlayerIndex(gameModel.getCurrentPlayerIndex());
            Player next = gameModel.getPlayerAt(nextTurn);
            if (next.getPlayerColor().equals(localColor)) {
                this.scheduleMissedMoveCheck(gameModel.getIdleTurns(), 1, 30000);
            } else {
                nextTurn = gameModel.nextPlayerIndex(nextTurn);
                if(next.getPlayerState().equals(Player.PlayerState.LEFT)
                        || next.getPlayerState().equals(Player.PlayerState.COMPLETED)){
                    --count;
                }
                Player nextNext = gameModel.getPlayerAt(nextTurn);
                if (nextNext.getPlayerColor().equals(localColor)) {
                    this.scheduleMissedMoveCheck(gameModel.getIdleTurns(), count, 30000);
                } else {
                    nextTurn = gameModel.nextPlayerIndex(nextTurn);
                    if (!nextNext.getPlayerState().equals(Player.PlayerState.LEFT)
                            && !nextNext.getPlayerState().equals(Player.PlayerState.COMPLETED)) {
                        // The second player ahead is remote and still playing, so count rises by
                        // one for the extra turn to wait through.
                        ++count;
                    }
                    Player nextNextNext = gameModel.getPlayerAt(nextTurn);
                    if (nextNextNext.isActive()) {
                        if (nextNextNext.getPlayerColor().equals(localColor)) {
                            this.scheduleMissedMoveCheck(gameModel.getIdleTurns(), count, 30000);
                        }
                    }
                }
            }
        }
    }

    private void playTurnSound(Player player){
        if(player.getPlayerColor().equals(localColor)) {
            SoundManager.getInstance().playTurnStart(getContext());
        }
        else{
            SoundManager.getInstance().playTurnStart(getContext());
        }
    }

    /**
     * Hides every dice panel and turn indicator, then shows the current player's dice corner from
     * the shared corner table, with the face for the model's current dice value. The arrow helpers
     * decide on their own whether the indicator appears.
     */
    private void showTurnIndicator(final Player player) {

        if (player != null) {
            View dice = null;
            View diceBase = null;
            diceParentBottomRight.setVisibility(View.GONE);
            diceParentBottomLeft.setVisibility(View.GONE);
            diceParentTopRight.setVisibility(View.GONE);
            diceParentTopLeft.setVisibility(View.GONE);
            turnParentTopLeft.setVisibility(View.GONE);
            turnParentTopRight.setVisibility(View.GONE);
            turnParentBottomLeft.setVisibility(View.GONE);
            turnParentBottomRight.setVisibility(View.GONE);

            if (boardRotation == 270f) {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        dice = diceParentBottomLeft;
                        diceBase = diceBottomLeft;
                        showBottomLeftIndicator(player);
                        break;
                    case YELLOW:
                        dice = diceParentTopLeft;
                        diceBase = diceTopLeft;
                        showTopLeftIndicator(player);
                        break;
                    case RED:
                        dice = diceParentBottomRight;
                        diceBase = diceBottomRight;
                        showBottomRightIndicator(player);
                        break;
                    case BLUE:
                        dice = diceParentTopRight;
                        diceBase = diceTopRight;
                        showTopRightIndicator(player);
                        break;
                }
            }
            else if (boardRotation == 180f) {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        dice = diceParentBottomRight;
                        diceBase = diceBottomRight;
                        showBottomRightIndicator(player);
                        break;
                    case YELLOW:
                        dice = diceParentBottomLeft;
                        diceBase = diceBottomLeft;
                        showBottomLeftIndicator(player);
                        break;
                    case RED:
                        dice = diceParentTopRight;
                        diceBase = diceTopRight;
                        showTopRightIndicator(player);
                        break;
                    case BLUE:
                        dice = diceParentTopLeft;
                        diceBase = diceTopLeft;
                        showTopLeftIndicator(player);
                        break;
                }
            }
            else if (boardRotation == 90f) {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        dice = diceParentTopRight;
                        diceBase = diceTopRight;
                        showTopRightIndicator(player);
                        break;
                    case YELLOW:
                        dice = diceParentBottomRight;
                        diceBase = diceBottomRight;
                        showBottomRightIndicator(player);
                        break;
                    case RED:
                        dice = diceParentTopLeft;
                        diceBase = diceTopLeft;
                        showTopLeftIndicator(player);
                        break;
                    case BLUE:
                        dice = diceParentBottomLeft;
                        diceBase = diceBottomLeft;
                        showBottomLeftIndicator(player);
                        break;
                }
            }
            else {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        dice = diceParentTopLeft;
                        diceBase = diceTopLeft;
                        showTopLeftIndicator(player);
                        break;
                    case YELLOW:
                        dice = diceParentTopRight;
                        diceBase = diceTopRight;
                        showTopRightIndicator(player);
                        break;
                    case RED:
                        dice = diceParentBottomLeft;
                        diceBase = diceBottomLeft;
                        showBottomLeftIndicator(player);
                        break;
                    case BLUE:
                        dice = diceParentBottomRight;
                        diceBase = diceBottomRight;
                        showBottomRightIndicator(player);
                        break;
                }
            }
            // Reached only when the color matched a case; the tutorial hint check runs after the
            // panel is shown.
            if (dice != null && diceBase != null) {
                dice.setVisibility(View.VISIBLE);
                diceBase.setVisibility(View.VISIBLE);
                diceBase.setBackgroundResource(getDiceDrawable());
                this.maybeShowTutorialHint();
            }
        }
    }

    /**
     * The animated arrow appears only for a human whose roll is pending, and in multiplayer only
     * on the device whose local color it is. The other three corner methods follow the same rule.
     */
    private void showTopLeftIndicator(Player player) {

        if(player.getPlayerType().equals(Player.PlayerType.NORMAL)
                && gameModel.isRollPending()){
            if(isMultiplayer && !player.getPlayerColor().equals(localColor))
                return;
            else {
                turnParentTopLeft.setVisibility(View.VISIBLE);
                indicatorTopLeft.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
            }
        }
    }

    /**
     * Same rule as showTopLeftIndicator, with the right-hand animation.
     */
    private void showTopRightIndicator(Player player) {

        if(player.getPlayerType().equals(Player.PlayerType.NORMAL)
                && gameModel.isRollPending()){
            if(isMultiplayer && !player.getPlayerColor().equals(localColor))
                return;
            else {
                turnParentTopRight.setVisibility(View.VISIBLE);
                indicatorTopRight.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
            }
        }
    }

    /**
     * Same rule as showTopLeftIndicator, for the bottom-left corner.
     */
    private void showBottomLeftIndicator(Player player) {
        if(player.getPlayerType().equals(Player.PlayerType.NORMAL)
                && gameModel.isRollPending()){
            if(isMultiplayer && !player.getPlayerColor().equals(localColor))
                return;
            else {
                turnParentBottomLeft.setVisibility(View.VISIBLE);
                indicatorBottomLeft.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
            }
        }
    }

    /**
     * Same rule as showTopLeftIndicator, for the bottom-right corner with the right-hand
     * animation.
     */
    private void showBottomRightIndicator(Player player) {
        if(player.getPlayerType().equals(Player.PlayerType.NORMAL)
                && gameModel.isRollPending()){
            if(isMultiplayer && !player.getPlayerColor().equals(localColor))
                return;
            else {
                turnParentBottomRight.setVisibility(View.VISIBLE);
                indicatorBottomRight.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
            }
        }
    }

    /**
     * Cancelling the intro dialog shows hint 0 and advances the step, so later hints start at 1.
     * Any earlier tutorial dialog is dismissed first.
     */
    private void showTutorialDialog(){
        dismissTutorialDialog();
        tutorialDialog = new TutorialIntroDialog(getContext(),0);
        tutorialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(getContext() != null) {
                    tutorialPending = false;
                    showTutorialHint();
                    ++tutorialStep;
                }
            }
        });
        tutorialDialog.show();
    }

    private void dismissTutorialDialog() {
        if(tutorialDialog != null){
            if(tutorialDialog.isShowing()){
                tutorialDialog.dismiss();
            }
            tutorialDialog = null;
        }
    }

    /**
     * Shows hints 1 to 6, one each time play returns to the human player. tutorialPending is set
     * when a non-human turn is shown with a roll pending, and it is used up here at the next human
     * turn. Example: the intro leaves the step at 1; after one AI turn, the human's turn shows
     * hint 1 and moves the step to 2.
     */
    private void maybeShowTutorialHint(){
        if(isTutorial && gameModel.isRollPending()){
            Player player = gameModel.getCurrentPlayer();
            if(player != null && player.getPlayerType().equals(Player.PlayerType.NORMAL)){
                if (tutorialPending) {
                    if (tutorialStep < 7 && tutorialStep > 0) {
                        this.tutorialPending = false;
                        showTutorialHint();
                        ++tutorialStep;
                    }
                }
            }
            else{
                tutorialPending = true;
            }
        }
    }

    /**
     * A null text, which means a step past 6, leaves the hint area as it was.
     */
    private void showTutorialHint(){
        String tutorial = getTutorialText();
        if(tutorial != null) {
            this.tutorialText.setText(tutorial);
            this.tutorialParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps tutorialStep values 0 to 6 to a fixed hint; any other value gives null.
     */
    private String getTutorialText(){
        String hint = null;
        switch (tutorialStep){
            case 0:
                hint = "A player can move out a token only when he rolls a 6";
                break;
            case 1:
                hint = "A player gets another chance if he rolls a 6";
                break;
            case 2:
                hint = "A player WOULD NOT get another chance if he rolls 6, three times continuously.";
                break;
            case 3:
                hint = "A player gets another chance when he cuts opponent's token.";
                break;
            case 4:
                hint = "A player gets another chance when his token reaches home.";
                break;
            case 5:
                hint = "A player would get just one more chance if he rolls a 6 and cuts opponents token.";
                break;
            case 6:
                hint = "A player would get just one more chance if rolls a 6 and his token reaches home.";
                break;
        }
        return hint;
    }

    /**
     * Hides the hint when move selection starts. A step of 0 becomes 1, so maybeShowTutorialHint,
     * which needs a step above 0, can show later hints even when the intro dialog was never
     * cancelled.
     */
    private void hideTutorial() {
        tutorialParent.setVisibility(View.GONE);
        if(tutorialStep == 0)
            ++tutorialStep;
    }

    /**
     * Hides only the turn arrow at the player's corner, using the shared corner table; the dice
     * panel stays visible.
     */
    private void hideTurnIndicator(Player player) {
        if (player != null) {
            View turnIndicator = null;

            if(boardRotation == 270f){
                switch (player.getPlayerColor()){
                    case GREEN:
                        turnIndicator = turnParentBottomLeft;
                        break;
                    case YELLOW:
                        turnIndicator = turnParentTopLeft;
                        break;
                    case BLUE:
                        turnIndicator = turnParentTopRight;
                        break;
                    case RED:
                        turnIndicator = turnParentBottomRight;
                        break;
                }
            }
            else if(boardRotation == 90f){
                switch (player.getPlayerColor()){
                    case GREEN:
                        turnIndicator = turnParentTopRight;
                        break;
                    case YELLOW:
                        turnIndicator = turnParentBottomRight;
                        break;
                    case BLUE:
                        turnIndicator = turnParentBottomLeft;
                        break;
                    case RED:
                        turnIndicator = turnParentTopLeft;
                        break;
                }
            }
            else if(boardRotation == 180f){
                switch (player.getPlayerColor()){
                    case GREEN:
                        turnIndicator = turnParentBottomRight;
                        break;
                    case YELLOW:
                        turnIndicator = turnParentBottomLeft;
                        break;
                    case BLUE:
                        turnIndicator = turnParentTopLeft;
                        break;
                    case RED:
                        turnIndicator = turnParentTopRight;
                        break;
                }
            }
            else {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        turnIndicator = turnParentTopLeft;
                        break;
                    case YELLOW:
                        turnIndicator = turnParentTopRight;
                        break;
                    case RED:
                        turnIndicator = turnParentBottomLeft;
                        break;
                    case BLUE:
                        turnIndicator = turnParentBottomRight;
                        break;
                }
            }
            if(turnIndicator != null){
                turnIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the state map sent through GameView.updateState. The move is stored as Gson JSON
     * text, and "rolledValue" is -1 when no roll is reported. "turn" is the model's idle-turn
     * count, "turnChange" is the new current player's index or -1, and playerState goes in as the
     * enum value itself.
     */
    private Map<String,Object> buildMoveEvent(Move move, int rolledValue, boolean hasMove, Player.PlayerState playerState,boolean timeUpEvent, String description, int turnChange){
        Map<String,Object> state = new HashMap<>();
            Gson gson = new Gson();
            state.put("move",gson.toJson(move));
            state.put("hasMove",hasMove);
            state.put("rolledValue",rolledValue);
            state.put("playerState",playerState);
            state.put("turn",gameModel.getIdleTurns());
            state.put("timeUpEvent",timeUpEvent);
            state.put("turnChange",turnChange);

        return state;
    }

    /**
     * Receives model events once startGame or restoreGame attaches it. onMove stores the model's
     * second move for finishPrimaryMove.
     */
    BoardListener gameEventListener = new BoardListener() {
        @Override
        public void onMove(Move move) {
            if(getContext() != null) {
                setPendingMove(move);
            }
        }

        // In multiplayer, once the first turn has begun and the model is not paused, a turn change
        // for a player still playing is broadcast. It carries that player's index and the timeUp
        // flag passed in.
        @Override
        public void onPlayerTurn(Player player, boolean timeUp) {
            if(getContext() != null && player != null) {
                if (!player.getPlayerState().equals(Player.PlayerState.LEFT) && !player.getPlayerState().equals(Player.PlayerState.COMPLETED)) {
                    if (gameListener != null) {
                        if (isMultiplayer && !awaitingTurn && !gameModel.isPaused()) {
                            Map<String, Object> moveState = buildMoveEvent(null, -1, false, Player.PlayerState.ACTIVE, timeUp, "turnChange",gameModel.indexOfPlayer(player.getPlayerColor()));
                            gameListener.updateState(moveState, false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Pulses the base of the color whose turn starts and stops the other three. The bases are
     * chosen by color alone, with no rotation lookup.
     */
    private void startDiceRollAnimation(Player.PlayerColor color){

        switch (color){
            case GREEN:
                greenBase.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dice_roll_active));
                clearDiceAnimation(Player.PlayerColor.YELLOW);
                clearDiceAnimation(Player.PlayerColor.BLUE);
                clearDiceAnimation(Player.PlayerColor.RED);
                break;
            case YELLOW:
                yellowBase.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dice_roll_active));
                clearDiceAnimation(Player.PlayerColor.BLUE);
                clearDiceAnimation(Player.PlayerColor.RED);
                clearDiceAnimation(Player.PlayerColor.GREEN);
                break;
            case BLUE:
                blueBase.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dice_roll_active));
                clearDiceAnimation(Player.PlayerColor.RED);
                clearDiceAnimation(Player.PlayerColor.GREEN);
                clearDiceAnimation(Player.PlayerColor.YELLOW);
                break;
            case RED:
                redBase.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dice_roll_active));
                clearDiceAnimation(Player.PlayerColor.GREEN);
                clearDiceAnimation(Player.PlayerColor.YELLOW);
                clearDiceAnimation(Player.PlayerColor.BLUE);
                break;
        }
    }

    private void clearDiceAnimation(Player.PlayerColor color){

        switch (color){
            case GREEN:
                greenBase.clearAnimation();
                break;
            case YELLOW:
                yellowBase.clearAnimation();
                break;
            case BLUE:
                blueBase.clearAnimation();
                break;
            case RED:
                redBase.clearAnimation();
                break;
        }
    }

    /**
     * Stops the timer, ranks a copy of the players by standing and logs the score as completed.
     */
    private void finishGame() {
        cancelTimer();
        final List<Player> ranked = sortByStanding(new ArrayList<>(gameModel.getPlayers()));
        this.postScore(true);
        // Offline games show the game-over screen here after one second, provided the view is
        // still attached.
        if(!isMultiplayer) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null)
                        showGameOver(ranked);
                }
            }, 1000);
        }
        else {
            // Multiplayer hands the ranking to the GameView listener. Without a listener, only
            // local play shows the game-over screen here.
            if(gameListener != null){
                    gameListener.onGameOver(ranked);
            }
            else {
                if(isMultiplayer && localMultiplayer){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() != null)
                                showGameOver(ranked);
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Public; it does nothing when the model has no player of localColor. The score is the number
     * of that player's base tokens, the level comes from computeGameLevel, and "character" is "C"
     * for a completed game or "L" when the player quit. Requires a LudoMenu host.
     */
    public void postScore(boolean completed) {
        if(gameModel.findPlayer(localColor) != null) {
            Bundle params = new Bundle();
            params.putInt("score", gameModel.findPlayer(localColor).getBaseTokens().length);
            params.putInt("level", computeGameLevel());
            params.putString("character", completed ? "C" : "L");
            ((LudoMenu) getActivity()).logAnalyticsEvent("post_score", params);
        }
    }

    /**
     * Level table: 1 for an offline game of humans only, 0 offline with any AI, 2 for multiplayer
     * with humans only, 4 for multiplayer with any AI.
     */
    private int computeGameLevel() {
        int level = 1;
        for(Player player : gameModel.getPlayers()){
            level = player.getPlayerType().equals(Player.PlayerType.AI) ? 0 : level;
        }
        if(level == 1 && isMultiplayer)
            level = 2;
        else if(level == 0 && isMultiplayer)
            level = 4;
        return level;
    }

    /**
     * The first ranked player is the winner, and when that is not localColor the losing sound
     * plays. An empty ranking counts as a loss with no sound. The game-over screen receives the
     * player count, ranking, winner flag, mode and tutorial flag as JSON text.
     */
    private void showGameOver(final List<Player> ranked){
        boolean isLocalWinner;
        if(!ranked.isEmpty()){
            if(ranked.get(0).getPlayerColor().equals(localColor)){
                isLocalWinner = true;
            }
            else{
                SoundManager.getInstance().playLose(getContext());
                isLocalWinner = false;
            }
        }
        else{
            isLocalWinner = false;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("playerCount", gameModel.getPlayers().size());
            data.put("players", new Gson().toJson(ranked));
            data.put("isCurrentPlayerWinner", isLocalWinner);
            data.put("isMultiplayer", this.isMultiplayer);
            data.put("isTutorial", isTutorial);
            ScreenNavigator.getInstance().showScreen(getActivity(), 8, true, "gameOverScreen", data.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the given list in place by ascending round standing and returns the same list.
     * Collections.sort is stable, so players with equal standing keep their list order.
     */
    private List<Player> sortByStanding(List<Player> unranked) {
        Collections.sort(unranked, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareStanding((Player) o1, (Player) o2);
            }

            public int compareStanding(Player player1, Player player2) {
                if (player1.getRoundStanding() < player2.getRoundStanding())
                    return -1;
                else if (player1.getRoundStanding() > player2.getRoundStanding())
                    return 1;
                else
                    return 0;
            }
        });
        return unranked;
    }

    /**
     * Hit-tests a point against the cells' window positions. After the board rotates,
     * getLocationInWindow reports the corner that was the cell's top left, so the cell extends
     * right and down at 0, left and down at 90, left and up at 180, and right and up at 270.
     * Returns -1 when the maps are missing or no cell matches.
     */
    private int findCellAt(float x, float y) {
        if(cellLayouts == null || cellLocations == null)
            return -1;
        for (Integer cell : cellLayouts.keySet()) {
            LinearLayout cellLayout = cellLayouts.get(cell);
            int[] loc = cellLocations.get(cell);
            if (boardRotation == 270f) {
                if (x >= loc[0] && x <= loc[0] + cellLayout.getWidth() && y <= loc[1] && y >= loc[1] - cellLayout.getHeight()) {
                    return cell;
                }
            } else if (boardRotation == 180f) {
                if (x <= loc[0] && x >= loc[0] - cellLayout.getWidth() && y <= loc[1] && y >= loc[1] - cellLayout.getHeight()) {
                    return cell;
                }
            } else if (boardRotation == 90f) {
                if (x <= loc[0] && x >= loc[0] - cellLayout.getWidth() && y >= loc[1] && y <= loc[1] + cellLayout.getHeight()) {
                    return cell;
                }
            } else {
                if (x >= loc[0] && x <= loc[0] + cellLayout.getWidth() && y >= loc[1] && y <= loc[1] + cellLayout.getHeight()) {
                    return cell;
                }
            }
        }
        return -1;
    }

    /**
     * Ends a turn whose clock has dropped below 1, provided no token or second move is in progress
     * and the model is not paused. In multiplayer only the local player's own turn is ended here,
     * and when that player's missed-move count reaches 3, onPlayerLeft treats them as gone.
     * Offline, turns are ended here only in mode 2. While time remains, the progress pie is
     * updated instead.
     */
    private void checkTurnTimeout(){
        if(gameModel.getCurrentPlayerIndex() > -1) {
            if (gameModel.getTurnCount() < 1 && movingToken == null && pendingMove == null && !gameModel.isPaused()) {
                if(isMultiplayer) {
                    if (gameModel.hasMultiplePlayersActive() && gameModel.getCurrentPlayer().getPlayerColor().equals(localColor) && !tokenMovePending) {
                        gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                        gameModel.getCurrentPlayer().setMissedMoves(gameModel.getCurrentPlayer().getMissedMoves() + 1);
                        if (gameModel.getCurrentPlayer().getMissedMoves() == 3) {
                            this.onPlayerLeft(gameModel.getCurrentPlayer().getPlayerColor());
                        }
                        endTurn(gameModel.getCurrentPlayer(), true);
                    }
                }
                else{
                    if(gameModel.getSelectedIndex() == 2){
                        gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                        endTurn(gameModel.getCurrentPlayer(), true);
                    }
                }
            } else {
                // Progress rises from 0 to 100 as the clock drains: 3000 ms left gives 100 - 3000
                // * 100 / 15000 = 80.
                updateProgress(100 - gameModel.getTurnCount() * 100 / 15000);
            }
        }
    }

    /**
     * Number of turns turnTimeout ends when it fires, copied from the count passed to
     * scheduleMissedMoveCheck.
     */
    private int autoMoveCount;
    /**
     * Replaces any pending timeout with one that fires after duration times count plus 6 ms, for
     * example 30000 * 2 + 6 = 60006 ms. The Handler is created on the calling thread, which is the
     * UI thread for both callers.
     */
    private void scheduleMissedMoveCheck(int turnNumber, int count, int duration) {
        cancelTurnTimeout();
        this.turnNumber = turnNumber;
        autoMoveCount = count;
        delayHandler = new Handler();
        delayHandler.postDelayed(turnTimeout, (duration * count) + 6);
    }

    /**
     * Removes the pending turn timeout, if any, and drops the Handler.
     */
    private void cancelTurnTimeout(){
        if(delayHandler != null) {
            delayHandler.removeCallbacks(turnTimeout);
            delayHandler = null;
        }
    }

    /**
     * Fires only while the game runs unpaused, the idle-turn count still matches and there is a
     * current player. The first expiry marks the player as syncing and grants 10 more seconds for
     * one turn. A later expiry on a player already syncing, or one the model reports locked,
     * counts a missed move and ends autoMoveCount turns. Example: a silent remote player is marked
     * after 30006 ms and loses the turn 10006 ms later.
     */
    private Runnable turnTimeout = new Runnable() {
        @Override
        public void run() {
            if(getContext() != null) {
                if (gameModel.hasMultiplePlayersActive() && !gameModel.isPaused() && turnNumber == gameModel.getIdleTurns() && gameModel.getCurrentPlayer() != null) {
                    // A locked model slot for the color's ordinal, or a player already marked
                    // syncing on an earlier expiry, counts as a missed move.
                    if (gameModel.isLocked(gameModel.getCurrentPlayer().getPlayerColor().ordinal()) || gameModel.getCurrentPlayer().isSyncing()) {
                        gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                        gameModel.getCurrentPlayer().setMissedMoves(gameModel.getCurrentPlayer().getMissedMoves() + 1);
                        if (gameModel.getCurrentPlayer().getMissedMoves() == 3) {
                            onPlayerLeft(gameModel.getCurrentPlayer().getPlayerColor());
                        }
                        // Each pass hands the then-current player to endTurn, so the loop ends
                        // autoMoveCount turns in succession.
                        for (int i = 0; i < autoMoveCount; i++) {
                            endTurn(gameModel.getCurrentPlayer(), true);
                        }
                    } else {
                        // First expiry: the player is marked syncing, and one more 10-second wait
                        // for a single turn begins with the current idle-turn count.
                        gameModel.getCurrentPlayer().setSyncing(true);
                        scheduleMissedMoveCheck(gameModel.getIdleTurns(), 1, 10000);
                    }
                }
            }
        }
    };

    /**
     * Shows the pie at the current player's corner through the shared table. Warning sounds play
     * only outside mode 1, before the roll animation with nothing moving, and only for the local
     * player in multiplayer or a human offline. Because the division truncates, progress reads 80
     * for clock values from 3149 down to 3000, which the 33 ms steps hit four times.
     */
    private void updateProgress(int progress){
        Player player = gameModel.getCurrentPlayer();
        if(gameModel.getSelectedIndex() != 1) {
            if (!hasRolled && movingToken == null && pendingMove == null) {
                if ((isMultiplayer && player.getPlayerColor().equals(localColor)) || (!isMultiplayer && player.getPlayerType().equals(Player.PlayerType.NORMAL))) {
                    if (progress == 80) {
                        SoundManager.getInstance().playWarning(getContext());
                    } else if (progress == 87) {
                        SoundManager.getInstance().playWarning(getContext());
                    } else if (progress == 94) {
                        SoundManager.getInstance().playWarning(getContext());
                    }
                }
            }
        }
        if(boardRotation == 270f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    setBottomLeftProgress(progress);
                    break;
                case YELLOW:
                    setTopLeftProgress(progress);
                    break;
                case RED:
                    setBottomRightProgress(progress);
                    break;
                case BLUE:
                    setTopRightProgress(progress);
                    break;
            }
        }
        else if(boardRotation == 180f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    setBottomRightProgress(progress);
                    break;
                case YELLOW:
                    setBottomLeftProgress(progress);
                    break;
                case RED:
                    setTopRightProgress(progress);
                    break;
                case BLUE:
                    setTopLeftProgress(progress);
                    break;
            }
        }
        else if(boardRotation == 90f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    setTopRightProgress(progress);
                    break;
                case YELLOW:
                    setBottomRightProgress(progress);
                    break;
                case RED:
                    setTopLeftProgress(progress);
                    break;
                case BLUE:
                    setBottomLeftProgress(progress);
                    break;
            }
        }
        else{
            switch (player.getPlayerColor()){
                case GREEN:
                    setTopLeftProgress(progress);
                    break;
                case YELLOW:
                    setTopRightProgress(progress);
                    break;
                case RED:
                    setBottomLeftProgress(progress);
                    break;
                case BLUE:
                    setBottomRightProgress(progress);
                    break;
            }
        }
    }

    /**
     * Shows this corner's pie and hides the other three, so at most one pie is visible; in mode 1
     * all of them are left as they are. The other three setters follow the same pattern.
     */
    private void setTopLeftProgress(int progress){
        if(gameModel.getSelectedIndex() != 1) {
            progressTopLeft.setProgress(progress);
            progressTopLeft.setVisibility(View.VISIBLE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressBottomLeft.setVisibility(View.GONE);
        }
    }

    private void setTopRightProgress(int progress){
        if(gameModel.getSelectedIndex() != 1) {
            progressTopRight.setProgress(progress);
            progressTopRight.setVisibility(View.VISIBLE);
            progressBottomLeft.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressTopLeft.setVisibility(View.GONE);
        }
    }

    private void setBottomLeftProgress(int progress){
        if(gameModel.getSelectedIndex() != 1) {
            progressBottomLeft.setProgress(progress);
            progressBottomLeft.setVisibility(View.VISIBLE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressTopLeft.setVisibility(View.GONE);
        }
    }

    private void setBottomRightProgress(int progress){
        if(gameModel.getSelectedIndex() != 1) {
            progressBottomRight.setProgress(progress);
            progressBottomRight.setVisibility(View.VISIBLE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomLeft.setVisibility(View.GONE);
            progressTopLeft.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the leave button at the player's corner, using the shared corner table.
     */
    private void showLeaveButtons(Player player){
        if(boardRotation == 270f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    showLeaveBottomLeft();
                    break;
                case YELLOW:
                    showLeaveTopLeft();
                    break;
                case RED:
                    showLeaveBottomRight();
                    break;
                case BLUE:
                    showLeaveTopRight();
                    break;
            }
        }
        else if(boardRotation == 180f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    showLeaveBottomRight();
                    break;
                case YELLOW:
                    showLeaveBottomLeft();
                    break;
                case RED:
                    showLeaveTopRight();
                    break;
                case BLUE:
                    showLeaveTopLeft();
                    break;
            }
        }
        else if(boardRotation == 90f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    showLeaveTopRight();
                    break;
                case YELLOW:
                    showLeaveBottomRight();
                    break;
                case RED:
                    showLeaveTopLeft();
                    break;
                case BLUE:
                    showLeaveBottomLeft();
                    break;
            }
        }
        else {
            switch (player.getPlayerColor()) {
                case GREEN:
                    showLeaveTopLeft();
                    break;
                case YELLOW:
                    showLeaveTopRight();
                    break;
                case RED:
                    showLeaveBottomLeft();
                    break;
                case BLUE:
                    showLeaveBottomRight();
                    break;
            }
        }
    }

    private void showLeaveTopLeft(){
        leaveTopLeft.setVisibility(View.VISIBLE);
    }

    private void showLeaveTopRight(){
        leaveTopRight.setVisibility(View.VISIBLE);
    }

    private void showLeaveBottomLeft(){
        leaveBottomLeft.setVisibility(View.VISIBLE);
    }

    private void showLeaveBottomRight(){
        leaveBottomRight.setVisibility(View.VISIBLE);
    }

    /**
     * The trophy corner is picked by color alone, as in the unrotated layout, and its image is
     * chosen by round standing. The dice panel and turn arrow hidden below follow the rotation
     * table.
     */
    private void markFinished(final Player player) {

        if(player.getPlayerColor() == Player.PlayerColor.GREEN){
            trophyTopLeft.setVisibility(View.VISIBLE);
            trophyTopLeft.setBackground(GameImages.getWinDrawable(getContext(),player.getRoundStanding()));
        }
        else if(player.getPlayerColor() == Player.PlayerColor.YELLOW){
            trophyTopRight.setVisibility(View.VISIBLE);
            trophyTopRight.setBackground(GameImages.getWinDrawable(getContext(),player.getRoundStanding()));
        }
        else if(player.getPlayerColor() == Player.PlayerColor.BLUE){
            trophyBottomRight.setVisibility(View.VISIBLE);
            trophyBottomRight.setBackground(GameImages.getWinDrawable(getContext(),player.getRoundStanding()));
        }
        else if(player.getPlayerColor() == Player.PlayerColor.RED){
            trophyBottomLeft.setVisibility(View.VISIBLE);
            trophyBottomLeft.setBackground(GameImages.getWinDrawable(getContext(),player.getRoundStanding()));
        }

        if(boardRotation == 270f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    hideBottomLeftPanel(player);
                    break;
                case YELLOW:
                    hideTopLeftPanel(player);
                    break;
                case RED:
                    hideBottomRightPanel(player);
                    break;
                case BLUE:
                    hideTopRightPanel(player);
                    break;
            }
        }
        else if(boardRotation == 180f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    hideBottomRightPanel(player);
                    break;
                case YELLOW:
                    hideBottomLeftPanel(player);
                    break;
                case RED:
                    hideTopRightPanel(player);
                    break;
                case BLUE:
                    hideTopLeftPanel(player);
                    break;
            }
        }
        else if(boardRotation == 90f) {
            switch (player.getPlayerColor()) {
                case GREEN:
                    hideTopRightPanel(player);
                    break;
                case YELLOW:
                    hideBottomRightPanel(player);
                    break;
                case RED:
                    hideTopLeftPanel(player);
                    break;
                case BLUE:
                    hideBottomLeftPanel(player);
                    break;
            }
        }
        else{
            switch (player.getPlayerColor()) {
                case GREEN:
                    hideTopLeftPanel(player);
                    break;
                case YELLOW:
                    hideTopRightPanel(player);
                    break;
                case RED:
                    hideBottomLeftPanel(player);
                    break;
                case BLUE:
                    hideBottomRightPanel(player);
                    break;
            }
        }
    }

    private void hideBottomLeftPanel(Player player){
        diceParentBottomLeft.setVisibility(View.GONE);
        turnParentBottomLeft.setVisibility(View.GONE);
    }

    private void hideTopLeftPanel(Player player){
        diceParentTopLeft.setVisibility(View.GONE);
        turnParentTopLeft.setVisibility(View.GONE);
    }

    private void hideTopRightPanel(Player player){
        diceParentTopRight.setVisibility(View.GONE);
        turnParentTopRight.setVisibility(View.GONE);
    }

    private void hideBottomRightPanel(Player player){
        diceParentBottomRight.setVisibility(View.GONE);
        turnParentBottomRight.setVisibility(View.GONE);
    }

    /**
     * Sets the player's state to LEFT and shows the "left" label at that player's corner, using
     * the shared corner table.
     */
    private void markLeft(final Player player){
        if(player != null) {
            player.setPlayerState(Player.PlayerState.LEFT);
            if(boardRotation == 270f) {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        showLeftTextBottomLeft();
                        break;
                    case YELLOW:
                        showLeftTextTopLeft();
                        break;
                    case RED:
                        showLeftTextBottomRight();
                        break;
                    case BLUE:
                        showLeftTextTopRight();
                        break;
                }
            }
            else if(boardRotation == 180f) {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        showLeftTextBottomRight();
                        break;
                    case YELLOW:
                        showLeftTextBottomLeft();
                        break;
                    case RED:
                        showLeftTextTopRight();
                        break;
                    case BLUE:
                        showLeftTextTopLeft();
                        break;
                }
            }
            else if(boardRotation == 90f) {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        showLeftTextTopRight();
                        break;
                    case YELLOW:
                        showLeftTextBottomRight();
                        break;
                    case RED:
                        showLeftTextTopLeft();
                        break;
                    case BLUE:
                        showLeftTextBottomLeft();
                        break;
                }
            }
            else {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        showLeftTextTopLeft();
                        break;
                    case YELLOW:
                        showLeftTextTopRight();
                        break;
                    case RED:
                        showLeftTextBottomLeft();
                        break;
                    case BLUE:
                        showLeftTextBottomRight();
                        break;
                }
            }
        }
    }

    private void showLeftTextBottomLeft() {
        leftTextBottomLeft.setVisibility(View.VISIBLE);

    }

    private void showLeftTextTopLeft() {
        leftTextTopLeft.setVisibility(View.VISIBLE);
    }

    private void showLeftTextTopRight() {
        leftTextTopRight.setVisibility(View.VISIBLE);
    }

    private void showLeftTextBottomRight() {
        leftTextBottomRight.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels and drops the timer. A tick already running still completes, because Timer.cancel
     * does not interrupt a task in progress.
     */
    private void cancelTimer() {
        if(tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
    }

    /**
     * playTurn rolls in the model. An AI's roll is shown after a 500 ms delay and a human's at
     * once. For a human, the dice value is also submitted as a best score while
     * isVsComputerRunning holds, and a first six unlocks the achievement once, with the preference
     * flag stopping repeats.
     */
    private void rollDice() {
        gameModel.playTurn();
        Player player = gameModel.getCurrentPlayer();
        if(player != null && player.getPlayerType().equals(Player.PlayerType.AI)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getContext() != null)
                        onDiceRolled();
                }
            },500);
        }
        else{
            this.onDiceRolled();
        }

        if(player.getPlayerType().equals(Player.PlayerType.NORMAL) && gameModel.isVsComputerRunning()){
            ((LudoMenu) getActivity()).submitBestScore(gameModel.getDiceValue());
        }

        if(player.getPlayerType().equals(Player.PlayerType.NORMAL) && gameModel.getDiceValue() == 6 && !GamePreferences.getInstance().isFirstSixAchieved()){
            GamePreferences.getInstance().setFirstSixAchieved(true);
            ((LudoMenu) getActivity()).unlockFirstSix();
        }
    }

    /**
     * Hides the arrow, records the roll in the model, stops the base pulse and starts the dice
     * animation. The roll is reported to the GameView listener whenever one is set, offline games
     * included.
     */
    private void onDiceRolled(){
        final Player player = gameModel.getCurrentPlayer();
        if(player != null) {
            hideTurnIndicator(player);
            gameModel.addDiceRoll();

            clearDiceAnimation(player.getPlayerColor());
            animateDiceRoll();

            if (gameListener != null) {
                Map<String, Object> moveState = buildMoveEvent(null, gameModel.getDiceValue(), false, Player.PlayerState.ACTIVE, false, "onDiceRoll when unable to move",-1);
                gameListener.updateState(moveState, true);
            }

            SoundManager.getInstance().playRollingDice(getContext());
        }
    }

    /**
     * Runs once the dice animation ends. The clock restarts at 15000 ms for choosing a move,
     * hasRolled goes back to false so the clock counts down again, and the extra-turn flag lets
     * selectMoves proceed.
     */
    private void beginMoveSelection(){
        gameModel.setTurnCount(15000);
        tokenMovePending = false;
        hasRolled = false;
        gameModel.setExtraTurn(true);
        this.hideTutorial();
        selectMoves();
    }

    /**
     * Decides the move after a roll. Each branch ends one of three ways: a single move animates at
     * once, several movable tokens are highlighted for a tap, or the turn is marked unmovable and
     * ended, either at once or after 300 ms. The multiplayer and offline halves differ in their
     * consecutive-roll rules and in the token count that counts as done.
     */
    private void selectMoves() {
        if (gameModel.isExtraTurn()) {
            List<Move> moves;
            Player player = gameModel.getCurrentPlayer();

            if (player != null) {
                if(isMultiplayer) {
                    // In multiplayer, when hasRolledThreeSixes reports true, the move is forfeited
                    // and the turn ends.
                    if (gameModel.hasRolledThreeSixes()) {
                        canMove = false;
                        gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                        endTurn(player, false);
                    }
                    else if(!player.getPlayerType().equals(Player.PlayerType.AI)) {
                        moves = gameModel.getMoves(player);
                        List<Move> movable = this.filterMovableMoves(moves);
                        final int count = movable.size();
                        if (count > 0) {
                            gameModel.getCurrentPlayer().setStuckForTurns(0);
                            if (count == 1) {
                                canMove = false;
                                selectedMove = moves.get(0);
                                movingToken = gameModel.findToken(moves.get(0).getBoardField().getColor(), moves.get(0).getBoardField().getIndex());
                                movingToken.addNeighbors(moves.get(0).getPath());
                                movingToken.setSpawnable(true);
                                if (gameListener != null) {
                                    Map<String, Object> moveState = buildMoveEvent(moves.get(0), -1, true, Player.PlayerState.ACTIVE, false, "onDiceRoll with move",-1);
                                    gameListener.updateState(moveState, true);
                                }
                            } else {
                                // Highlighted tokens are marked blocked;
                                // clearCurrentPlayerHighlights clears that flag when the turn
                                // ends.
                                for (Move move : movable) {
                                    highlightCell(move.getPosition());
                                    gameModel.findToken(move.getBoardField().getColor(), move.getBoardField().getIndex()).setBlocked(true);
                                }
                                canMove = true;
                            }
                        } else {
                            // No movable move: the stuck counter rises only when allTokensInStart
                            // holds, and then the turn ends at once.
                            canMove = false;
                            if(allTokensInStart()){
                                gameModel.getCurrentPlayer().setStuckForTurns(gameModel.getCurrentPlayer().getStuckForTurns()+1);
                            }
                            gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                            endTurn(player, false);
                        }
                    }
                    else {
                        // AI in multiplayer with fewer than 4 tokens home: the model's first move
                        // is taken. An unmovable first move ends the turn after 300 ms, and an AI
                        // with 4 tokens home ends it at once.
                        if (player.getHomeTokens().length < 4 ) {
                            moves = gameModel.getMoves(player);
                            if(moves.isEmpty()) {
                                canMove = false;
                                if(allTokensInStart()){
                                    gameModel.getCurrentPlayer().setStuckForTurns(gameModel.getCurrentPlayer().getStuckForTurns()+1);
                                }
                                gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                                endTurn(player, false);
                            }
                            else if (moves.get(0).getType().equals(Move.MoveType.UNMOVABLE)) {
                                canMove = false;
                                if(allTokensInStart()){
                                    gameModel.getCurrentPlayer().setStuckForTurns(gameModel.getCurrentPlayer().getStuckForTurns()+1);
                                }
                                gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                                skipTurnDelayed(player);
                            } else {
                                canMove = false;
                                gameModel.getCurrentPlayer().setStuckForTurns(0);
                                selectedMove = moves.get(0);
                                movingToken = gameModel.findToken(moves.get(0).getBoardField().getColor(), moves.get(0).getBoardField().getIndex());
                                movingToken.addNeighbors(moves.get(0).getPath());
                                movingToken.setSpawnable(true);
                            }
                        } else {
                            canMove = false;
                            gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                            endTurn(player, false);
                        }
                    }
                }
                else {
                    // Offline consecutive-roll penalty, applied when that preference is on. When
                    // hasRolledThreeSixes or hasRolledThreeOnes matches the spawn value of 6 or 1,
                    // the move from getLeadingMove runs as a secondary animation, which
                    // finishSecondaryMove reverts in the model.
                    if(GamePreferences.getInstance().isConsecutiveRollCutsCoin(getContext()) && (gameModel.hasRolledThreeSixes()&&GamePreferences.getInstance().getSpawnValue(getContext()) == 6 || gameModel.hasRolledThreeOnes()&&GamePreferences.getInstance().getSpawnValue(getContext()) == 1)){
                        pendingMove = gameModel.getLeadingMove(player);
                        if (pendingMove != null) {
                            canMove = false;
                            SoundManager.getInstance().playKillerMove(getContext());
                            movingTokenSecondary = gameModel.findToken(pendingMove.getBoardField().getColor(), pendingMove.getBoardField().getIndex());
                            movingTokenSecondary.addNeighbors(pendingMove.getPath());
                            movingTokenSecondary.setSpawnable(true);
                        }
                    }
                    else {
                        // With the turn-skip preference on, the repeat check follows the spawn
                        // value: three sixes when it is 6, otherwise three ones. Example: a spawn
                        // value of 1 with hasRolledThreeOnes true skips the turn after 300 ms.
                        boolean forcedSkip = false;
                        if(GamePreferences.getInstance().isConsecutiveRollTurnSkip(getContext())){
                            if(GamePreferences.getInstance().getSpawnValue(getContext()) == 6){
                                if(gameModel.hasRolledThreeSixes()){
                                    forcedSkip = true;
                                }
                                else{
                                    forcedSkip = false;
                                }
                            }
                            else {
                                if(gameModel.hasRolledThreeOnes()){
                                    forcedSkip = true;
                                }
                                else{
                                    forcedSkip = false;
                                }
                            }
                        }
                        if (forcedSkip) {
                            canMove = false;
                            gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                            skipTurnDelayed(player);
                        } else if (!player.getPlayerType().equals(Player.PlayerType.AI)) {
                            // Offline human: the same choice as in multiplayer, but without the
                            // broadcast and without blocking tokens. With no movable move, the
                            // turn ends after 300 ms.
                            moves = gameModel.getMoves(player);
                            List<Move> movable = this.filterMovableMoves(moves);
                            final int count = movable.size();
                            if (count > 0) {
                                gameModel.getCurrentPlayer().setStuckForTurns(0);
                                if (count == 1) {
                                    canMove = false;
                                    selectedMove = moves.get(0);
                                    movingToken = gameModel.findToken(moves.get(0).getBoardField().getColor(), moves.get(0).getBoardField().getIndex());
                                    movingToken.addNeighbors(moves.get(0).getPath());
                                    movingToken.setSpawnable(true);
                                } else {
                                    for (Move move : movable) {
                                        highlightCell(move.getPosition());
                                    }
                                    canMove = true;
                                }
                            } else {
                                canMove = false;
                                if(allTokensInStart()){
                                    gameModel.getCurrentPlayer().setStuckForTurns(gameModel.getCurrentPlayer().getStuckForTurns()+1);
                                }
                                gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                                skipTurnDelayed(player);
                            }
                        } else {
                            // Offline AI: the token count comes from the preference instead of 4.
                            // An empty move list ends the turn at once, and an unmovable first
                            // move ends it after 300 ms.
                            if (player.getHomeTokens().length < GamePreferences.getInstance().getTokenCount(getContext())) {
                                moves = gameModel.getMoves(player);
                                if(moves.isEmpty()) {
                                    canMove = false;
                                    if(allTokensInStart()){
                                        gameModel.getCurrentPlayer().setStuckForTurns(gameModel.getCurrentPlayer().getStuckForTurns()+1);
                                    }
                                    gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                                    endTurn(player, false);
                                } else {
                                    canMove = false;
                                    if (moves.get(0).getType().equals(Move.MoveType.UNMOVABLE)) {
                                        if(allTokensInStart()){
                                            gameModel.getCurrentPlayer().setStuckForTurns(gameModel.getCurrentPlayer().getStuckForTurns()+1);
                                        }
                                        gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                                        skipTurnDelayed(player);
                                    } else {
                                        canMove = false;
                                        gameModel.getCurrentPlayer().setStuckForTurns(0);
                                        selectedMove = moves.get(0);
                                        movingToken = gameModel.findToken(moves.get(0).getBoardField().getColor(), moves.get(0).getBoardField().getIndex());
                                        movingToken.addNeighbors(moves.get(0).getPath());
                                        movingToken.setSpawnable(true);
                                    }
                                }
                            } else {
                                canMove = false;
                                gameModel.getCurrentPlayer().setLastMoveWasUnmovable(true);
                                endTurn(player, false);
                            }
                        }
                    }
                }
            }
            gameModel.setExtraTurn(true);
        }
    }

    /**
     * True when base tokens plus home tokens equal the full token count, 4 in multiplayer or the
     * preference value offline, so that none is elsewhere on the board. For example, 3 in base and
     * 1 home out of 4 gives true. Returns false without a current player.
     */
    private boolean allTokensInStart() {
        Player player = gameModel.getCurrentPlayer();
        int tokenCount = isMultiplayer ? 4 : GamePreferences.getInstance().getTokenCount(getContext());
        if(player != null) {
            int home = player.getHomeTokens().length;

            if(player.getBaseTokens().length+home == tokenCount){
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the turn 300 ms later, unless by then the fragment has detached or the model is paused.
     */
    private void skipTurnDelayed(final Player player){

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getContext() != null && !gameModel.isPaused()) {
                    endTurn(player, false);
                }
            }
        }, 300);
    }

    /**
     * Assigns the board's cell numbers to layout views. These numbers are the keys for paths,
     * highlights, shadows and positions, so they must agree with the cell indexes the model
     * reports for tokens and moves.
     */
    private void mapCells(View root) {
        if(cellLayouts != null){
            if(!cellLayouts.isEmpty()){
                cellLayouts.clear();
            }
            cellLayouts = null;
        }
        cellLayouts = new HashMap<Integer, LinearLayout>();
        
        // Cells 1 to 56 follow the view ids in order, each number being the id's suffix plus one.
        cellLayouts.put(1, root.findViewById(R.id.l0));
        cellLayouts.put(2, root.findViewById(R.id.l1));
        cellLayouts.put(3, root.findViewById(R.id.l2));
        cellLayouts.put(4, root.findViewById(R.id.l3));
        cellLayouts.put(5, root.findViewById(R.id.l4));
        cellLayouts.put(6, root.findViewById(R.id.l5));
        cellLayouts.put(7, root.findViewById(R.id.l6));
        cellLayouts.put(8, root.findViewById(R.id.l7));
        cellLayouts.put(9, root.findViewById(R.id.l8));
        cellLayouts.put(10, root.findViewById(R.id.l9));
        cellLayouts.put(11, root.findViewById(R.id.l10));
        cellLayouts.put(12, root.findViewById(R.id.l11));
        cellLayouts.put(13, root.findViewById(R.id.l12));
        cellLayouts.put(14, root.findViewById(R.id.l13));
        cellLayouts.put(15, root.findViewById(R.id.l14));
        cellLayouts.put(16, root.findViewById(R.id.l15));
        cellLayouts.put(17, root.findViewById(R.id.l16));
        cellLayouts.put(18, root.findViewById(R.id.l17));
        cellLayouts.put(19, root.findViewById(R.id.l18));
        cellLayouts.put(20, root.findViewById(R.id.l19));
        cellLayouts.put(21, root.findViewById(R.id.l20));
        cellLayouts.put(22, root.findViewById(R.id.l21));
        cellLayouts.put(23, root.findViewById(R.id.l22));
        cellLayouts.put(24, root.findViewById(R.id.l23));
        cellLayouts.put(25, root.findViewById(R.id.l24));
        cellLayouts.put(26, root.findViewById(R.id.l25));
        cellLayouts.put(27, root.findViewById(R.id.l26));
        cellLayouts.put(28, root.findViewById(R.id.l27));
        cellLayouts.put(29, root.findViewById(R.id.l28));
        cellLayouts.put(30, root.findViewById(R.id.l29));
        cellLayouts.put(31, root.findViewById(R.id.l30));
        cellLayouts.put(32, root.findViewById(R.id.l31));
        cellLayouts.put(33, root.findViewById(R.id.l32));
        cellLayouts.put(34, root.findViewById(R.id.l33));
        cellLayouts.put(35, root.findViewById(R.id.l34));
        cellLayouts.put(36, root.findViewById(R.id.l35));
        cellLayouts.put(37, root.findViewById(R.id.l36));
        cellLayouts.put(38, root.findViewById(R.id.l37));
        cellLayouts.put(39, root.findViewById(R.id.l38));
        cellLayouts.put(40, root.findViewById(R.id.l39));
        cellLayouts.put(41, root.findViewById(R.id.l40));
        cellLayouts.put(42, root.findViewById(R.id.l41));
        cellLayouts.put(43, root.findViewById(R.id.l42));
        cellLayouts.put(44, root.findViewById(R.id.l43));
        cellLayouts.put(45, root.findViewById(R.id.l44));
        cellLayouts.put(46, root.findViewById(R.id.l45));
        cellLayouts.put(47, root.findViewById(R.id.l46));
        cellLayouts.put(48, root.findViewById(R.id.l47));
        cellLayouts.put(49, root.findViewById(R.id.l48));
        cellLayouts.put(50, root.findViewById(R.id.l49));
        cellLayouts.put(51, root.findViewById(R.id.l50));
        cellLayouts.put(52, root.findViewById(R.id.l51));
        cellLayouts.put(53, root.findViewById(R.id.l52));
        cellLayouts.put(54, root.findViewById(R.id.l53));
        cellLayouts.put(55, root.findViewById(R.id.l54));
        cellLayouts.put(56, root.findViewById(R.id.l55));
        // From 57 on, the numbering no longer follows the id suffixes: the four color home views
        // are mixed in with runs of the remaining track ids.
        cellLayouts.put(57, root.findViewById(R.id.redHome));
        cellLayouts.put(58, root.findViewById(R.id.l57));
        cellLayouts.put(59, root.findViewById(R.id.l63));
        cellLayouts.put(60, root.findViewById(R.id.l64));
        cellLayouts.put(61, root.findViewById(R.id.l65));
        cellLayouts.put(62, root.findViewById(R.id.l66));
        cellLayouts.put(63, root.findViewById(R.id.l67));
        cellLayouts.put(64, root.findViewById(R.id.greenHome));
        cellLayouts.put(65, root.findViewById(R.id.l68));
        cellLayouts.put(66, root.findViewById(R.id.l69));
        cellLayouts.put(67, root.findViewById(R.id.l70));
        cellLayouts.put(68, root.findViewById(R.id.l71));
        cellLayouts.put(69, root.findViewById(R.id.l72));
        cellLayouts.put(70, root.findViewById(R.id.yellowHome));
        cellLayouts.put(71, root.findViewById(R.id.l58));
        cellLayouts.put(72, root.findViewById(R.id.l59));
        cellLayouts.put(73, root.findViewById(R.id.l60));
        cellLayouts.put(74, root.findViewById(R.id.l61));
        cellLayouts.put(75, root.findViewById(R.id.l62));
        cellLayouts.put(76, root.findViewById(R.id.blueHome));
        // Cells 77 to 92 are sixteen base slots, four per color in red, green, yellow, blue order,
        // and each group has its own slot order.
        cellLayouts.put(77, root.findViewById(R.id.r4));
        cellLayouts.put(78, root.findViewById(R.id.r3));
        cellLayouts.put(79, root.findViewById(R.id.r2));
        cellLayouts.put(80, root.findViewById(R.id.r1));
        cellLayouts.put(81, root.findViewById(R.id.g2));
        cellLayouts.put(82, root.findViewById(R.id.g1));
        cellLayouts.put(83, root.findViewById(R.id.g3));
        cellLayouts.put(84, root.findViewById(R.id.g4));
        cellLayouts.put(85, root.findViewById(R.id.y3));
        cellLayouts.put(86, root.findViewById(R.id.y4));
        cellLayouts.put(87, root.findViewById(R.id.y2));
        cellLayouts.put(88, root.findViewById(R.id.y1));
        cellLayouts.put(89, root.findViewById(R.id.b2));
        cellLayouts.put(90, root.findViewById(R.id.b1));
        cellLayouts.put(91, root.findViewById(R.id.b3));
        cellLayouts.put(92, root.findViewById(R.id.b4));

    }

    /**
     * Records each cell's window position. Call it only after the board has its final size and
     * rotation, as startGame, restoreGame and onReady do. A new map replaces the old one, and it
     * stays empty while cellLayouts is null.
     */
    private void mapCellLocations() {
        if(cellLocations != null){
            if(!cellLocations.isEmpty()){
                cellLocations.clear();
            }
            cellLocations = null;
        }
        cellLocations = new HashMap<Integer, int[]>();
        if(cellLayouts != null){
            for(Integer cell : cellLayouts.keySet()){
                int[] loc = new int[2];
                cellLayouts.get(cell).getLocationInWindow(loc);
                cellLocations.put(cell,loc);
            }
        }
    }

    /**
     * -1 means no player.
     */
    private void startTurnOfPlayerAt(int index){
        if(index > -1)
            startTurnOf(gameModel.getPlayerAt(index));
    }

    // Bresenham line between the two points; keeps every second point plus the end point
    private ArrayList<int[]> computeLinePath(int x, int y, int x2, int y2){
        ArrayList<int[]> pathList = new ArrayList<>();

        int dx = x2 - x;
        int dy = y2 - y;

        int straightStepX = 0;
        int diagonalStepX = dx < 0 ? -1 : dx > 0 ? 1 : 0;
        int diagonalStepY = dy < 0 ? -1 : dy > 0 ? 1 : 0;
        if (dx < 0) {
            straightStepX = -1;
        }
        else if (dx > 0) {
            straightStepX = 1;
        }

        // The longer axis drives the loop, with one point per pixel along it and a sideways step
        // whenever the accumulated error reaches the long length.
        int longest = Math.abs(dx);
        int shortest = Math.abs(dy);
        int straightStepY;
        if (longest <= shortest) {
            longest = Math.abs(dy);
            shortest = Math.abs(dx);
            straightStepY = dy < 0 ? -1 : dy > 0 ? 1 : 0;
            straightStepX = 0;
        }
        else {
            straightStepY = 0;
        }

        // The error starts at half the long length so the sideways steps fall evenly. Example from
        // (0,0) to (6,3): the walk visits (0,0), (1,1), (2,1), (3,2), (4,2), (5,3) and (6,3), and
        // keeps (0,0), (2,1), (4,2) and (6,3). Equal start and end points give a single point.
        int numerator = longest >> 1;
        for (int i = 0; i <= longest; i++) {
            int[] point = {x, y};
            if (i == 0 || i % 2 == 0 || i == longest) {
                pathList.add(point);
            }
            numerator += shortest;
            if (numerator >= longest) {
                numerator -= longest;
                x += diagonalStepX;
                y += diagonalStepY;
            }
            else {
                x += straightStepX;
                y += straightStepY;
            }
        }

        return pathList;
    }

    /**
     * Puts the shadow image on the cell's first child, or on the first ImageView inside a
     * FrameLayout child. The shadow animation and the move sound start only when no animation is
     * running, so a repeated call restarts neither.
     */
    private void setCellImage(int cell){
        if(this.getContext() != null) {
            if (cellLayouts != null) {

                LinearLayout parent = cellLayouts.get(cell);
                if (parent != null) {
                    View v = parent.getChildAt(0);
                    if (v != null) {
                        if (v instanceof ImageView) {
                            ImageView cellImage = (ImageView) v;
                            cellImage.setImageResource(getTokenShadowDrawable());
                            Animation current = v.getAnimation();
                            if (current == null || current.hasEnded()) {
                                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.token_shadow));
                                SoundManager.getInstance().playMoveToken(getContext());
                            }
                        }
                        else if(v instanceof FrameLayout){
                            v = ((FrameLayout) v).getChildAt(0);
                            if(v != null && v instanceof ImageView){
                                ((ImageView) v).setImageResource(getTokenShadowDrawable());
                                Animation current = v.getAnimation();
                                if (current == null || current.hasEnded()) {
                                    v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.token_shadow));
                                    SoundManager.getInstance().playMoveToken(getContext());
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    private int getTokenShadowDrawable(){
        return R.drawable.token_shadow;
    }

    /**
     * Removes the cell's image and animation, which clears shadows and highlights alike. It has no
     * context check and runs on the UI thread, called directly or through clearCellAsync.
     */
    private void clearCellImage(int cell){
        if(cellLayouts != null) {
            LinearLayout parent = cellLayouts.get(cell);
            if(parent != null){
                View v = parent.getChildAt(0);
                if(v != null) {
                    if (v instanceof ImageView) {
                        ((ImageView) v).setImageBitmap(null);
                        v.clearAnimation();
                    }
                    else if(v instanceof FrameLayout){
                        v = ((FrameLayout) v).getChildAt(0);
                        if(v != null && v instanceof ImageView){
                            ((ImageView) v).setImageBitmap(null);
                            v.clearAnimation();
                        }
                    }
                }
            }
        }
    }

    private void finishPrimaryMove(){
        // A tick may post this after setPaused has dropped the move; then there is nothing to finish.
        if(gameModel.getCurrentPlayer() != null && movingToken != null) {
            // The field is cleared before the move is applied, so a later tick finds no token to
            // step.
            lastMovedColor = movingToken.getColor();
            movingToken = null;
            // If the model rejects the move, nothing else happens. Otherwise, with no second move
            // the turn ends; in multiplayer it ends here only for an AI or for the local player.
            if(gameModel.applyMove(selectedMove, gameModel.getCurrentPlayer())){
                if(pendingMove == null) {
                    this.completeMove();
                    if (!isMultiplayer) {
                        endTurn(gameModel.getCurrentPlayer(), false);
                    } else {
                        if (gameModel.getCurrentPlayer().getPlayerType().equals(Player.PlayerType.AI))
                            endTurn(gameModel.getCurrentPlayer(), false);
                        else {
                            if (localColor.equals(gameModel.getCurrentPlayer().getPlayerColor())) {
                                endTurn(gameModel.getCurrentPlayer(), false);
                            }
                        }
                    }
                    this.lastMovedColor = null;
                    if(isMultiplayer){
                        if(pendingKillIndex > -1){
                            startTurnOfPlayerAt(pendingKillIndex);
                            pendingKillIndex = -1;
                        }
                    }
                }
                else{
                    // A second move is waiting, so its token starts animating, and
                    // finishSecondaryMove ends the turn.
                    SoundManager.getInstance().playKillerMove(getContext());
                    movingTokenSecondary = gameModel.findToken(pendingMove.getBoardField().getColor(), pendingMove.getBoardField().getIndex());
                    movingTokenSecondary.addNeighbors(pendingMove.getPath());
                    movingTokenSecondary.setSpawnable(true);
                }
            }
        }
    }

    /**
     * Runs when the secondary animation ends. The model reverts pendingMove and, if that succeeds,
     * the turn ends under the same rules as in finishPrimaryMove.
     */
    private void finishSecondaryMove(){
        if(gameModel.getCurrentPlayer() != null) {
            movingTokenSecondary = null;
            // If the revert fails, pendingMove stays set and the turn does not end here.
            if (gameModel.revertMove(pendingMove)) {
                pendingMove = null;
                this.completeMove();
                if (!isMultiplayer) {
                    endTurn(gameModel.getCurrentPlayer(), false);
                } else {
                    if (gameModel.getCurrentPlayer().getPlayerType().equals(Player.PlayerType.AI))
                        endTurn(gameModel.getCurrentPlayer(), false);
                    else {
                        if (localColor.equals(gameModel.getCurrentPlayer().getPlayerColor())) {
                            endTurn(gameModel.getCurrentPlayer(), false);
                        }
                    }
                }
                if(isMultiplayer){
                    if(pendingKillIndex > -1){
                        startTurnOfPlayerAt(pendingKillIndex);
                        pendingKillIndex = -1;
                    }
                }
            }
            // Cleared whether or not the revert succeeded.
            lastMovedColor = null;
        }
    }

    /**
     * Called after a move lands. A player with every token home, 4 in multiplayer or the
     * preference value offline, gets the next finishing rank from rollCount, the COMPLETED state,
     * a 250-particle burst and a trophy, plus the win sound if it is the local player.
     * selectedMove is cleared at the end.
     */
    private void completeMove(){
        if (gameModel.getCurrentPlayer() != null) {
            if (isMultiplayer) {
                if (gameModel.getCurrentPlayer().getHomeTokens().length == 4) {
                    gameModel.getCurrentPlayer().setRoundStanding(gameModel.getRollCount());
                    gameModel.incrementRollCount();
                    if (gameModel.getCurrentPlayer().getPlayerColor().equals(localColor)) {
                        SoundManager.getInstance().playPlayerWins(getContext());
                    }
                    gameModel.getCurrentPlayer().setPlayerState(Player.PlayerState.COMPLETED);
                    if (gameModel.getCurrentPlayer().getPlayerColor().equals(localColor) && isMultiplayer) {
                        showLeaveButtons(gameModel.getCurrentPlayer());
                    }
                    this.playStarBurst(boardView, 250);
                    this.markFinished(gameModel.getCurrentPlayer());
                } else {
                    // Not every token is home yet, so only a move of type HOME earns the smaller
                    // 150-particle burst.
                    if (selectedMove != null && selectedMove.getType().equals(Move.MoveType.HOME)) {
                        this.playStarBurst(boardView, 150);
                    }
                }
            }
            else {
                if(gameModel.getCurrentPlayer().getHomeTokens().length == GamePreferences.getInstance().getTokenCount(getContext())) {
                    gameModel.getCurrentPlayer().setRoundStanding(gameModel.getRollCount());
                    gameModel.incrementRollCount();
                    if (gameModel.getCurrentPlayer().getPlayerColor().equals(localColor)) {
                        SoundManager.getInstance().playPlayerWins(getContext());
                    }
                    gameModel.getCurrentPlayer().setPlayerState(Player.PlayerState.COMPLETED);
                    if (gameModel.getCurrentPlayer().getPlayerColor().equals(localColor) && isMultiplayer) {
                        showLeaveButtons(gameModel.getCurrentPlayer());
                    }
                    this.playStarBurst(boardView, 250);
                    this.markFinished(gameModel.getCurrentPlayer());
                }
                else {
                    if (selectedMove != null && selectedMove.getType().equals(Move.MoveType.HOME)) {
                        this.playStarBurst(boardView, 150);
                    }
                }
            }
            selectedMove = null;
        }
    }

    /**
     * Creates four particle systems, one per star drawable. Each holds total / 4 particles with a
     * 2000 ms lifetime and emits 12 per second from the parent view; 250 gives 62 each and 150
     * gives 37. The fields keep the latest systems so stopStarBursts can stop them.
     */
    private void playStarBurst(View parent, int total) {

        int initialCount = total/4;

        starBurst1 = new ParticleSystem(getActivity(), initialCount, R.drawable.star_1, 2000);
        starBurst1.setScaleRange(0.1f, 1.0f);
        starBurst1.setSpeedRange(0.1f, 0.55f);
        starBurst1.setRotationSpeedRange(90f, 180f);
        starBurst1.setFadeOut(100, new AccelerateInterpolator());
        starBurst1.emit(parent, 12);

        starBurst2 = new ParticleSystem(getActivity(), initialCount, R.drawable.star_2, 2000);
        starBurst2.setScaleRange(0.1f, 1.0f);
        starBurst2.setSpeedRange(0.1f, 0.55f);
        starBurst2.setRotationSpeedRange(90f, 180f);
        starBurst2.setFadeOut(100, new AccelerateInterpolator());
        starBurst2.emit(parent, 12);

        starBurst3 = new ParticleSystem(getActivity(), initialCount, R.drawable.star_3, 2000);
        starBurst3.setScaleRange(0.1f, 1.0f);
        starBurst3.setSpeedRange(0.1f, 0.55f);
        starBurst3.setRotationSpeedRange(90f, 180f);
        starBurst3.setFadeOut(100, new AccelerateInterpolator());
        starBurst3.emit(parent, 12);

        starBurst4 = new ParticleSystem(getActivity(), initialCount, R.drawable.star_4, 2000);
        starBurst4.setScaleRange(0.1f, 1.0f);
        starBurst4.setSpeedRange(0.1f, 0.55f);
        starBurst4.setRotationSpeedRange(90f, 180f);
        starBurst4.setFadeOut(100, new AccelerateInterpolator());
        starBurst4.emit(parent, 12);
    }

    /**
     * stopEmitting stops new particles; those already shown finish their lifetime.
     */
    private void stopStarBursts() {
        if(starBurst1 != null){
            starBurst1.stopEmitting();
        }
        if(starBurst2 != null){
            starBurst2.stopEmitting();
        }
        if(starBurst3 != null){
            starBurst3.stopEmitting();
        }
        if(starBurst4 != null){
            starBurst4.stopEmitting();
        }
    }

    /**
     * Sets hasRolled so the turn clock stops, and shows the frame-animated dice at the current
     * player's corner. After 500 ms it shows the face for the rolled value and begins move
     * selection. If no corner matches, move selection does not start.
     */
    private void animateDiceRoll(){
        hasRolled = true;
        // A one-element array, so the posted runnable can read the view chosen in the switch.
        final View[] diceHolder = {null};
        Player player = gameModel.getCurrentPlayer();
        final AnimationDrawable diceAnim;
        if(player != null) {
            if (boardRotation == 270f) {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        diceHolder[0] = diceBottomLeft;
                        break;
                    case YELLOW:
                        diceHolder[0] = diceTopLeft;
                        break;
                    case RED:
                        diceHolder[0] = diceBottomRight;
                        break;
                    case BLUE:
                        diceHolder[0] = diceTopRight;
                        break;
                }
            }
            else if (boardRotation == 180f) {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        diceHolder[0] = diceBottomRight;
                        break;
                    case YELLOW:
                        diceHolder[0] = diceBottomLeft;
                        break;
                    case RED:
                        diceHolder[0] = diceTopRight;
                        break;
                    case BLUE:
                        diceHolder[0] = diceTopLeft;
                        break;
                }
            }
            else if (boardRotation == 90f) {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        diceHolder[0] = diceTopRight;
                        break;
                    case YELLOW:
                        diceHolder[0] = diceBottomRight;
                        break;
                    case RED:
                        diceHolder[0] = diceTopLeft;
                        break;
                    case BLUE:
                        diceHolder[0] = diceBottomLeft;
                        break;
                }
            }
            else {
                switch (player.getPlayerColor()) {
                    case GREEN:
                        diceHolder[0] = diceTopLeft;
                        break;
                    case YELLOW:
                        diceHolder[0] = diceTopRight;
                        break;
                    case RED:
                        diceHolder[0] = diceBottomLeft;
                        break;
                    case BLUE:
                        diceHolder[0] = diceBottomRight;
                        break;
                }
            }
            if (diceHolder[0] != null) {
                // The background becomes a frame animation for the 500 ms roll. The cast requires
                // dice_animation to be an animation-list drawable.
                diceHolder[0].setBackgroundResource(R.drawable.dice_animation);
                diceAnim = (AnimationDrawable) diceHolder[0].getBackground();
                if (diceAnim != null)
                    diceAnim.start();

                // After 500 ms the animation stops and the face for the model's dice value
                // replaces it. A detached fragment skips this step, and then no move selection
                // starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getContext() != null) {
                            if (diceAnim != null)
                                diceAnim.stop();
                            diceHolder[0].setBackgroundResource(getDiceDrawable());
                            beginMoveSelection();
                        }
                    }
                }, 500);
            }
        }

    }

    /**
     * Values 2 to 6 get their own face; 1 and any other value show dice_1.
     */
    private int getDiceDrawable(){

        int diceRes;

        switch (gameModel.getDiceValue()){
            case 2:
                diceRes = R.drawable.dice_2;
                break;
            case 3:
                diceRes = R.drawable.dice_3;
                break;
            case 4:
                diceRes = R.drawable.dice_4;
                break;
            case 5:
                diceRes = R.drawable.dice_5;
                break;
            case 6:
                diceRes = R.drawable.dice_6;
                break;
            default:
                diceRes = R.drawable.dice_1;
                break;
        }

        return diceRes;
    }

    /**
     * Marks a cell as selectable with the star image and a rotation from
     * GameImages.startRotateAnimation; an animation already running is left alone. Requires
     * cellLayouts to be set.
     */
    private void highlightCell(int cell){
        if(this.getContext() != null) {

            LinearLayout parent = cellLayouts.get(cell);
            if (parent != null) {
                View v = parent.getChildAt(0);
                if (v != null) {
                    if (v instanceof ImageView) {
                        ImageView cellImage = (ImageView) v;
                        cellImage.setImageResource(R.drawable.star_selector);
                        Animation current = v.getAnimation();
                        if (current == null || current.hasEnded()) {
                            GameImages.startRotateAnimation(v, 0f, 360f, 0.5f, 0.5f, 1000, -1);
                        }
                    }
                    else if(v instanceof FrameLayout){
                        v = ((FrameLayout) v).getChildAt(0);
                        if(v != null && v instanceof ImageView){
                            ((ImageView) v).setImageResource(R.drawable.star_selector);
                            Animation current = v.getAnimation();
                            if (current == null || current.hasEnded()) {
                                GameImages.startRotateAnimation(v, 0f, 360f, 0.5f, 0.5f, 1000, -1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each token of the current player, clears the image at its target cell and unblocks it,
     * removing highlights and shadows left from the move choice.
     */
    private void clearCurrentPlayerHighlights(){
        if(gameModel.getCurrentPlayer() != null) {
            for (BoardField token : gameModel.getCurrentPlayer().getTokens()) {
                this.clearCellImage(token.getTargetIndex());
                token.setBlocked(false);
            }
        }
    }

    /**
     * Same as clearCurrentPlayerHighlights, but for a given player; a null player is ignored.
     */
    private void clearPlayerHighlights(Player player){
        if(player != null){
            for(BoardField token : player.getTokens()) {
                this.clearCellImage(token.getTargetIndex());
                token.setBlocked(false);
            }
        }
    }

    /**
     * Public. A running game asks for confirmation first; otherwise the screen closes at once.
     */
    public void onExitRequested() {
        if(gameModel != null && gameModel.hasMultiplePlayersActive()){
            showExitDialog();
        }
        else {
            returnToMenu();
        }
    }

    /**
     * Pops the game entry and the two setup screens from the back stack by name, inclusive, then
     * shows an interstitial ad.
     */
    private void returnToMenu() {
        if(getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack("game", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getActivity().getSupportFragmentManager().popBackStack("colorSelectorScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showInterstitial();
        }
    }

    /**
     * Public. Marks the color as LEFT and moves every remaining active player up one standing;
     * with four players all at 4, one leaving puts the other three at 3. If fewer than two such
     * players remain, the game ends.
     */
    public void onPlayerLeft(Player.PlayerColor color){
        markLeft(gameModel.findPlayer(color));
        Player playerWhoLeft = gameModel.findPlayer(color);
        int playerCount = 0;
        for(Player player : gameModel.getPlayers()){
            if(player.getPlayerColor().equals(playerWhoLeft.getPlayerColor()))
                continue;
            if(player.getPlayerState().equals(Player.PlayerState.COMPLETED)
                    || player.getPlayerState().equals(Player.PlayerState.LEFT)){
                continue;
            }
            player.setRoundStanding(player.getRoundStanding() - 1);
            playerCount += 1;
        }
        if(!playerWhoLeft.getPlayerState().equals(Player.PlayerState.COMPLETED)) {
            playerWhoLeft.setPlayerState(Player.PlayerState.LEFT);
        }
        if(playerCount < 2){
            finishGame();
        }
    }

    /**
     * Lets callers pause or resume the ticks and dice taps from outside.
     */
    public void setDialogShowing(boolean dialogShowing) {
        this.dialogShowing = dialogShowing;
    }

    /**
     * Without retainState, every move in progress and the turn timeout are dropped; with it, they
     * are kept and continue once unpaused. The model's paused flag is what stops ticks, timeouts
     * and delayed skips.
     */
    public void setPaused(boolean isPaused,boolean retainState){
        if(!retainState){
            this.queuedMove = null;
            this.pendingMove = null;
            this.movingToken = null;
            this.movingTokenSecondary = null;
            cancelTurnTimeout();
        }
        this.gameModel.setPaused(isPaused);
    }

    class EmptyAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    /**
     * Yes dismisses the dialog, logs the score as left and returns to the menu. No only dismisses
     * the dialog, which clears dialogShowing and lets the ticks resume.
     */
    class ExitDialogCallback implements ExitDialog.ExitDialogListener {

        @Override
        public void onYes() {
            if(getContext() != null) {
                dismissExitDialog();
                postScore(false);
                returnToMenu();
            }
        }

        @Override
        public void onNo() {
            if(getContext() != null) {
                dismissExitDialog();
            }
        }
    }


    /**
     * Requires a model with a player of localColor.
     */
    public Player.PlayerState getLocalPlayerState() {
        return gameModel.findPlayer(localColor).getPlayerState();
    }

    /**
     * onReady remaps cell positions and refreshes tokens unless the board is rotating.
     * onDrawCanvas has the model draw the tokens for the current rotation. onTouchUp turns a
     * finger lift into a cell tap.
     */
    DrawingView.DrawCallbacks boardCallbacks = new DrawingView.DrawCallbacks() {
        @Override
        public void onReady() {
            if(getContext() != null && !rotating) {
                mapCellLocations();
                gameModel.refreshTokenPositions();
            }
        }

        @Override
        public void onDrawCanvas(Canvas canvas, Paint paint) {
            if(getContext() != null) {
                if (!rotating && gameModel != null)
                    gameModel.drawTokens(getContext(), canvas, paint, boardRotation);
            }
        }

        @Override
        public void onTouchUp(float x, float y) {
            // Offline, a tap needs a current player; in multiplayer the current player must be
            // localColor. Taps while a token is moving are ignored.
            if(getContext() != null) {
                if (isMultiplayer || gameModel.getCurrentPlayerIndex() != -1) {
                    if (movingToken == null) {
                        int cell = findCellAt(x, y);
                        if (!isMultiplayer)
                            onCellTapped(cell);
                        else {
                            if (gameModel.getCurrentPlayer() != null && localColor.equals(gameModel.getCurrentPlayer().getPlayerColor())) {
                                onCellTapped(cell);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Protected. Shows the ad that onCreateView started loading through the same AdManager.
     */
    protected void showInterstitial(){
        AdManager.getInstance().showAd();
    }

    /**
     * Remove dismisses the dialog and removes the player. Cancel only dismisses it, which resumes
     * the ticks.
     */
    RemovePlayerDialog.RemovePlayerListener playerDialogCallback = new RemovePlayerDialog.RemovePlayerListener() {
        @Override
        public void onRemove(Player player) {
            if(getContext() != null) {
                dismissPlayerDialog();
                removePlayer(player);
            }
        }

        @Override
        public void onCancel() {
            if(getContext() != null) {
                dismissPlayerDialog();
            }
        }
    };

    /**
     * Returns false once detached, so the long press is then not consumed.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return getContext() != null && handleGameButton(v);
        }
    };

    /**
     * Only views that are visible are handled.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(getContext() != null && v.getVisibility() == View.VISIBLE) {
                handleGameButton(v);
            }
        }
    };
}
