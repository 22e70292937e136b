/*
 * Runs the in-game screen of a multi-seat online dice board game. It binds the four corner player
 * panels and caches the board's cell views and their window positions. It draws the pieces through
 * a DrawingView whose callbacks turn taps into moves. A GameView host, set through
 * setGameCallback, pushes room, turn, sync, player-slot, chat and result updates into the public
 * on* methods, and the fragment answers through the same host with dice values, moves and chat
 * codes. A java.util.Timer ticks every 33 ms to count down the turn clock and step the moving
 * marker, posting all view work to the main thread; every seat-to-corner choice branches on
 * boardRotation, which is set from this player's seat. setGameCallback, setCurrentPlayerColor and
 * setRoomCreator are read during view creation and the first onRoomUpdate, so they need to be
 * called before those run.
 */
package com.nortavo.multiplayer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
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
import com.nortavo.game.adapter.EmojiAdapter;
import com.nortavo.game.adapter.MessageAdapter;
import com.nortavo.game.ads.FloatTags;
import com.nortavo.game.cache.GameImages;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.GameView;
import com.nortavo.game.cache.GridSpacingDecoration;
import com.nortavo.game.cache.Marker;
import com.nortavo.game.cache.SoundManager;
import com.nortavo.game.cache.ToastHelper;
import com.nortavo.game.cache.TokenBitmapCache;
import com.nortavo.game.customViews.CoinDistributionDialog;
import com.nortavo.game.customViews.DrawingView;
import com.nortavo.game.customViews.HostGameDialog;
import com.nortavo.game.customViews.MessageDialog;
import com.nortavo.game.customViews.ProgressPieView;
import com.nortavo.game.customViews.WinnerDialog;
import com.nortavo.others.localmo.Player;
import com.nortavo.others.board3.PathStep;
import com.nortavo.others.board3.PlayerPieces;
import com.nortavo.others.board3.Token;
import com.nortavo.others.board2.CoinDistributionResult;
import com.nortavo.others.board2.PlayerState;
import com.nortavo.others.board2.Report;
import com.nortavo.others.board2.Slots;
import com.nortavo.others.board2.Stats;
import com.nortavo.others.model.Account;
import com.nortavo.others.model.BetRoom;
import com.nortavo.others.model.PlayerStats;
import com.nortavo.queen.game.R;
import com.plattysoft.leonids.ParticleSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiplayerGameFragment extends Fragment {

    // Main game board and base views
    private LinearLayout gameBoard;
    /**
     * Created in code in onViewCreated and added to drawingArea. It draws no pieces until
     * startGame clears isRotating and gameState exists, because BoardCallbacks.onDrawCanvas checks
     * both.
     */
    private DrawingView boardView;
    private FrameLayout redBase, greenBase, yellowBase, blueBase;
    private LinearLayout innerRedBase, innerGreenBase, innerYellowBase, innerBlueBase;
    private View homeView;

    // Debug views
    private TextView debugText;
    private TextView debugText2;
    private ScrollView debugScroll;

    /** Game session data */
    private BetRoom roomConfig;
    /**
     * Latest Report passed to onRoomData before the match exists. showWaitingDialogs and
     * populateRoomPlayers read it, and null there means no room data has arrived yet.
     */
    private Report roomData;
    /**
     * Null until initGameState builds it from the first onRoomUpdate, or until onViewCreated reads
     * it back from the saved Gson string. Many methods treat null here as "match not started":
     * onStop and onStart skip the timer, onRoomData keeps accepting room data, and tickTimer stops
     * the timer.
     */
    private PlayerPieces gameState;

    /** Player avatar views that have been set up */
    private ArrayList<View> playerViews;

    /**
     * Host that receives dice, moves, chat and leave requests and supplies player info, the seat
     * name, the room id and results. Several paths call it without a null check, so it needs to be
     * set before the view is used.
     */
    private GameView gameCallback;
    /**
     * Copied from the room data's getS() in onRoomData. showWaitingDialogs acts only when it is 0,
     * and the initial -1 means no room data has been seen.
     */
    private int roomStateCode = -1;

    /** Room, turn and lifecycle flags */
    private boolean isRoomCreator;
    private boolean isTutorialGame;
    private boolean canShowTutorialMessage;
    private boolean hasShownResultDialog;

    /**
     * Set in onViewCreated and onResume and cleared in onSaveInstanceState. While it is false,
     * these methods return early: showWaitingDialog, showInviteDialog, showLostInternetDialog,
     * showProfile, showWinningDialog, dismissWinningDialog and dismissAllDialogs.
     */
    private boolean isFragmentActive;
    private boolean wasPausedByLifecycle;
    private boolean isStopped;
    /**
     * True when the room data's getC() equals this user's uid from the LudoMenu activity.
     * showWaitingDialogs uses it to choose between the invite dialog and the waiting dialog.
     */
    private boolean isOwnRoom;
    /**
     * Set only by onStop when it stops a started game's timer, and cleared by onStart when it
     * restarts that timer.
     */
    private boolean resumeTimerPending;

    /**
     * Set by startDiceAnimation and cleared by advanceTurn. The delayed dice task finishes the
     * roll only while this is still set, so a task that fires after advanceTurn has run does
     * nothing.
     */
    private boolean isDiceAnimating;


    private Player.PlayerColor currentPlayerColor;
    /**
     * Set by rotateBoard and cleared only by startGame. While it is set, onDrawCanvas draws no
     * pieces and onReady does not re-cache cell positions.
     */
    private boolean isRotating;
    /**
     * Board angle in degrees: 0 until rotateBoard sets 90, 180 or 270. Every seat-to-corner table
     * (players, dice, timers, trophies, chat, skip meters) and the hit test in findCellAt branch
     * on it.
     */
    private float boardRotation;
    /**
     * Set by processTurn only when more than one move is possible. It is cleared when a move is
     * made, a turn ends or the turn holder changes; onTokenTapped ignores taps while it is false.
     */
    private boolean canPickToken;
    /**
     * Checked by autoRollIfMyTurn and onTokenTapped, which do nothing while it is set. advanceTurn
     * clears it.
     */
    private boolean isRollLocked;

    /** Dialogs shown over the game */
    private HostGameDialog inviteDialog;
    private MessageDialog waitingDialog;
    private WinnerDialog resultDialog;
    private CoinDistributionDialog winningDialog;

    /** dice roll handlers and tasks */
    private Handler diceHandler;
    private Runnable diceRollTask;
    /**
     * Holds the 1000 ms autoMoveTask or autoEndTurnTask posted by processTurn. A new Handler is
     * made for each post, and cancelDiceCallbacks clears everything queued on the current one.
     */
    private Handler delayHandler;

    /**
     * Created by startTimer and cancelled and nulled by stopTimer. It runs tickTimer on its own
     * background thread, not the main thread.
     */
    private Timer gameTimer;

    /**
     * Sync data that onGameSync received while gameState had no positions. onGameSync clears it
     * again once positions exist.
     */
    private String pendingTurnData;

    private int currentMessageCounter;

    /**
     * Single instances, so delayHandler can post them and cancelDiceCallbacks can remove them.
     */
    private Runnable autoEndTurnTask = new AutoEndTurnRunnable();
    private Runnable autoMoveTask = new AutoMoveRunnable();

    /**
     * Shared by every clickable corner view, the ready button, the chat icon and the coin views.
     * It forwards to handleClick, which dispatches on the view id.
     */
    private View.OnClickListener clickListener = new ViewClickListener();
    private View.OnLongClickListener longClickListener = new ViewLongClickListener();

    CoordinatorLayout coordinatorLayout;

    // Player info UI elements (4 corners)
    private ImageView playerDpTopLeft, playerDpTopRight, playerDpBottomLeft, playerDpBottomRight;
    private TextView playerNameTopLeft, playerNameTopRight, playerNameBottomLeft, playerNameBottomRight;
    private View trophyViewTopLeft, trophyViewTopRight, trophyViewBottomLeft, trophyViewBottomRight;
    private Button leaveTopLeft, leaveTopRight, leaveBottomLeft, leaveBottomRight;
    private TextView leftTextTopLeft, leftTextTopRight, leftTextBottomLeft, leftTextBottomRight;
    private View diceDialogTopLeft, diceDialogTopRight, diceDialogBottomLeft, diceDialogBottomRight;

    // Dice and indicator elements per corner
    private FrameLayout diceBottomLeftParent, diceTopLeftParent, diceTopRightParent, diceBottomRightParent;
    private View diceBottomLeft, diceTopLeft, diceTopRight, diceBottomRight;
    private FrameLayout turnIndicatorParentBottomLeft, turnIndicatorParentTopLeft, turnIndicatorParentTopRight, turnIndicatorParentBottomRight;
    private View turnIndicatorBottomLeft, turnIndicatorTopLeft, turnIndicatorTopRight, turnIndicatorBottomRight;

    private LinearLayout turnsSkipMeterBottomLeft, turnsSkipMeterBottomRight, turnsSkipMeterTopLeft, turnsSkipMeterTopRight;
    private View turn1BottomLeft, turn2BottomLeft, turn3BottomLeft, turn1BottomRight, turn2BottomRight, turn3BottomRight;
    private View turn1TopLeft, turn2TopLeft, turn3TopLeft, turn1TopRight, turn2TopRight, turn3TopRight;

    private Button readyButton;
    private ProgressPieView progressPieBottomLeft, progressPieBottomRight, progressPieTopLeft, progressPieTopRight;

    private View chatMenuIcon;
    private View chatMenuParent;

    // Room id and winning coins
    private TextView roomIdText;
    private View coinPile;
    private TextView winningCoinsText;
    private View winningCoinsParent;

    // chat
    private View topLeftChatParent, topRightChatParent, bottomLeftChatParent, bottomRightChatParent;
    private TextView textMessageTopLeft, textMessageTopRight, textMessageBottomLeft, textMessageBottomRight;
    private RelativeLayout parentTopLeft, parentTopRight, parentBottomLeft, parentBottomRight;
    private ImageView emojiMessageTopLeft, emojiMessageTopRight, emojiMessageBottomLeft, emojiMessageBottomRight;

    /**
     * The one lost-connection dialog. showLostInternetDialog replaces it, and
     * dismissLostInternetDialog nulls it.
     */
    Dialog lostInternetDialog=null;

    // Star effect particle systems
    private ParticleSystem starEffect1, starEffect2, starEffect3, starEffect4;

    /** Cache of board cell layouts and their screen positions */
    public static HashMap<Integer, LinearLayout> cellLayouts;
    public static HashMap<Integer, int[]> cellLocations;


    // Ad click units
    private ImageView nativeClickUnit;
    private ImageView floatClickUnit;

    public void setGameCallback(GameView callback) {
        gameCallback = callback;
    }

    public void setCurrentPlayerColor(Player.PlayerColor playerColor) {
        currentPlayerColor = playerColor;
    }



    /**
     * Inflates multiplayer_game_fragment without attaching it to the container. All view lookup
     * happens afterwards in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.multiplayer_game_fragment, container, false);
    }

    /**
     * Binds every view and wires the click listeners, chat grids and board view, then splits on
     * savedInstanceState. On a fresh start it hides the seat decorations and the board and builds
     * cellLayouts. A room creator also sizes the board, fills the lobby seats and shows the
     * waiting dialogs at once, while other players wait for onRoomUpdate. On recreation it reads
     * back the game state and colour written by onSaveInstanceState, plus a few flags with
     * defaults.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view,savedInstanceState);

        isFragmentActive = true;

        // TokenBitmapCache is a shared singleton that onDestroyView releases, so the token size is
        // set again from the dimens on every view creation, before anything is drawn.
        TokenBitmapCache.getInstance().setHeight(getResources().getDimensionPixelSize(R.dimen.tokenHeight));
        TokenBitmapCache.getInstance().setWidth(getResources().getDimensionPixelSize(R.dimen.tokenWidth));

        FrameLayout drawingArea = view.findViewById(R.id.drawingArea);
        gameBoard = view.findViewById(R.id.gameBoard);
        redBase = view.findViewById(R.id.redBase);
        greenBase = view.findViewById(R.id.greenBase);
        yellowBase = view.findViewById(R.id.yellowBase);
        blueBase = view.findViewById(R.id.blueBase);
        innerRedBase = view.findViewById(R.id.innerRedBase);
        innerGreenBase = view.findViewById(R.id.innerGreenBase);
        innerYellowBase = view.findViewById(R.id.innerYellowBase);
        innerBlueBase = view.findViewById(R.id.innerBlueBase);
        debugText = view.findViewById(R.id.debug_text);
        debugText2 = view.findViewById(R.id.debug_text2);
        debugScroll = view.findViewById(R.id.debug_scroll);
        debugScroll.setVisibility(View.GONE);

        // Initialize player info areas for each corner
        parentTopLeft = view.findViewById(R.id.parent_top_left);
        parentTopRight = view.findViewById(R.id.parent_top_right);
        parentBottomLeft = view.findViewById(R.id.parent_bottom_left);
        parentBottomRight = view.findViewById(R.id.parent_bottom_right);

        diceTopLeft = view.findViewById(R.id.dice_top_left);
        diceTopRight = view.findViewById(R.id.dice_top_right);
        diceBottomLeft = view.findViewById(R.id.dice_bottom_left);
        diceBottomRight = view.findViewById(R.id.dice_bottom_right);

        turnIndicatorParentTopLeft = view.findViewById(R.id.turnIndicatorParent_topLeft);
        turnIndicatorParentTopRight = view.findViewById(R.id.turnIndicatorParent_topRight);
        turnIndicatorParentBottomLeft = view.findViewById(R.id.turnIndicatorParent_bottomLeft);
        turnIndicatorParentBottomRight = view.findViewById(R.id.turnIndicatorParent_bottomRight);

        turnIndicatorTopLeft = view.findViewById(R.id.turnIndicator_topLeft);
        turnIndicatorTopRight = view.findViewById(R.id.turnIndicator_topRight);
        turnIndicatorBottomLeft = view.findViewById(R.id.turnIndicator_bottomLeft);
        turnIndicatorBottomRight = view.findViewById(R.id.turnIndicator_bottomRight);

        turnsSkipMeterBottomLeft = view.findViewById(R.id.turnsSkipMeter_bottomLeft);
        turn1BottomLeft = view.findViewById(R.id.turn1_bottomLeft);
        turn2BottomLeft = view.findViewById(R.id.turn2_bottomLeft);
        turn3BottomLeft = view.findViewById(R.id.turn3_bottomLeft);

        turnsSkipMeterBottomRight = view.findViewById(R.id.turnsSkipMeter_bottomRight);
        turn1BottomRight = view.findViewById(R.id.turn1_bottomRight);
        turn2BottomRight = view.findViewById(R.id.turn2_bottomRight);
        turn3BottomRight = view.findViewById(R.id.turn3_bottomRight);

        turnsSkipMeterTopLeft = view.findViewById(R.id.turnsSkipMeter_topLeft);
        turn1TopLeft = view.findViewById(R.id.turn1_topLeft);
        turn2TopLeft = view.findViewById(R.id.turn2_topLeft);
        turn3TopLeft = view.findViewById(R.id.turn3_topLeft);

        turnsSkipMeterTopRight = view.findViewById(R.id.turnsSkipMeter_topRight);
        turn1TopRight = view.findViewById(R.id.turn1_topRight);
        turn2TopRight = view.findViewById(R.id.turn2_topRight);
        turn3TopRight = view.findViewById(R.id.turn3_topRight);

        // Room id and winning coins
        roomIdText = view.findViewById(R.id.roomId_game);
        homeView = view.findViewById(R.id.homeView);
        coinPile = view.findViewById(R.id.coinPile_game);
        winningCoinsText = view.findViewById(R.id.winningCoins_game);
        winningCoinsParent = view.findViewById(R.id.winningCoinsParent_game);

        // The four corner panels start hidden. setupPlayerSlot and populateRoomPlayers later show
        // only the corners that hold a player or an open seat.
        parentTopLeft.setVisibility(View.GONE);
        parentTopRight.setVisibility(View.GONE);
        parentBottomLeft.setVisibility(View.GONE);
        parentBottomRight.setVisibility(View.GONE);
        turnIndicatorParentTopLeft.setVisibility(View.GONE);
        turnIndicatorParentTopRight.setVisibility(View.GONE);
        turnIndicatorParentBottomLeft.setVisibility(View.GONE);
        turnIndicatorParentBottomRight.setVisibility(View.GONE);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);

        trophyViewTopLeft = view.findViewById(R.id.trophyView_topLeft);
        playerNameTopLeft = view.findViewById(R.id.playerName_topLeft);
        leaveTopLeft = view.findViewById(R.id.leave_topLeft);
        diceDialogTopLeft = view.findViewById(R.id.diceDialog_topLeft);
        diceTopLeftParent = view.findViewById(R.id.dice_top_left_parent);
        progressPieTopLeft = view.findViewById(R.id.progressPieView_top_left);
        playerDpTopLeft = view.findViewById(R.id.playerDp_top_left);
        leftTextTopLeft = view.findViewById(R.id.leftText_topLeft);

        trophyViewTopRight = view.findViewById(R.id.trophyView_topRight);
        playerNameTopRight = view.findViewById(R.id.playerName_topRight);
        leaveTopRight = view.findViewById(R.id.leave_topRight);
        diceDialogTopRight = view.findViewById(R.id.diceDialog_topRight);
        diceTopRightParent = view.findViewById(R.id.dice_top_right_parent);
        progressPieTopRight = view.findViewById(R.id.progressPieView_top_right);
        playerDpTopRight = view.findViewById(R.id.playerDp_top_right);
        leftTextTopRight = view.findViewById(R.id.leftText_topRight);

        trophyViewBottomLeft = view.findViewById(R.id.trophyView_bottomLeft);
        playerNameBottomLeft = view.findViewById(R.id.playerName_bottomLeft);
        leaveBottomLeft = view.findViewById(R.id.leave_bottomLeft);
        diceDialogBottomLeft = view.findViewById(R.id.diceDialog_bottomLeft);
        diceBottomLeftParent = view.findViewById(R.id.dice_bottom_left_parent);
        progressPieBottomLeft = view.findViewById(R.id.progressPieView_bottom_left);
        playerDpBottomLeft = view.findViewById(R.id.playerDp_bottom_left);
        leftTextBottomLeft = view.findViewById(R.id.leftText_bottomLeft);

        trophyViewBottomRight = view.findViewById(R.id.trophyView_bottomRight);
        playerNameBottomRight = view.findViewById(R.id.playerName_bottomRight);
        leaveBottomRight = view.findViewById(R.id.leave_bottomRight);
        diceDialogBottomRight = view.findViewById(R.id.diceDialog_bottomRight);
        diceBottomRightParent = view.findViewById(R.id.dice_bottom_right_parent);
        progressPieBottomRight = view.findViewById(R.id.progressPieView_bottom_right);
        playerDpBottomRight = view.findViewById(R.id.playerDp_bottom_right);
        leftTextBottomRight = view.findViewById(R.id.leftText_bottomRight);

        readyButton = view.findViewById(R.id.ready_game);
        // The ready button starts hidden. onReadyClick is also reached from the invite dialog's
        // start action, so the match can begin without this button.
        readyButton.setVisibility(View.GONE);

        chatMenuParent = view.findViewById(R.id.chatMenuParent_game);
        chatMenuParent.setVisibility(View.GONE);

        RecyclerView messageGrid = view.findViewById(R.id.messageGrid_game);
        // Preset messages use a two-column grid and emojis a three-column grid, both with the same
        // corner spacing. Each adapter's selection listener closes the chat panel and sends the
        // chosen code through gameCallback.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        messageGrid.setLayoutManager(staggeredGridLayoutManager);
        int spacing = getResources().getDimensionPixelSize(R.dimen.playerCardCorners_quickMatch);
        boolean includeEdge = true;
        messageGrid.addItemDecoration(new GridSpacingDecoration(2, spacing, includeEdge));

        MessageAdapter messageAdapter = new MessageAdapter(getContext());
        messageAdapter.setListener(new MessageSelectionListener());
        messageGrid.setAdapter(messageAdapter);

        RecyclerView emojiGrid = view.findViewById(R.id.emojiGrid_game);
        StaggeredGridLayoutManager emojiStaggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        emojiGrid.setLayoutManager(emojiStaggeredGridLayoutManager);
        int emojiSpacing = getResources().getDimensionPixelSize(R.dimen.playerCardCorners_quickMatch);
        boolean emojiIncludeEdge = true;
        emojiGrid.addItemDecoration(new GridSpacingDecoration(3, emojiSpacing, emojiIncludeEdge));

        EmojiAdapter emojiAdapter = new EmojiAdapter(getContext());
        emojiAdapter.setListener(new EmojiSelectionListener());
        emojiGrid.setAdapter(emojiAdapter);

        topLeftChatParent = view.findViewById(R.id.topLeftChatParent_game);
        textMessageTopLeft = view.findViewById(R.id.textMessage_topLeft);
        emojiMessageTopLeft = view.findViewById(R.id.emojiMessage_topLeft);

        topRightChatParent = view.findViewById(R.id.topRightChatParent_game);
        textMessageTopRight = view.findViewById(R.id.textMessage_topRight);
        emojiMessageTopRight = view.findViewById(R.id.emojiMessage_topRight);

        bottomLeftChatParent = view.findViewById(R.id.bottomLeftChatParent_game);
        textMessageBottomLeft = view.findViewById(R.id.textMessage_bottomLeft);
        emojiMessageBottomLeft = view.findViewById(R.id.emojiMessage_bottomLeft);

        bottomRightChatParent = view.findViewById(R.id.bottomRightChatParent_game);
        textMessageBottomRight = view.findViewById(R.id.textMessage_bottomRight);
        emojiMessageBottomRight = view.findViewById(R.id.emojiMessage_bottomRight);
        chatMenuIcon = view.findViewById(R.id.chatMenuIcon_game);

        // The chat icon is shown here, hidden again by populateRoomPlayers in a room creator's
        // lobby, and shown by showGame when the match starts.
        chatMenuIcon.setVisibility(View.VISIBLE);

        // Set click listeners
        readyButton.setOnClickListener(clickListener);
        chatMenuIcon.setOnClickListener(clickListener);
        diceBottomLeftParent.setOnClickListener(clickListener);
        diceTopLeftParent.setOnClickListener(clickListener);
        diceTopRightParent.setOnClickListener(clickListener);
        diceBottomRightParent.setOnClickListener(clickListener);
        playerDpTopLeft.setOnClickListener(clickListener);
        playerDpTopRight.setOnClickListener(clickListener);
        playerDpBottomLeft.setOnClickListener(clickListener);
        playerDpBottomRight.setOnClickListener(clickListener);
        leaveBottomRight.setOnClickListener(clickListener);
        leaveTopLeft.setOnClickListener(clickListener);
        leaveBottomLeft.setOnClickListener(clickListener);
        leaveTopRight.setOnClickListener(clickListener);
        winningCoinsParent.setOnClickListener(clickListener);
        coinPile.setOnClickListener(clickListener);

        // boardCallbacks is a field initializer, so it already exists here even though it is
        // declared at the end of the class. Setting it before addView lets the first draw and the
        // onReady callback reach this fragment.
        boardView = new DrawingView(getContext());
        boardView.setCallBacks(boardCallbacks);
        drawingArea.addView(boardView);

        nativeClickUnit = view.findViewById(R.id.nativeNClickableUnit);
        floatClickUnit = view.findViewById(R.id.floatClickableUnit);
        // The host activity has to be a LudoMenu, since these calls cast getActivity() to it. The
        // float unit's click and its image both use the same FloatTags slot.
        floatClickUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LudoMenu)getActivity()).onFloatUnitClick(FloatTags.floatSlot3338);
            }
        });
        ((LudoMenu)getActivity()).setAdImage(nativeClickUnit);
        ((LudoMenu)getActivity()).loadImageInto(floatClickUnit,FloatTags.floatSlot3338);

        // Initialize game state if fresh start
        if(savedInstanceState == null){

            // playerViews is created only on a fresh start. setupPlayerSlot and
            // populateRoomPlayers append each avatar view they fill.
            playerViews = new ArrayList<>();

            // Hide player slots until game ready
            trophyViewBottomLeft.setVisibility(View.GONE);
            trophyViewBottomRight.setVisibility(View.GONE);
            trophyViewTopLeft.setVisibility(View.GONE);
            trophyViewTopRight.setVisibility(View.GONE);
            leaveBottomLeft.setVisibility(View.GONE);
            leaveBottomRight.setVisibility(View.GONE);
            leaveTopLeft.setVisibility(View.GONE);
            leaveTopRight.setVisibility(View.GONE);

            leftTextTopLeft.setVisibility(View.GONE);
            leftTextTopRight.setVisibility(View.GONE);
            leftTextBottomLeft.setVisibility(View.GONE);
            leftTextBottomRight.setVisibility(View.GONE);

            // gameBoard becomes visible again in setBoardSize and boardView in startGame, so the
            // board appears only after it is sized and the match starts.
            gameBoard.setVisibility(View.INVISIBLE);
            boardView.setVisibility(View.INVISIBLE);

            // findCellViews has to run before resizeBoard and before initGameState. colorBases,
            // the highlight helpers and the hit test all read cellLayouts.
            findCellViews(view);
            // isRoomCreator is read here, so setRoomCreator affects this branch only when it is
            // called before the view is created.
            if(isRoomCreator) {

                // For a creator, ShowGameRunnable in setBoardSize skips showGame, so this call
                // only sizes and reveals the board. The creator's match starts later from
                // onRoomUpdate.
                resizeBoard(false);

                populateRoomPlayers();

                showWaitingDialogs();
            }
        }
        else{

            // Reads back the two Gson strings written in onSaveInstanceState. A null gameState was
            // written as "null" and reads back as null.
            gameState = new Gson().fromJson(savedInstanceState.getString("game"),PlayerPieces.class);
            currentPlayerColor = new Gson().fromJson(savedInstanceState.getString("currentPlayerColor"), Player.PlayerColor.class);

            isDiceAnimating = savedInstanceState.getBoolean("isDiceAnimating",false);
            isTutorialGame = savedInstanceState.getBoolean("isTutorialGame",false);
            canShowTutorialMessage = savedInstanceState.getBoolean("canShowTutorialMessage",false);
            currentMessageCounter = savedInstanceState.getInt("currentMessageCounter",0);

            // applyBoardRotation(0) takes its no-rotation case, so boardRotation stays 0 on this
            // path.
            if(currentPlayerColor != null)
             applyBoardRotation(0);
        }
    }

    // Marks the fragment as stopped
    @Override
    public void onPause() {
        super.onPause();

        // A second onPause() while already stopped sets wasPausedByLifecycle. The next onResume() then clears
        // only that flag, and isStopped stays set until a second onResume(). tickTimer does no work while
        // isStopped is true.
        if(isStopped){
            wasPausedByLifecycle = true;
        }else{
            isStopped = true;
        }
    }

    // Marks the fragment as running again
    @Override
    public void onResume() {
        super.onResume();

        isFragmentActive = true;

        // Undoes one onPause(). The first onResume() after two onPause() calls only clears wasPausedByLifecycle.
        // isFragmentActive is set again either way, which lets the dialogs that check it show
        // again.
        if(wasPausedByLifecycle){
            wasPausedByLifecycle = false;
        }else{
            isStopped = false;
        }
    }

    // Stops the game timer while the game is in the background
    @Override
    public void onStop() {
        super.onStop();
        // Only a started game has a timer to pause. resumeTimerPending records that this method
        // stopped it, so onStart() restarts it and never starts a timer before the game begins. Star
        // effects are stopped in every case.
        if(gameState != null) {
            if(gameCallback != null) {
                this.gameCallback.hideBoard();
            }
            resumeTimerPending = true;
            stopTimer();
        }
        stopStarEffects();
    }

    // Restarts the game timer if it was stopped in onStop()
    @Override
    public void onStart() {
        super.onStart();
        // Restarts only a timer that onStop() paused. The flag is cleared first, so a second onStart() does
        // not restart it again.
        if(gameState != null && resumeTimerPending) {
            resumeTimerPending = false;
            startTimer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The game and this player's colour go out as Gson JSON, which onViewCreated reads back.
        savedInstanceState.putString("game", new Gson().toJson(gameState));
        savedInstanceState.putString("currentPlayerColor", new Gson().toJson(currentPlayerColor));

        // From here until onResume(), isFragmentActive is false and the methods that check it show no
        // dialogs.
        isFragmentActive = false;
    }

    /**
     * Stops the timer so no tick runs against released views, releases the token bitmaps and
     * clears the static cell maps. A later instance rebuilds cellLayouts in findCellViews and
     * cellLocations in cacheCellLocations; findCellAt returns -1 until then.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopTimer();
        TokenBitmapCache.getInstance().release();
        if(cellLayouts != null) {
            cellLayouts.clear();
            cellLayouts = null;
        }
        if(cellLocations != null) {
            cellLocations.clear();
            cellLocations = null;
        }
    }

    /**
     * Turns this player's seat index into the board angle: 1 gives 270, 2 gives 180 and 3 gives
     * 90. 0 or any other value, including the -1 that computeSeatIndex returns when no seat
     * matches, leaves the board as it is. Example: seat 2 turns the board by 180 degrees.
     */
    private void applyBoardRotation(int playerId){
        switch (playerId){
            case 0:
                // No rotation needed
                break;
            case 1:
                rotateBoard(270);
                break;
            case 2:
                rotateBoard(180);
                break;
            case 3:
                rotateBoard(90);
                break;
        }
    }

    /**
     * Records the angle first, so every seat-to-corner lookup made after this call already uses
     * it. It then applies the angle through a 1 ms ObjectAnimator on gameBoard's ROTATION
     * property. The animator starts from 0 each time, so the angle is absolute and never added to
     * a previous one. The end listener re-caches cell positions and resyncs markers once the
     * rotated layout is in place.
     */
    private void rotateBoard(float rotationAngle) {
        boardRotation = rotationAngle;

        // Create and start the rotation animator
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(gameBoard, View.ROTATION, 0, rotationAngle);
        rotationAnimator.setDuration(1);

        // Recache cell locations once rotated
        rotationAnimator.addListener(rotationListener);
        isRotating = true;

        rotationAnimator.start();

    }

    /**
     * Does the sizing in a Runnable posted to gameBoard, so it runs later on the UI thread; the
     * board stays hidden until setBoardSize shows it with a scale-in animation. The board side is
     * the smaller display dimension, cut to 75 percent on medium screens. Example: a 1000 by 1600
     * pixel display at density 1.5 is about 666 dp wide, counts as medium, and gets a 750 pixel
     * board.
     */
    private void resizeBoard(final boolean notification) {

        gameBoard.setVisibility(View.INVISIBLE);

        gameBoard.post(new Runnable() {
            @Override
            public void run() {

                // If getContext() returns null by the time the posted runnable runs, nothing is resized.
                if (getContext() != null) {
                    android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int min = Math.min(dm.widthPixels, dm.heightPixels);
                    if(isMediumScreen(dm)){
                        min = min * 75 / 100;
                    }
                    setBoardSize(min,notification);
                }
            }
        });

    }

    /**
     * Converts pixels to dp and tests the smaller side against the open range 600 to 770 dp, so
     * exactly 600 or 770 is not medium. Example: 1080 by 1920 pixels at density 2.0 is 540 dp
     * wide, so the board keeps the full 1080 pixels.
     */
    private boolean isMediumScreen(DisplayMetrics displayMetrics) {
        float density = displayMetrics.density;
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Convert pixels to DP using density
        float widthDp = width / density;
        float heightDp = height / density;

        // Find the smaller dimension
        float smallestWidthDp = Math.min(widthDp, heightDp);

        // "Medium" screens are between 600dp and 770dp
        return smallestWidthDp > 600 && smallestWidthDp < 770;
    }

    /**
     * All four dice taps come here, whichever corner was tapped. It rolls only on this player's
     * turn, while getPendingPiece() is below getPositions().getC() and no roll lock is set, so a
     * tap at any other time does nothing.
     */
    private void autoRollIfMyTurn(){
        if (isMyTurn() && gameState.getPendingPiece() < gameState.getPositions().getC() && !isRollLocked) {
            isRollLocked = false;
            rollDice();
        }
    }

    /**
     * Reached from a tap on a corner avatar; setupPlayerSlot set its tag to the seat name, such as
     * "p1". The stats and the two-entry info array both come from gameCallback. The prompt shows
     * only when both exist and the fragment has a context and is added and active.
     */
    private void showProfile(String playerId){
        if(playerId == null || playerId.isEmpty()) return;
        PlayerStats stats = gameCallback.loadStats(playerId);
        String[] nameAndUrl = gameCallback.getPlayerInfo(playerId);
        if(stats != null && nameAndUrl != null && getContext() != null && isAdded() && isFragmentActive) {
            ((LudoMenu) getActivity()).getDialogManager().showPrompt(nameAndUrl[0], nameAndUrl[1], null, stats,false);
        }
    }

    /**
     * True when the id from getPositions().getU() equals this player's id. It is false while getActivity()
     * is null or before positions exist.
     */
    private boolean isMyTurn(){
        return getActivity() != null && gameState != null && gameState.getPositions() != null && gameState.getPositions().getU().equals(gameState.getPlayerId());
    }

    /**
     * Builds the game state from the first room update. It reads the tutorial flag, hides trophies
     * and leave buttons, and finds this player's seat to rotate the board. It then creates
     * PlayerPieces with that seat, colour and id and recolours the bases and paths. A malformed
     * "data" argument throws JSONException at the first step, and the catch then leaves gameState
     * null.
     */
    public void initGameState(Stats positions, String playerId, int totalPlayers){

        try {
            isTutorialGame = new JSONObject(getArguments().getString("data")).optBoolean("isTutorial", false);
            canShowTutorialMessage = true;

            float rotation = 0;
            hidePlayerViews();

            // Rotate the board so this player's seat is at the bottom left
            int seat = computeSeatIndex(positions);
            applyBoardRotation(seat);

            gameState = new PlayerPieces(seat, currentPlayerColor, playerId, totalPlayers);
            gameState.setPositions(positions, true);

            // Colors
            colorBases(seat);
            // The centre view's angle is this colour's angle minus the board angle, taken modulo
            // 360: RED 0, BLUE 90, YELLOW 180, GREEN 270. Example: YELLOW with the board at 270
            // gives 180 - 270 = -90, which is 270. Any colour other than the three named ones
            // falls into the RED column.
            if(this.boardRotation == 90){
                if (currentPlayerColor == Player.PlayerColor.GREEN) {
                    rotation = 180;
                } else if (currentPlayerColor == Player.PlayerColor.YELLOW) {
                    rotation = 90;
                } else if (currentPlayerColor == Player.PlayerColor.BLUE) {
                    rotation = 0;
                } else {
                    rotation = 270;
                }
            }
            else if(this.boardRotation == 180){
                if (currentPlayerColor == Player.PlayerColor.GREEN) {
                    rotation = 90;
                } else if (currentPlayerColor == Player.PlayerColor.YELLOW) {
                    rotation = 0;
                } else if (currentPlayerColor == Player.PlayerColor.BLUE) {
                    rotation = 270;
                } else {
                    rotation = 180;
                }
            }
            else if(this.boardRotation == 270){
                if (currentPlayerColor == Player.PlayerColor.GREEN) {
                    rotation = 0;
                } else if (currentPlayerColor == Player.PlayerColor.YELLOW) {
                    rotation = 270;
                } else if (currentPlayerColor == Player.PlayerColor.BLUE) {
                    rotation = 180;
                } else {
                    rotation = 90;
                }
            }
            else if(this.boardRotation == 0){
                if (currentPlayerColor == Player.PlayerColor.GREEN) {
                    rotation = 270;
                } else if (currentPlayerColor == Player.PlayerColor.YELLOW) {
                    rotation = 180;
                } else if (currentPlayerColor == Player.PlayerColor.BLUE) {
                    rotation = 90;
                } else {
                    rotation = 0;
                }
            }

            // As in rotateBoard, a 1 ms animator starting from 0 applies the angle as an absolute
            // value.
            ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(homeView, View.ROTATION, 0, rotation);
            rotationAnimator.setDuration(1);

            rotationAnimator.start();

            gameState.setLastMove(2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the four board positions starting at startPos, pairing them with colours from
     * currentPlayerColor onward. The loop flag i is 1 only on the first pass, so the test lets the
     * walk start at startPos and stops when it returns there after four passes. Example: startPos
     * 2 with YELLOW paints positions 2, 3, 0 and 1 YELLOW, BLUE, RED and GREEN. Each pass paints
     * the outer base, the inner base, its token cells, and each getPathFrom cell found in
     * cellLayouts.
     */
    private void colorBases(int startPos) {
        Player.PlayerColor color = currentPlayerColor;
        for (int position = startPos, i = 1; position != startPos || i != 0; i = i != 0 ? 0 : i, position = nextPosition(position), color = nextColor(color)) {
            View baseView = getBase(position);
            View innerBaseView = getInnerBase(position);
            int blockColor = getBlockColor(color);
            int darkBlockColor = getDarkBlockColor(color);
            baseView.setBackgroundColor(blockColor);
            innerBaseView.setBackgroundColor(darkBlockColor);
            
            // The inner base has to hold LinearLayout rows of LinearLayout cells. Any other child
            // type throws ClassCastException at these casts.
            LinearLayout tokenContainer = getInnerBase(position);
            for (int row = 0; row < tokenContainer.getChildCount(); ++row) {
                LinearLayout childRow = (LinearLayout)tokenContainer.getChildAt(row);
                for (int col = 0; col < childRow.getChildCount(); ++col) {
                    LinearLayout tokenCell = (LinearLayout)childRow.getChildAt(col);
                    tokenCell.setBackground(getTokenBaseDrawable(color));
                }
            }
            
            int[] cellIndices = gameState.getPathFrom(position);
            for (int j = 0; j < cellIndices.length; ++j) {
                LinearLayout cellView = cellLayouts.get(cellIndices[j]);
                if (cellView != null) {
                    // The first five cells of each path get the plain block colour, and every
                    // later cell gets the colour's zone drawable.
                    if (j < 5) {
                        cellView.setBackgroundColor(getBlockColor(color));
                    } else {
                        Drawable safeZoneDrawable = getSafeZoneDrawable(color);
                        cellView.setBackground(safeZoneDrawable);
                    }
                }
            }
        }
    }

    /**
     * Any colour other than GREEN, YELLOW and RED falls to the blue resource. The zone, block and
     * token-base lookups below use the same default.
     */
    private int getDarkBlockColor(Player.PlayerColor color){
        switch (color){
            case GREEN:
                return ContextCompat.getColor(getContext(), R.color.newDarkGreenBlock);
            case YELLOW:
                return ContextCompat.getColor(getContext(), R.color.newDarkYellowBlock);
            case RED:
                return ContextCompat.getColor(getContext(), R.color.newDarkRedBlock);
            default:
                return ContextCompat.getColor(getContext(), R.color.newDarkBlueBlock);
        }
    }

    /**
     * Positions 1, 2 and 3 pick the green, yellow and blue inner bases, and 0 or any other value
     * picks the red one. The view names fix only screen places, since colorBases repaints each
     * with the colour at that position.
     */
    private LinearLayout getInnerBase(int position){
        switch (position){
            case 1:
                return innerGreenBase;
            case 2:
                return innerYellowBase;
            case 3:
                return innerBlueBase;
            default:
                return innerRedBase;
        }
    }

    /**
     * Same position-to-view mapping as getInnerBase, for the outer base views that startDiceRoll
     * also animates.
     */
    private View getBase(int position){
        switch (position){
            case 1:
                return greenBase;
            case 2:
                return yellowBase;
            case 3:
                return blueBase;
            default:
                return redBase;
        }
    }

    private Drawable getSafeZoneDrawable(Player.PlayerColor color) {
        switch (color){
            case GREEN:
                return ContextCompat.getDrawable(getContext(),R.drawable.green_safe_zone);
            case YELLOW:
                return ContextCompat.getDrawable(getContext(),R.drawable.yellow_safe_zone);
            case RED:
                return ContextCompat.getDrawable(getContext(),R.drawable.red_safe_zone);
            default:
                return ContextCompat.getDrawable(getContext(),R.drawable.blue_safe_zone);
        }
    }

    private int getBlockColor(Player.PlayerColor color){
        switch (color){
            case GREEN:
                return ContextCompat.getColor(getContext(), R.color.newGreenBlock);
            case YELLOW:
                return ContextCompat.getColor(getContext(), R.color.newYellowBlock);
            case RED:
                return ContextCompat.getColor(getContext(), R.color.newRedBlock);
            default:
                return ContextCompat.getColor(getContext(), R.color.newBlueBlock);
        }
    }

    /**
     * Logs the colour on every call, and colorBases makes one call per token cell.
     */
    private Drawable getTokenBaseDrawable(Player.PlayerColor color) {
        Log.d("multiplayergamefragment", "getNormalBgColorCircular c:" + color);
        switch (color){
            case GREEN:
                return ContextCompat.getDrawable(getContext(), R.drawable.green_token_base_bg);
            case YELLOW:
                return ContextCompat.getDrawable(getContext(), R.drawable.yellow_token_base_bg);
            case RED:
                return ContextCompat.getDrawable(getContext(), R.drawable.red_token_base_bg);
            default:
                return ContextCompat.getDrawable(getContext(), R.drawable.blue_token_base_bg);
        }
    }

    /**
     * Wraps 3 to 0; any value above 3 also gives 0.
     */
    private int nextPosition(int position) {
        int next = position + 1;
        if (next > 3) {
            next = 0;
        }

        return next;
    }

    /**
     * Cycles RED, GREEN, YELLOW, BLUE and back to RED; an unmatched colour becomes RED.
     * populateRoomPlayers chains it, so from RED one, two and three steps give GREEN, YELLOW and
     * BLUE.
     */
    private Player.PlayerColor nextColor(Player.PlayerColor currentColor) {
        Player.PlayerColor newColor;
        switch (currentColor) {
            case GREEN:
                newColor = Player.PlayerColor.YELLOW;
                break;
            case YELLOW:
                newColor = Player.PlayerColor.BLUE;
                break;
            case RED:
                newColor = Player.PlayerColor.GREEN;
                break;
            default:
                newColor = Player.PlayerColor.RED;
        }

        return newColor;
    }

    /**
     * A seat counts as taken when all four of its getters are non-null, and playerCount is the
     * number of taken seats. The result is the taken seat whose name ("p1" to "p4") equals
     * gameCallback.getMySeat(), or -1 when none does. gameCallback must be set before this
     * runs.
     */
    private int computeSeatIndex(Stats positions){
        int result = -1;
        int playerCount = 0;

        if(positions.getE() != null && positions.getF() != null && positions.getG() != null && positions.getH() != null){
            if (gameCallback.getMySeat().equals("p1")) {
                result = 0;
            }
            playerCount++;
        }
        if (positions.getI() != null && positions.getJ() != null && positions.getK() != null && positions.getL() != null) {
            if (gameCallback.getMySeat().equals("p2")) {
                result = 1;
            }
            playerCount++;
        }
        if (positions.getN() != null && positions.getO() != null && positions.getP() != null && positions.getQ() != null) {
            if (gameCallback.getMySeat().equals("p3")) {
                result = 2;
            }
            playerCount++;
        }
        if (positions.getR() != null && positions.getS() != null && positions.getV() != null && positions.getW() != null) {
            if (gameCallback.getMySeat().equals("p4")) {
                result = 3;
            }
            playerCount++;
        }

        return adjustSeatIndex(result,playerCount);
    }

    // In a two player game the second player sits opposite
    private int adjustSeatIndex(int seat, int playerCount) {
        // Example: only p1 and p2 are taken and this player is p2, so result 1 with playerCount 2
        // becomes 2 and the board turns 180 degrees. Any other count or seat, including -1, passes
        // through unchanged.
        return playerCount == 2 && seat == 1 ? 2 : seat;
    }

    /**
     * Hides only the trophies and leave buttons; the "left" or "waiting" labels keep whatever
     * state they had.
     */
    private void hidePlayerViews(){
        // Hide player slots until game ready
        trophyViewBottomLeft.setVisibility(View.GONE);
        trophyViewBottomRight.setVisibility(View.GONE);
        trophyViewTopLeft.setVisibility(View.GONE);
        trophyViewTopRight.setVisibility(View.GONE);
        leaveBottomRight.setVisibility(View.GONE);
        leaveBottomLeft.setVisibility(View.GONE);
        leaveTopLeft.setVisibility(View.GONE);
        leaveTopRight.setVisibility(View.GONE);
    }

    /**
     * Makes gameBoard a square of screenSize pixels. Its layout params are cast to
     * FrameLayout.LayoutParams, so the board has to sit in a FrameLayout. After the scale_enter
     * animation ends, a plain Handler waits 200 ms and then calls showGame. That call happens only
     * for a player who is not the room creator, and only once gameState exists.
     */
    private void setBoardSize(int screenSize,boolean notification) {

        // Make the game board square
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gameBoard.getLayoutParams();
        params.height = screenSize;
        params.width = screenSize;
        gameBoard.setLayoutParams(params);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_enter);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(getContext() != null) {
                    new android.os.Handler().postDelayed(new ShowGameRunnable(), 200);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            class ShowGameRunnable implements Runnable{

                @Override
                public void run() {
                    if(getContext() != null && gameState != null && !isRoomCreator) {
                        showGame(notification);
                    }
                }
            }
        });
        gameBoard.setAnimation(animation);
        gameBoard.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every corner panel so that showPlayers re-shows only the seats in the match. It then
     * shows the chat icon and starts the match.
     */
    private void showGame(boolean notification){

        parentBottomRight.setVisibility(View.GONE);
        parentBottomLeft.setVisibility(View.GONE);
        parentTopRight.setVisibility(View.GONE);
        parentTopLeft.setVisibility(View.GONE);

        showPlayers(notification);

        chatMenuIcon.setVisibility(View.VISIBLE);

        startGame();
    }

    /**
     * The player count decides which seat names get a corner. Two gives p1 and p2, three adds p3,
     * and any other count sets up all four. Nothing happens before positions exist.
     */
    private void showPlayers(boolean notification){

        if(gameState != null && gameState.getPositions() != null) {
            if (gameState.getPlayerCount() == 2) {

                setupPlayerSlot(gameCallback.getPlayerInfo("p1"), gameState.playerIndexOf("p1"), "p1");
                setupPlayerSlot(gameCallback.getPlayerInfo("p2"), gameState.playerIndexOf("p2"), "p2");

            } else if (gameState.getPlayerCount() == 3) {

                setupPlayerSlot(gameCallback.getPlayerInfo("p1"), gameState.playerIndexOf("p1"), "p1");
                setupPlayerSlot(gameCallback.getPlayerInfo("p2"), gameState.playerIndexOf("p2"), "p2");
                setupPlayerSlot(gameCallback.getPlayerInfo("p3"), gameState.playerIndexOf("p3"), "p3");

            } else {

                setupPlayerSlot(gameCallback.getPlayerInfo("p1"), gameState.playerIndexOf("p1"), "p1");
                setupPlayerSlot(gameCallback.getPlayerInfo("p2"), gameState.playerIndexOf("p2"), "p2");
                setupPlayerSlot(gameCallback.getPlayerInfo("p3"), gameState.playerIndexOf("p3"), "p3");
                setupPlayerSlot(gameCallback.getPlayerInfo("p4"), gameState.playerIndexOf("p4"), "p4");
            }
        }
    }

    /**
     * Puts a seat into the corner that its slot index maps to under the current board angle. At 0
     * the slots run bottom left, top left, top right, bottom right, and each other angle shifts
     * that order. In every table the slot equal to the seat passed to applyBoardRotation lands
     * bottom left; for example, at 180 slot 2 goes bottom left and slot 0 top right. Avatar and
     * name are set only when playerData has at least two entries, avatar first, and the avatar's
     * tag keeps the seat name for showProfile.
     */
    private void setupPlayerSlot(String[] playerData, int slot,String playerId){

        if(boardRotation == 270){

            switch (slot){

                case 0:

                    // Bottom right
                    parentBottomRight.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpBottomRight,diceDialogBottomRight,2);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpBottomRight,playerData[0]);
                        playerNameBottomRight.setText(playerData[1]);
                    }

                    leftTextBottomRight.setVisibility(View.GONE);
                    playerDpBottomRight.setTag(playerId);

                    playerViews.add(playerDpBottomRight);

                    break;
                case 1:

                    // Bottom left
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpBottomLeft,diceDialogBottomLeft,1);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpBottomLeft,playerData[0]);
                        playerNameBottomLeft.setText(playerData[1]);
                    }

                    leftTextBottomLeft.setVisibility(View.GONE);
                    playerDpBottomLeft.setTag(playerId);

                    playerViews.add(playerDpBottomLeft);

                    break;
                case 2:

                    // Top left
                    parentTopLeft.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpTopLeft,diceDialogTopLeft,1);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpTopLeft,playerData[0]);
                        playerNameTopLeft.setText(playerData[1]);
                    }

                    leftTextTopLeft.setVisibility(View.GONE);
                    playerDpTopLeft.setTag(playerId);

                    playerViews.add(playerDpTopLeft);

                    break;
                case 3:

                    // Top right
                    parentTopRight.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpTopRight,diceDialogTopRight,2);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpTopRight,playerData[0]);
                        playerNameTopRight.setText(playerData[1]);
                    }

                    leftTextTopRight.setVisibility(View.GONE);
                    playerDpTopRight.setTag(playerId);

                    playerViews.add(playerDpTopRight);

                    break;
            }
        }
        else if(boardRotation == 180){

            switch (slot){
                case 0:

                    // Top right
                    parentTopRight.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpTopRight,diceDialogTopRight,2);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpTopRight,playerData[0]);
                        playerNameTopRight.setText(playerData[1]);
                    }

                    leftTextTopRight.setVisibility(View.GONE);
                    playerDpTopRight.setTag(playerId);

                    playerViews.add(playerDpTopRight);

                    break;
                case 1:

                    // Bottom right
                    parentBottomRight.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpBottomRight,diceDialogBottomRight,2);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpBottomRight,playerData[0]);
                        playerNameBottomRight.setText(playerData[1]);
                    }

                    leftTextBottomRight.setVisibility(View.GONE);
                    playerDpBottomRight.setTag(playerId);

                    playerViews.add(playerDpBottomRight);

                    break;
                case 2:

                    // Bottom left
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpBottomLeft,diceDialogBottomLeft,1);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpBottomLeft,playerData[0]);
                        playerNameBottomLeft.setText(playerData[1]);
                    }

                    leftTextBottomLeft.setVisibility(View.GONE);
                    playerDpBottomLeft.setTag(playerId);

                    playerViews.add(playerDpBottomLeft);

                    break;
                case 3:

                    // Top left
                    parentTopLeft.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpTopLeft,diceDialogTopLeft,1);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpTopLeft,playerData[0]);
                        playerNameTopLeft.setText(playerData[1]);
                    }

                    leftTextTopLeft.setVisibility(View.GONE);
                    playerDpTopLeft.setTag(playerId);

                    playerViews.add(playerDpTopLeft);

                    break;
            }
        }
        else if(boardRotation == 90){

            switch (slot){
                case 0:

                    // Top left
                    parentTopLeft.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpTopLeft,diceDialogTopLeft,1);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpTopLeft,playerData[0]);
                        playerNameTopLeft.setText(playerData[1]);
                    }

                    leftTextTopLeft.setVisibility(View.GONE);
                    playerDpTopLeft.setTag(playerId);

                    playerViews.add(playerDpTopLeft);

                    break;
                case 1:

                    // Top right
                    parentTopRight.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpTopRight,diceDialogTopRight,2);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpTopRight,playerData[0]);
                        playerNameTopRight.setText(playerData[1]);
                    }

                    leftTextTopRight.setVisibility(View.GONE);
                    playerDpTopRight.setTag(playerId);

                    playerViews.add(playerDpTopRight);

                    break;
                case 2:

                    // Bottom right
                    parentBottomRight.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpBottomRight,diceDialogBottomRight,2);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpBottomRight,playerData[0]);
                        playerNameBottomRight.setText(playerData[1]);
                    }

                    leftTextBottomRight.setVisibility(View.GONE);
                    playerDpBottomRight.setTag(playerId);

                    playerViews.add(playerDpBottomRight);

                    break;
                case 3:

                    // Bottom left
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpBottomLeft,diceDialogBottomLeft,1);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpBottomLeft,playerData[0]);
                        playerNameBottomLeft.setText(playerData[1]);
                    }

                    leftTextBottomLeft.setVisibility(View.GONE);
                    playerDpBottomLeft.setTag(playerId);

                    playerViews.add(playerDpBottomLeft);

                    break;
            }
        }
        else{

            switch (slot){
                case 0:

                    // Bottom left
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpBottomLeft,diceDialogBottomLeft,1);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpBottomLeft,playerData[0]);
                        playerNameBottomLeft.setText(playerData[1]);
                    }

                    leftTextBottomLeft.setVisibility(View.GONE);
                    playerDpBottomLeft.setTag(playerId);

                    playerViews.add(playerDpBottomLeft);

                    break;
                case 1:

                    // Top left
                    parentTopLeft.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpTopLeft,diceDialogTopLeft,1);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpTopLeft,playerData[0]);
                        playerNameTopLeft.setText(playerData[1]);
                    }

                    leftTextTopLeft.setVisibility(View.GONE);
                    playerDpTopLeft.setTag(playerId);

                    playerViews.add(playerDpTopLeft);

                    break;
                case 2:

                    // Top right
                    parentTopRight.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpTopRight,diceDialogTopRight,2);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpTopRight,playerData[0]);
                        playerNameTopRight.setText(playerData[1]);
                    }

                    leftTextTopRight.setVisibility(View.GONE);
                    playerDpTopRight.setTag(playerId);

                    playerViews.add(playerDpTopRight);

                    break;
                case 3:

                    // Bottom right
                    parentBottomRight.setVisibility(View.VISIBLE);
                    setPlayerBackground(gameState.colorOf(slot),playerDpBottomRight,diceDialogBottomRight,2);

                    if(playerData != null && playerData.length > 1) {
                        GameImages.loadAvatar(getContext(),playerDpBottomRight,playerData[0]);
                        playerNameBottomRight.setText(playerData[1]);
                    }

                    leftTextBottomRight.setVisibility(View.GONE);
                    playerDpBottomRight.setTag(playerId);

                    playerViews.add(playerDpBottomRight);

                    break;
            }
        }
    }

    // type 1 uses the left-side dice dialog, type 2 the right-side one
    private void setPlayerBackground(Player.PlayerColor color,ImageView playerBackground,View playerLeftRight,int type){
        // Only the dice dialog drawable depends on type; the avatar background depends on colour
        // alone. A type other than 1 or 2 changes nothing.
        switch (type){
            case 1:
                switch (color){
                    case GREEN:
                        playerBackground.setBackgroundResource(R.drawable.green_player_bg);
                        playerLeftRight.setBackgroundResource(R.drawable.green_left);
                        break;
                    case RED:
                        playerBackground.setBackgroundResource(R.drawable.red_player_bg);
                        playerLeftRight.setBackgroundResource(R.drawable.red_left);
                        break;
                    case BLUE:
                        playerBackground.setBackgroundResource(R.drawable.blue_player_bg);
                        playerLeftRight.setBackgroundResource(R.drawable.blue_left);
                        break;
                    case YELLOW:
                        playerBackground.setBackgroundResource(R.drawable.yellow_player_bg);
                        playerLeftRight.setBackgroundResource(R.drawable.yellow_left);
                        break;
                }
                break;
            case 2:
                switch (color){
                    case GREEN:
                        playerBackground.setBackgroundResource(R.drawable.green_player_bg);
                        playerLeftRight.setBackgroundResource(R.drawable.green_right);
                        break;
                    case RED:
                        playerBackground.setBackgroundResource(R.drawable.red_player_bg);
                        playerLeftRight.setBackgroundResource(R.drawable.red_right);
                        break;
                    case BLUE:
                        playerBackground.setBackgroundResource(R.drawable.blue_player_bg);
                        playerLeftRight.setBackgroundResource(R.drawable.blue_right);
                        break;
                    case YELLOW:
                        playerBackground.setBackgroundResource(R.drawable.yellow_player_bg);
                        playerLeftRight.setBackgroundResource(R.drawable.yellow_right);
                        break;
                }
                break;
        }
    }

    /**
     * Clicks reach handleClick only while the fragment has a context and the clicked view is
     * VISIBLE.
     */
    class ViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if(getContext() != null){
                if(view.getVisibility() == View.VISIBLE){
                    handleClick(view);
                }
            }
        }
    }

    /**
     * Returns handleClick's result, so a long press counts as consumed only for a view id that
     * handleClick knows.
     */
    class ViewLongClickListener implements View.OnLongClickListener{

        @Override
        public boolean onLongClick(View view) {
            return getContext() != null && handleClick(view);
        }
    }

    /**
     * Dispatches on the view id and returns true for each id it handles, false for any other. Dice
     * taps go to autoRollIfMyTurn, leave buttons to onLeave and avatars to showProfile, each first
     * closing the chat panel. The chat icon toggles the panel, the ready button starts the match,
     * and both coin views open the coin distribution dialog.
     */
    private boolean handleClick(View v){

        boolean result = false;

        switch (v.getId()){

            case R.id.dice_bottom_left_parent:

                result = true;
                hideChat();
                autoRollIfMyTurn();
                break;
            case R.id.leave_bottomLeft:

                result = true;
                hideChat();
                onLeave();
                break;
            case R.id.playerDp_bottom_left:

                result = true;
                hideChat();
                Object tag = v.getTag();
                if(tag != null && tag instanceof String){
                    showProfile((String)tag);
                }
                break;
            case R.id.dice_top_left_parent:

                result = true;
                hideChat();
                autoRollIfMyTurn();
                break;
            case R.id.leave_topLeft:

                result = true;
                hideChat();
                onLeave();
                break;
            case R.id.playerDp_top_left:

                result = true;
                hideChat();
                Object tag2 = v.getTag();
                if(tag2 != null && tag2 instanceof String){
                    showProfile((String)tag2);
                }
                break;
            case R.id.dice_top_right_parent:

                result = true;
                hideChat();
                autoRollIfMyTurn();
                break;
            case R.id.leave_topRight:

                result = true;
                hideChat();
                onLeave();
                break;
            case R.id.playerDp_top_right:

                result = true;
                hideChat();
                Object tag3 = v.getTag();
                if(tag3 != null && tag3 instanceof String){
                    showProfile((String)tag3);
                }
                break;
            case R.id.dice_bottom_right_parent:

                result = true;
                hideChat();
                autoRollIfMyTurn();
                break;
            case R.id.leave_bottomRight:

                result = true;
                hideChat();
                onLeave();
                break;

            case R.id.playerDp_bottom_right:

                result = true;
                hideChat();
                Object tag4 = v.getTag();
                if(tag4 != null && tag4 instanceof String){
                    showProfile((String)tag4);
                }
                break;
            case R.id.chatMenuIcon_game:

                result = true;
                toggleChat();
                break;
            case R.id.ready_game:

                result = true;
                onReadyClick();
                break;
            case R.id.coinPile_game:
                result = true;
                showWinningDialog();
                break;
            case R.id.winningCoinsParent_game:
                result = true;
                showWinningDialog();
                break;
        }

        return result;
    }

    /**
     * Closes both waiting dialogs before gameCallback starts the match. Nothing happens
     * without a gameCallback.
     */
    private void onReadyClick() {

        if(gameCallback != null) {
            dismissInviteDialog();
            dismissWaitingDialog();
            gameCallback.startMatch(null);
        }

    }

    /**
     * Opens the chat panel when it is not VISIBLE and closes it otherwise. Most other taps and
     * board touches close it through hideChat.
     */
    private void toggleChat(){

        if(chatMenuParent.getVisibility() == View.VISIBLE){
            hideChat();
        }else{
            showChat();
        }
    }

    private void showChat(){
        chatMenuParent.setVisibility(View.VISIBLE);
    }

    private void hideChat(){
        chatMenuParent.setVisibility(View.GONE);
    }

    /**
     * Each corner's leave button ends the game through gameCallback.onGameEnd. Nothing happens
     * without a callback.
     */
    private void onLeave(){

        if(gameCallback != null){
            gameCallback.onGameEnd();
        }
    }

    /**
     * Order matters here. Positions are cached before syncMarkers so markers use the current
     * layout, and clearing isRotating lets onDrawCanvas start drawing. gameState has to exist,
     * since syncMarkers is called on it without a check.
     */
    public void startGame(){

        cacheCellLocations(); // Cache cell locations

        isRotating = false;

        boardView.setVisibility(View.VISIBLE);

        gameState.syncMarkers();

        startTimer(); // Start game timer
    }

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, and stopTimer nulls the field, so the
     * null check below always leads to a fresh Timer. The task runs once at once and then at a
     * fixed rate of 33 ms on the timer's thread.
     */
    private void startTimer() {

        stopTimer(); // Ensure no duplicate timer instances

        // Initialize timer and schedule updates every 33ms (about 30 FPS)
        if (gameTimer == null) {
            gameTimer = new Timer();
        }

        gameTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tickTimer();
            }
        }, 0, 33);
    }

    /**
     * Runs every 33 ms on the Timer thread. The countdown and all view work are posted to the main
     * thread through runOnUiThread, where room updates and syncs also set the countdown.
     */
    private void tickTimer() {

        // A paused fragment keeps its timer but skips each tick. With no game state, the timer
        // stops itself from its own thread.
        if (isStopped || getActivity() == null || getContext() == null || getActivity() == null) {
            return;
        }

        if (gameState == null) {
            stopTimer();
            return;
        }

        // Update UI elements on main thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) {
                    return;
                }

                if (gameState == null) {
                    return;
                }

                // Decrement remaining time
                gameState.setStartTime(gameState.getStartTime() - 33);

                // The countdown falls by a fixed 33 per tick, whatever time has really passed, so
                // 30000 becomes 29010 after 30 ticks. onRoomUpdate and onGameSync reset it from
                // their timeLeft argument.
                updateTimerUi();

                // Update token movement animation
                if (!gameState.getMovablePieces().isEmpty()) {
                    // Only the first movable piece moves in a tick. The next one starts moving
                    // once this one reaches the end of its path and is removed from the list.
                    Token marker = gameState.findMarker(gameState.getMovablePieces().get(0));
                    int targetStep = -1;
                    if (marker != null) {
                        // The dimension values serve as counts of path points to advance per tick,
                        // since progress indexes the path. A marker whose step map is empty uses
                        // the killedTokenMoveIncrement value instead.
                        int movementSpeed = getContext().getResources().getDimensionPixelSize(R.dimen.tokenMoveIncrement);
                        if (marker.getStepMap().isEmpty()) {
                            movementSpeed = getContext().getResources().getDimensionPixelSize(R.dimen.killedTokenMoveIncrement);
                        }

                        // If the next advance stays before the last path point, the marker moves
                        // on by the full amount; otherwise it snaps to the last point. Example: a
                        // 100-point path at progress 90 with speed 12 gives 102, which is not
                        // below 99. Progress becomes 99, and the arrival branch runs in this same
                        // tick.
                        if (marker.getProgress() + movementSpeed < marker.getPath().size() - 1) {
                            // First step passed during this frame, if any
                            for (int step : marker.getStepMap().keySet()) {
                                // Keys are path indexes. A key inside the closed range from the
                                // current progress to progress plus speed counts as passed, and
                                // the first such key in the map's iteration order is kept.
                                if (step >= marker.getProgress() && step <= marker.getProgress() + movementSpeed) {
                                    targetStep = step;
                                    break;
                                }
                            }
                            marker.setProgress(marker.getProgress() + movementSpeed);
                        } else {
                            marker.setProgress(marker.getPath().size() - 1);
                        }

                        // Handle movement completion
                        if (marker.getProgress() == marker.getPath().size() - 1) {
                            if (marker.getHighlightedCell() > 0) {
                                clearTokenHighlight(marker.getHighlightedCell());
                                marker.clearHighlightedCell();
                            }
                            if (marker.isLocked()) {
                                SoundManager.getInstance().playKillerMove(getContext());
                                marker.setLocked(false);
                            }
                            if (marker.isFinished()) {

                                showStarEffects(boardView, 250);

                                marker.setFinished(false);
                            }
                            marker.reset();
                            marker.setActive(false);
                            gameState.removeMovablePiece(marker.getId());
                            gameState.placeMarker(marker.getId(), gameState.getTrackPosition(marker.getId()));
                        } else {
                            // While the marker moves, each path point carries two values, at index
                            // 0 and 1, which go to setX and setY.
                            marker.setX((int) marker.getPath().get(marker.getProgress())[0]);
                            marker.setY((int) marker.getPath().get(marker.getProgress())[1]);
                            Integer stepValue = marker.getStepMap().get(targetStep);
                            // A positive step-map value is a cell number. The previous shadow is
                            // cleared first, so each moving marker lights at most one cell at a
                            // time.
                            if (stepValue != null && stepValue > 0) {
                                if (marker.getHighlightedCell() > 0) {
                                    clearTokenHighlight(marker.getHighlightedCell());
                                    marker.clearHighlightedCell();
                                }
                                highlightToken(stepValue);
                                marker.setHighlightedCell(stepValue);
                            }
                        }
                    }
                }
            }
        });

        // Update board view on main thread
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        boardView.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Returns a new list in the same order, without the UNMOVABLE steps. An empty input gives an
     * empty list.
     */
    private List<PathStep> filterMovable(List<PathStep> steps){

        List<PathStep> result = new ArrayList<>();

        for(PathStep step : steps){
            if(!step.stepType.equals(PathStep.StepType.UNMOVABLE)){
                result.add(step);
            }
        }

        return result;
    }

    /**
     * Moves a token only when all of these hold: canPickToken was set by processTurn (more than one
     * movable step), no roll lock is set, it is this player's turn, and getPendingPiece() equals
     * getPositions().getC(). Only the first step built for the pieces on the tapped cell is
     * played. An empty cell, or an UNMOVABLE first step, changes nothing.
     */
    private void onTokenTapped(int cellId) {

        if (!canPickToken || isRollLocked || !isMyTurn() || (gameState.getPendingPiece() != gameState.getPositions().getC())) {
            return;
        }

        PlayerPieces.PieceRef[] markers = gameState.getPiecesAt(cellId);
        if (markers.length <= 0) {
            return;
        }

        List<PathStep> moves = gameState.buildMoves(markers);
        if (moves.size() > 0 && !moves.get(0).stepType.equals(PathStep.StepType.UNMOVABLE)) {
            // canPickToken is cleared and highlights are removed before the move is recorded, so a
            // second tap during the move is ignored.
            canPickToken = false;
            clearAllHighlights();
            if (moves.get(0).equals(PathStep.StepType.KILL)) {
            }
            gameState.recordMove(moves.get(0));
            endTurnIfMine();
        }
    }

    /**
     * canPickToken is cleared before the null checks, so even an early return blocks further token
     * taps. When countAtHome() is 4, the user data is refreshed and allFinished is sent. Otherwise
     * the tryRelease result goes out as hadCaptured. The move is saved and sent only when
     * gameCallback is set.
     */
    protected void endTurn(String pId){

        boolean hadCaptured = false;
        canPickToken = false;

        if(getContext() == null || pId == null){
            return;
        }

        clearAllHighlights();
        // tryRelease runs whether or not every piece is home, but its result is sent only when
        // countAtHome() is not 4.
        boolean released = gameState.tryRelease();

        boolean allFinished;

        if(gameState.countAtHome() == 4){ // hence all finished
            PlayerStats stats = GamePreferences.getInstance().loadUserStats();
            if(stats != null){
                ((LudoMenu)getActivity()).updateUserData(stats);
            }
            allFinished = true;
        } else {
            hadCaptured = released;
            allFinished = false;
        }

        if(gameCallback != null){
            gameState.saveHistory();
            gameCallback.sendMove(gameState.getPositions(), hadCaptured,allFinished);
        }
    }

    /**
     * Plays the turn-start sound only when the new turn belongs to this player.
     */
    private void playTurnSound() {
        if(isMyTurn()) {
            SoundManager.getInstance().playTurnStart(getContext());
        }
    }

    /**
     * Does nothing for -1. For any other index it hides all four dice and indicators, then shows
     * the dice of the corner the index maps to, with the current face. That corner's indicator
     * animates only when the turn is this player's and a roll is still due.
     */
    private void showTurnIndicator(int index){

        if(index > -1){

            // Hide all containers initially
            diceBottomRightParent.setVisibility(View.GONE);
            diceBottomLeftParent.setVisibility(View.GONE);
            diceTopRightParent.setVisibility(View.GONE);
            diceTopLeftParent.setVisibility(View.GONE);

            turnIndicatorParentTopLeft.setVisibility(View.GONE);
            turnIndicatorParentTopRight.setVisibility(View.GONE);
            turnIndicatorParentBottomLeft.setVisibility(View.GONE);
            turnIndicatorParentBottomRight.setVisibility(View.GONE);

            View targetContainer = null;
            View diceElement = null;

            if(boardRotation == 0){

                switch (index){

                    case 0: // bottom left
                        targetContainer = diceBottomLeftParent;
                        diceElement = diceBottomLeft;
                        showBottomLeftIndicator();
                        break;
                    case 1: // top left
                        targetContainer = diceTopLeftParent;
                        diceElement = diceTopLeft;
                        showTopLeftIndicator();
                        break;
                    case 2: // top right
                        targetContainer = diceTopRightParent;
                        diceElement = diceTopRight;
                        showTopRightIndicator();
                        break;
                    case 3: // bottom right
                        targetContainer = diceBottomRightParent;
                        diceElement = diceBottomRight;
                        showBottomRightIndicator();
                        break;
                }
            }
            else if(boardRotation == 90){

                switch (index){
                    case 0:
                        targetContainer = diceTopLeftParent;
                        diceElement = diceTopLeft;
                        showTopLeftIndicator();
                        break;
                    case 1:
                        targetContainer = diceTopRightParent;
                        diceElement = diceTopRight;
                        showTopRightIndicator();
                        break;
                    case 2:
                        targetContainer = diceBottomRightParent;
                        diceElement = diceBottomRight;
                        showBottomRightIndicator();
                        break;
                    case 3:
                        targetContainer = diceBottomLeftParent;
                        diceElement = diceBottomLeft;
                        showBottomLeftIndicator();
                        break;
                }
            }
            else if(boardRotation == 180){

                switch (index){
                    case 0:
                        targetContainer = diceTopRightParent;
                        diceElement = diceTopRight;
                        showTopRightIndicator();
                        break;
                    case 1:
                        targetContainer = diceBottomRightParent;
                        diceElement = diceBottomRight;
                        showBottomRightIndicator();
                        break;
                    case 2:
                        targetContainer = diceBottomLeftParent;
                        diceElement = diceBottomLeft;
                        showBottomLeftIndicator();
                        break;
                    case 3:
                        targetContainer = diceTopLeftParent;
                        diceElement = diceTopLeft;
                        showTopLeftIndicator();
                        break;
                }
            }
            else if(boardRotation == 270){

                switch (index){
                    case 0:
                        targetContainer = diceBottomRightParent;
                        diceElement = diceBottomRight;
                        showBottomRightIndicator();
                        break;
                    case 1:
                        targetContainer = diceBottomLeftParent;
                        diceElement = diceBottomLeft;
                        showBottomLeftIndicator();
                        break;
                    case 2:
                        targetContainer = diceTopLeftParent;
                        diceElement = diceTopLeft;
                        showTopLeftIndicator();
                        break;
                    case 3:
                        targetContainer = diceTopRightParent;
                        diceElement = diceTopRight;
                        showTopRightIndicator();
                        break;
                }
            }

            // Show the dice with its current value
            if (diceElement != null && targetContainer != null){
                targetContainer.setVisibility(View.VISIBLE);
                diceElement.setVisibility(View.VISIBLE);
                diceElement.setBackgroundResource(getDiceFaceResource());
            }
        }
    }

    /**
     * All four indicator helpers use the same test: this player's turn and getPendingPiece() below
     * getPositions().getC(). That is autoRollIfMyTurn's roll condition without its lock check.
     */
    private void showTopLeftIndicator(){
        if(isMyTurn() && gameState.getPendingPiece() < gameState.getPositions().getC()){
            turnIndicatorParentTopLeft.setVisibility(View.VISIBLE);
            turnIndicatorTopLeft.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.turn_indicator_left));
        }
    }

    private void showTopRightIndicator(){
        if(isMyTurn() && gameState.getPendingPiece() < gameState.getPositions().getC()){
            turnIndicatorParentTopRight.setVisibility(View.VISIBLE);
            turnIndicatorTopRight.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.turn_indicator_right));
        }
    }

    private void showBottomLeftIndicator(){
        if(isMyTurn() && gameState.getPendingPiece() < gameState.getPositions().getC()){
            turnIndicatorParentBottomLeft.setVisibility(View.VISIBLE);
            turnIndicatorBottomLeft.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.turn_indicator_left));
        }
    }

    private void showBottomRightIndicator(){
        if(isMyTurn() && gameState.getPendingPiece() < gameState.getPositions().getC()){
            turnIndicatorParentBottomRight.setVisibility(View.VISIBLE);
            turnIndicatorBottomRight.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.turn_indicator_right));
        }
    }

    /**
     * Hides only the indicator of the mapped corner; the dice stay as they are.
     */
    private void hideTurnIndicator(int index){

        View indicatorContainer = null;

        if(boardRotation == 0){

            switch (index){
                case 0:
                    indicatorContainer = turnIndicatorParentBottomLeft;
                    break;
                case 1:
                    indicatorContainer = turnIndicatorParentTopLeft;
                    break;
                case 2:
                    indicatorContainer = turnIndicatorParentTopRight;
                    break;
                case 3:
                    indicatorContainer = turnIndicatorParentBottomRight;
                    break;
            }
        }
        else if(boardRotation == 90){

            switch (index){
                case 0:
                    indicatorContainer = turnIndicatorParentTopLeft;
                    break;
                case 1:
                    indicatorContainer = turnIndicatorParentTopRight;
                    break;
                case 2:
                    indicatorContainer = turnIndicatorParentBottomRight;
                    break;
                case 3:
                    indicatorContainer = turnIndicatorParentBottomLeft;
                    break;
            }
        }
        else if(boardRotation == 180){

            switch (index){
                case 0:
                    indicatorContainer = turnIndicatorParentTopRight;
                    break;
                case 1:
                    indicatorContainer = turnIndicatorParentBottomRight;
                    break;
                case 2:
                    indicatorContainer = turnIndicatorParentBottomLeft;
                    break;
                case 3:
                    indicatorContainer = turnIndicatorParentTopLeft;
                    break;
            }
        }
        else if(boardRotation == 270){

            switch (index){
                case 0:
                    indicatorContainer = turnIndicatorParentBottomRight;
                    break;
                case 1:
                    indicatorContainer = turnIndicatorParentBottomLeft;
                    break;
                case 2:
                    indicatorContainer = turnIndicatorParentTopLeft;
                    break;
                case 3:
                    indicatorContainer = turnIndicatorParentTopRight;
                    break;
            }
        }

        if(indicatorContainer != null){
            indicatorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Animates the outer base at the index and clears the animation on the other three, so at most
     * one base pulses. The index picks a base by board position, whose colour colorBases set. Any
     * other index changes nothing.
     */
    private void startDiceRoll(int index){

        switch (index){

            case 0:
                redBase.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dice_roll_active));
                stopDiceRoll(1);
                stopDiceRoll(2);
                stopDiceRoll(3);
                break;
            case 1:
                greenBase.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dice_roll_active));
                stopDiceRoll(2);
                stopDiceRoll(3);
                stopDiceRoll(0);
                break;
            case 2:
                yellowBase.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dice_roll_active));
                stopDiceRoll(3);
                stopDiceRoll(0);
                stopDiceRoll(1);
                break;
            case 3:
                blueBase.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dice_roll_active));
                stopDiceRoll(0);
                stopDiceRoll(1);
                stopDiceRoll(2);
                break;
        }
    }

    /**
     * An index outside 0 to 3 changes nothing.
     */
    private void stopDiceRoll(int index){
        switch (index){

            case 0:
                redBase.clearAnimation();
                break;
            case 1:
                greenBase.clearAnimation();
                break;
            case 2:
                yellowBase.clearAnimation();
                break;
            case 3:
                blueBase.clearAnimation();
                break;
        }
    }

    /**
     * Stops the timer first so no tick runs after the match ends. It then logs the score and lets
     * the host show the winner.
     */
    private void finishGame() {

        stopTimer();
        reportScore(true);

        if(this.gameCallback != null) {
            this.gameCallback.showWinner();
        }
    }

    /**
     * Sends a "post_score" analytics event. The score is countAtBase(), the level is
     * getGameLevel(), which returns 1, and the character is "C" when isComputer is true and "L"
     * otherwise. gameState has to exist.
     */
    public void reportScore(boolean isComputer) {

        Bundle params = new Bundle();
        params.putInt("score",gameState.countAtBase());
        params.putInt("level",getGameLevel());
        params.putString("character",isComputer ? "C" : "L");

        ((LudoMenu)getActivity()).logAnalyticsEvent("post_score",params);
    }

    private int getGameLevel(){
        return 1;
    }

    /**
     * getLocationInWindow gives the rotated position of each cell's own top-left corner, so the
     * hit box stretches from that point in a direction set by the angle. It runs right and down at
     * 0, left and down at 90, left and up at 180, and right and up at 270. Width is used for x and
     * height for y at every angle. The first matching cell is returned, and -1 means no hit or no
     * cached maps.
     */
    private int findCellAt(float x, float y){

        if(cellLayouts == null || cellLocations == null){
            return -1;
        }

        // Find the cell containing the point, taking the board rotation into account
        for(Integer cellID : cellLayouts.keySet()){

            LinearLayout cell = cellLayouts.get(cellID);
            int[] start = cellLocations.get(cellID);

            if(boardRotation == 270){
                if (x >= start[0] && x <= start[0] + cell.getWidth()
                        && y <= start[1] && y >= (start[1] - cell.getHeight())) {
                    return cellID;
                }
            }
            else if(boardRotation == 180){
                if (x <= start[0] && x >= (start[0] - cell.getWidth())
                        && y <= start[1] && y >= (start[1] - cell.getHeight())) {
                    return cellID;
                }
            }
            else if(boardRotation == 90){
                if (x <= start[0] && x >= (start[0] - cell.getWidth())
                        && y >= start[1] && y <= (start[1] + cell.getHeight())) {
                    return cellID;
                }
            }
            else{
                if (x >= start[0] && x <= start[0] + cell.getWidth()
                        && y >= start[1] && y <= (start[1] + cell.getHeight())) {
                    return cellID;
                }
            }
        }

        return -1;
    }

    /**
     * Example: 6000 left of an end time of 30000 gives 100 - 6000 * 100 / 30000 = 80 percent used.
     * A start time below 1 counts as 0, which gives 100. An end time of 0 or less falls back to
     * 30000.
     */
    private void updateTimerUi() {

        if(gameState == null) return;

        // Calculate remaining time for current player
        long timeLeft = gameState.getStartTime() < 1 ? 0 : gameState.getStartTime();
        setTimerText(String.valueOf(timeLeft),true);
        long maxDuration = gameState.getEndTime() > 0 ? gameState.getEndTime() : 30000;
        int progress = 100 - (int) (timeLeft * 100 / maxDuration);
        updateProgress(progress);
    }

    /**
     * percent is the share of time used, so percentLeft is the share left, in percent.
     * Example: 6000 ms left of 30000 gives 20. The warning sound plays at 20, 13 and 6 percent
     * left, and only on this player's turn.
     */
    private void updateProgress(int percent){

        // The turn holder's index picks the corner by the same tables as showTurnIndicator. Only
        // that corner's pie stays visible.
        int turn = gameState.playerIndexOf(gameState.getPositions().getU());
        int percentLeft = 100 - percent;
        if (isMyTurn()) {
            if (percentLeft == 20) {
                SoundManager.getInstance().playWarning(getContext());
            } else if (percentLeft == 13) {
                SoundManager.getInstance().playWarning(getContext());
            } else if (percentLeft == 6) {
                SoundManager.getInstance().playWarning(getContext());
            }
        }

        if(boardRotation == 270) {
            switch (turn) {
                case 0:
                    setProgressBottomRight(percent);
                    break;
                case 1:
                    setProgressBottomLeft(percent);
                    break;
                case 2:
                    setProgressTopLeft(percent);
                    break;
                case 3:
                    setProgressTopRight(percent);
                    break;
            }
        }
        else if(boardRotation == 180) {
            switch (turn) {
                case 0:
                    setProgressTopRight(percent);
                    break;
                case 1:
                    setProgressBottomRight(percent);
                    break;
                case 2:
                    setProgressBottomLeft(percent);
                    break;
                case 3:
                    setProgressTopLeft(percent);
                    break;
            }
        }
        else if(boardRotation == 90) {
            switch (turn) {
                case 0:
                    setProgressTopLeft(percent);
                    break;
                case 1:
                    setProgressTopRight(percent);
                    break;
                case 2:
                    setProgressBottomRight(percent);
                    break;
                case 3:
                    setProgressBottomLeft(percent);
                    break;
            }
        }
        else {
            switch (turn) {
                case 0:
                    setProgressBottomLeft(percent);
                    break;
                case 1:
                    setProgressTopLeft(percent);
                    break;
                case 2:
                    setProgressTopRight(percent);
                    break;
                case 3:
                    setProgressBottomRight(percent);
                    break;
            }
        }
    }

    /**
     * Each of the four pie helpers sets one pie and hides the other three, so only the current
     * turn shows a timer.
     */
    private void setProgressTopLeft(int percent){
        progressPieTopLeft.setProgress(percent);
        progressPieTopLeft.setVisibility(View.VISIBLE);
        progressPieTopRight.setVisibility(View.GONE);
        progressPieBottomRight.setVisibility(View.GONE);
        progressPieBottomLeft.setVisibility(View.GONE);
    }

    private void setProgressTopRight(int percent){
        progressPieTopRight.setProgress(percent);
        progressPieTopRight.setVisibility(View.VISIBLE);
        progressPieBottomLeft.setVisibility(View.GONE);
        progressPieBottomRight.setVisibility(View.GONE);
        progressPieTopLeft.setVisibility(View.GONE);
    }

    private void setProgressBottomLeft(int percent){
        progressPieBottomLeft.setProgress(percent);
        progressPieBottomLeft.setVisibility(View.VISIBLE);
        progressPieTopRight.setVisibility(View.GONE);
        progressPieBottomRight.setVisibility(View.GONE);
        progressPieTopLeft.setVisibility(View.GONE);
    }

    private void setProgressBottomRight(int percent){
        progressPieBottomRight.setProgress(percent);
        progressPieBottomRight.setVisibility(View.VISIBLE);
        progressPieTopRight.setVisibility(View.GONE);
        progressPieBottomLeft.setVisibility(View.GONE);
        progressPieTopLeft.setVisibility(View.GONE);
    }

    /**
     * Maps a finished seat to its corner by the same tables as the other corner lookups and shows
     * the trophy for its rank there.
     */
    private void showTrophy(int index,int rank){
        if(boardRotation == 270){
            switch (index){
                case 0:
                    showTrophyBottomRight(rank);
                    break;
                case 1:
                    showTrophyBottomLeft(rank);
                    break;
                case 2:
                    showTrophyTopLeft(rank);
                    break;
                case 3:
                    showTrophyTopRight(rank);
                    break;
            }
        }
        else if(boardRotation == 180){
            switch (index){
                case 0:
                    showTrophyTopRight(rank);
                    break;
                case 1:
                    showTrophyBottomRight(rank);
                    break;
                case 2:
                    showTrophyBottomLeft(rank);
                    break;
                case 3:
                    showTrophyTopLeft(rank);
                    break;
            }
        }
        else if(boardRotation == 90){
            switch (index){
                case 0:
                    showTrophyTopLeft(rank);
                    break;
                case 1:
                    showTrophyTopRight(rank);
                    break;
                case 2:
                    showTrophyBottomRight(rank);
                    break;
                case 3:
                    showTrophyBottomLeft(rank);
                    break;
            }
        }
        else{
            switch (index){
                case 0:
                    showTrophyBottomLeft(rank);
                    break;
                case 1:
                    showTrophyTopLeft(rank);
                    break;
                case 2:
                    showTrophyTopRight(rank);
                    break;
                case 3:
                    showTrophyBottomRight(rank);
                    break;
            }
        }
    }

    /**
     * The trophy takes the place of the dice and the turn indicator in its corner.
     */
    private void showTrophyBottomLeft(int rank){
        trophyViewBottomLeft.setVisibility(View.VISIBLE);
        diceBottomLeftParent.setVisibility(View.GONE);
        turnIndicatorParentBottomLeft.setVisibility(View.GONE);
        trophyViewBottomLeft.setBackground(GameImages.getTrophyDrawable(getContext(), rank));
    }

    private void showTrophyTopLeft(int rank){
        trophyViewTopLeft.setVisibility(View.VISIBLE);
        diceTopLeftParent.setVisibility(View.GONE);
        turnIndicatorParentTopLeft.setVisibility(View.GONE);
        trophyViewTopLeft.setBackground(GameImages.getTrophyDrawable(getContext(), rank));
    }

    private void showTrophyTopRight(int rank){
        trophyViewTopRight.setVisibility(View.VISIBLE);
        diceTopRightParent.setVisibility(View.GONE);
        turnIndicatorParentTopRight.setVisibility(View.GONE);
        trophyViewTopRight.setBackground(GameImages.getTrophyDrawable(getContext(), rank));
    }

    private void showTrophyBottomRight(int rank){
        trophyViewBottomRight.setVisibility(View.VISIBLE);
        diceBottomRightParent.setVisibility(View.GONE);
        turnIndicatorParentBottomRight.setVisibility(View.GONE);
        trophyViewBottomRight.setBackground(GameImages.getTrophyDrawable(getContext(), rank));
    }

    /**
     * Fills a room creator's lobby before the match starts. This player takes the bottom left,
     * with the avatar and name from the stored account. The other corners get later colours in
     * nextColor order: top left one step on, top right two and bottom right three, so RED gives
     * GREEN, YELLOW and BLUE. With room data, keys 1, 2 and 3 from buildPlayerMap fill those
     * corners and a missing key shows the waiting label; without room data all three show waiting.
     */
    private void populateRoomPlayers() {

        if(getContext() != null) {

            parentBottomLeft.setVisibility(View.VISIBLE);
            setPlayerBackground(currentPlayerColor,playerDpBottomLeft,diceDialogBottomLeft,1);
            Account account = GamePreferences.getInstance().loadUserData();
            GameImages.loadAvatar(getContext(), playerDpBottomLeft, account.getA());
            playerNameBottomLeft.setText(account.getN());
            playerViews.add(playerDpBottomLeft);

            if(roomData != null) {

                parentTopRight.setVisibility(View.VISIBLE);
                setPlayerBackground(nextColor(nextColor(currentPlayerColor)),playerDpTopRight,diceDialogTopRight,2);
                parentTopLeft.setVisibility(View.VISIBLE);
                setPlayerBackground(nextColor(currentPlayerColor),playerDpTopLeft,diceDialogTopLeft,1);
                parentBottomRight.setVisibility(View.VISIBLE);
                setPlayerBackground(nextColor(nextColor(nextColor(currentPlayerColor))),playerDpBottomRight,diceDialogBottomRight,2);

                Map<Integer,String[]> players = buildPlayerMap(roomData);
                if(players.containsKey(1)) {
                    String[] data = players.get(1);
                    playerNameTopLeft.setText(data[1]);
                    GameImages.loadAvatar(getContext(), playerDpTopLeft, data[0]);
                    leftTextTopLeft.setVisibility(View.GONE);
                }
                else{
                    playerNameTopLeft.setText("");
                    playerDpTopLeft.setImageBitmap(null);
                    showTopLeftStatus(2);
                }

                if(players.containsKey(2)) {
                    String[] data = players.get(2);
                    playerNameTopRight.setText(data[1]);
                    GameImages.loadAvatar(getContext(), playerDpTopRight, data[0]);
                    leftTextTopRight.setVisibility(View.GONE);
                }
                else{
                    playerNameTopRight.setText("");
                    showTopRightStatus(2);
                    playerDpTopRight.setImageBitmap(null);
                }

                if(players.containsKey(3)) {
                    String[] data = players.get(3);
                    playerNameBottomRight.setText(data[1]);
                    GameImages.loadAvatar(getContext(), playerDpBottomRight, data[0]);
                    leftTextBottomRight.setVisibility(View.GONE);
                }
                else{
                    playerNameBottomRight.setText("");
                    playerDpBottomRight.setImageBitmap(null);
                    showBottomRightStatus(2);
                }
            }
            else {

                parentTopRight.setVisibility(View.VISIBLE);
                setPlayerBackground(nextColor(nextColor(currentPlayerColor)),playerDpTopRight,diceDialogTopRight,2);
                playerNameTopRight.setText("");
                playerDpTopRight.setImageBitmap(null);
                showTopRightStatus(2);

                parentTopLeft.setVisibility(View.VISIBLE);
                setPlayerBackground(nextColor(currentPlayerColor),playerDpTopLeft,diceDialogTopLeft,1);
                playerNameTopLeft.setText("");
                playerDpTopLeft.setImageBitmap(null);
                showTopLeftStatus(2);

                parentBottomRight.setVisibility(View.VISIBLE);
                setPlayerBackground(nextColor(nextColor(nextColor(currentPlayerColor))),playerDpBottomRight,diceDialogBottomRight,2);
                playerNameBottomRight.setText("");
                playerDpBottomRight.setImageBitmap(null);
                showBottomRightStatus(2);
            }

            progressPieBottomLeft.setVisibility(View.GONE);
            progressPieTopRight.setVisibility(View.GONE);
            progressPieBottomRight.setVisibility(View.GONE);
            progressPieTopLeft.setVisibility(View.GONE);

            diceBottomRightParent.setVisibility(View.GONE);
            diceBottomLeftParent.setVisibility(View.GONE);
            diceTopRightParent.setVisibility(View.GONE);
            diceTopLeftParent.setVisibility(View.GONE);

            turnIndicatorParentTopLeft.setVisibility(View.GONE);
            turnIndicatorParentTopRight.setVisibility(View.GONE);
            turnIndicatorParentBottomLeft.setVisibility(View.GONE);
            turnIndicatorParentBottomRight.setVisibility(View.GONE);

            chatMenuIcon.setVisibility(View.GONE);
        }
    }

    // Maps display slot (1 top left, 2 top right, 3 bottom right) to avatar and name
    private Map<Integer,String[]> buildPlayerMap(Report roomData){

        Map<Integer,String[]> map = new HashMap<>();

        // Example with two joined players and this user as P1: P1 only moves index to 1, and P2
        // goes to key 2 because index is no longer 0, so the opponent shows top right. With four
        // players and this user as P1, P2, P3 and P4 take keys 1, 2 and 3.
        int pCount = countJoinedPlayers(roomData);

        String selfId = ((LudoMenu)getActivity()).getUid();
        int index = 0;
        if(pCount <= 2) {
            if (roomData.getP1() != null) {
                if(roomData.getP1().equals(selfId)){
                    index++;
                }else {
                    map.put(pCount > 2 ? index : index == 0 ? index : 2, new String[]{roomData.getP1a(), roomData.getP1n()});
                    index++;
                }
            }
            if (roomData.getP2() != null) {
                if(roomData.getP2().equals(selfId)){
                    map.put(index++, new String[]{roomData.getP1a(), roomData.getP1n()});
                }
                else {
                    map.put(pCount > 2 ? index : index == 0 ? index : 2, new String[]{roomData.getP2a(), roomData.getP2n()});
                    index++;
                }
            }
            if (roomData.getP3() != null) {
                if(roomData.getP3().equals(selfId)){
                    map.put(index++, new String[]{roomData.getP1a(), roomData.getP1n()});
                }else {
                    map.put(pCount > 2 ? index : index == 0 ? index : 2, new String[]{roomData.getP3a(), roomData.getP3n()});
                    index++;
                }
            }
            if (roomData.getP4() != null) {
                if(roomData.getP4().equals(selfId)){
                    map.put(index, new String[]{roomData.getP1a(), roomData.getP1n()});
                }
                else {
                    map.put(pCount <= 2 && index != 0 ? 2 : index, new String[]{roomData.getP4a(), roomData.getP4n()});
                }
            }
        }
        else{
            if (roomData.getP1() != null) {
                if(roomData.getP1().equals(selfId)){
                    index++;
                }else {
                    map.put(index++, new String[]{roomData.getP1a(), roomData.getP1n()});
                }
            }
            if (roomData.getP2() != null) {
                if(roomData.getP2().equals(selfId)){
                    map.put(index++, new String[]{roomData.getP1a(), roomData.getP1n()});
                }
                else {
                    map.put(index++, new String[]{roomData.getP2a(), roomData.getP2n()});
                }
            }
            if (roomData.getP3() != null) {
                if(roomData.getP3().equals(selfId)){
                    map.put(index++, new String[]{roomData.getP1a(), roomData.getP1n()});
                }else {
                    map.put(index++, new String[]{roomData.getP3a(), roomData.getP3n()});
                }
            }
            if (roomData.getP4() != null) {
                if(roomData.getP4().equals(selfId)){
                    map.put(index, new String[]{roomData.getP1a(), roomData.getP1n()});
                }
                else {
                    map.put(index, new String[]{roomData.getP4a(), roomData.getP4n()});
                }
            }
        }

        return map;
    }

    /**
     * Shows the "left" label (status 1) in the corner that the seat index maps to. An index of -1
     * does nothing.
     */
    private void showPlayerStatus(int index){

        if(index > -1){

            if(boardRotation == 270){

                switch (index){

                    case 0:
                        showBottomRightStatus(1);
                        break;
                    case 1:
                        showBottomLeftStatus(1);
                        break;
                    case 2:
                        showTopLeftStatus(1);
                        break;
                    case 3:
                        showTopRightStatus(1);
                        break;
                }
            }
            else if(boardRotation == 180){

                switch (index){

                    case 0:
                        showTopRightStatus(1);
                        break;
                    case 1:
                        showBottomRightStatus(1);
                        break;
                    case 2:
                        showBottomLeftStatus(1);
                        break;
                    case 3:
                        showTopLeftStatus(1);
                        break;
                }
            }
            else if(boardRotation == 90){

                switch (index){

                    case 0:
                        showTopLeftStatus(1);
                        break;
                    case 1:
                        showTopRightStatus(1);
                        break;
                    case 2:
                        showBottomRightStatus(1);
                        break;
                    case 3:
                        showBottomLeftStatus(1);
                        break;
                }
            }
            else{

                switch (index){

                    case 0:
                        showBottomLeftStatus(1);
                        break;
                    case 1:
                        showTopLeftStatus(1);
                        break;
                    case 2:
                        showTopRightStatus(1);
                        break;
                    case 3:
                        showBottomRightStatus(1);
                        break;
                }
            }
        }
    }

    private void showBottomLeftStatus(int status){
        leftTextBottomLeft.setVisibility(View.VISIBLE);
        setStatusText(leftTextBottomLeft,status);
    }

    private void showTopLeftStatus(int status){
        leftTextTopLeft.setVisibility(View.VISIBLE);
        setStatusText(leftTextTopLeft,status);
    }

    private void showTopRightStatus(int status){
        leftTextTopRight.setVisibility(View.VISIBLE);
        setStatusText(leftTextTopRight,status);
    }

    private void showBottomRightStatus(int status){
        leftTextBottomRight.setVisibility(View.VISIBLE);
        setStatusText(leftTextBottomRight,status);
    }

    /**
     * Status 1 selects the left string. Any other value, including the 2 used for open lobby
     * seats, selects waiting.
     */
    private void setStatusText(TextView textView,int status){
        if(status == 1){ // left
            textView.setText(R.string.left);
        }
        else{ // waiting
            textView.setText(R.string.waiting);
        }
    }

    /**
     * cancel stops future runs but not a tick already in progress. Work such a tick posts to the
     * UI thread checks the context and gameState again.
     */
    private void stopTimer(){
        if(gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }
    }

    /**
     * playTurn runs first. Afterwards, on this player's turn, the dice animate locally when there
     * is no gameCallback; otherwise the rolled value goes to gameCallback.sendDice.
     */
    private void rollDice() {

        // Roll the dice for the current player's turn
        gameState.playTurn();

        if(isMyTurn()) {

            if (gameCallback == null) {
                startPlayerTurn();
            } else {
                gameCallback.sendDice(gameState.getDiceRoll());
            }
        }
    }

    /**
     * Stops the indicator and base pulse of this player's seat before the dice animation. The seat
     * comes from getSeat(), while startDiceAnimation finds the dice corner from getU().
     */
    private void startPlayerTurn() {

        hideTurnIndicator(gameState.getSeat());
        stopDiceRoll(gameState.getSeat());

        startDiceAnimation();

        // play dice roll sound...
        SoundManager.getInstance().playRollingDice(getContext());
    }

    /**
     * Called once a dice face is shown, or when a turn is skipped. Clearing isDiceAnimating makes
     * any still-queued dice task do nothing. With notification set, as when onRoomUpdate finishes
     * a roll, the turn is not processed here.
     */
    private void advanceTurn(boolean notification,boolean delay){

        isRollLocked = false;
        isDiceAnimating = false;
        gameState.setSelected(true);

        if(!notification){
            processTurn(delay);
        }
    }

    /**
     * Decides what happens after the dice face is shown, and only on this player's turn. Three
     * sixes, or no movable step, lock the turn and end it. One movable step is played
     * automatically. Several steps highlight their target cells and set canPickToken, so a tap
     * picks one. With delay set, the automatic actions wait 1000 ms on delayHandler, which
     * cancelDiceCallbacks can clear.
     */
    private void processTurn(boolean delay){

        if(gameState.isSelected() && isMyTurn()) {
            if (gameState.hasThreeSixes()) {
                canPickToken = false;
                gameState.setLocked(true);
                if (delay) {
                    delayHandler = new Handler();
                    delayHandler.postDelayed(autoEndTurnTask, 1000);
                } else {
                    autoEndTurn();
                }
            } else {

                PlayerPieces.PieceRef[] refs = gameState.getPieces();

                Log.d(LudoMenu.TAG,"currentPlayer token refs : "+new Gson().toJson(refs));

                List<PathStep> moves = filterMovable(gameState.buildMoves(refs));

                int currentPlayerTokenCount = moves.size();

                if (currentPlayerTokenCount > 0) {
                    gameState.setProgress(0);
                    if (currentPlayerTokenCount == 1) {
                        // A single possible move is played automatically
                        if (delay) {
                            delayHandler = new Handler();
                            delayHandler.postDelayed(autoMoveTask, 1000);
                        } else {
                            autoMove();
                        }
                    } else { // >1
                        // Each highlighted cell gets a spinning star, and the marker named by
                        // step.pieceId is flagged through setSelectable.
                        for (PathStep step : moves) {
                            if (step.stepType.equals(PathStep.StepType.KILL)) {
                            }
                            highlightCellStar(step.fromCell);
                            gameState.findMarker(step.pieceId).setSelectable(true);
                        }
                        canPickToken = true;
                    }
                } else {

                    canPickToken = false;

                    // When all four pieces are at home or at base together, progress is bumped by
                    // one before the turn is locked and ended.
                    if (isAllFinished()) {
                        gameState.setProgress(gameState.getProgress() + 1);
                    }

                    gameState.setLocked(true);

                    if (delay) {
                        delayHandler = new Handler();
                        delayHandler.postDelayed(autoEndTurnTask, 1000);
                    } else {
                        autoEndTurn();
                    }

                }
            }
        }
        // The selected flag is set again on every path, including when the turn checks above fail.
        gameState.setSelected(true);
    }

    /**
     * Rebuilds the move list instead of reusing processTurn's, since it may run 1000 ms later. It
     * needs at least one movable step, because the first is read without a size check. A KILL or
     * HOME move refreshes the user data from the stored stats before the turn ends.
     */
    private void autoMove(){

        if(getContext() == null || !isMyTurn()){
            return;
        }

        List<PathStep> moves = filterMovable(gameState.buildMoves(gameState.getPieces()));

        canPickToken = false;

        clearAllHighlights();
        gameState.recordMove(moves.get(0));

        if (moves.get(0).stepType == PathStep.StepType.KILL) {
            PlayerStats stats = GamePreferences.getInstance().loadUserStats();
            if(stats != null){
                ((LudoMenu)getActivity()).updateUserData(stats);
            }
        }
        else if (moves.get(0).stepType == PathStep.StepType.HOME) {
            PlayerStats stats = GamePreferences.getInstance().loadUserStats();
            if(stats != null){
                ((LudoMenu)getActivity()).updateUserData(stats);
            }
        }

        endTurnIfMine();
    }

    /**
     * Ends the turn under the id from getPositions().getU(), and only on this player's turn.
     */
    private void autoEndTurn(){

        if(getContext() == null || gameState == null || !isMyTurn()){
            return;
        }

        endTurn(gameState.getPositions().getU());
    }

    /**
     * Example: three pieces home and one at base give 4, so this returns true.
     */
    private boolean isAllFinished(){
        return (gameState.countAtHome() + gameState.countAtBase() == 4);
    }

    /**
     * Rebuilds the static map from scratch. Keys 1 to 56 take track views l0 to l55 in order, 57
     * to 76 the four home columns with their homes, and 77 to 92 the base cells, four per colour
     * in a fixed order. Example: cell 1 is R.id.l0 and cell 57 is R.id.redHome.
     */
    private void findCellViews(View view) {

        if(cellLayouts != null){
            if(!cellLayouts.isEmpty()) {
                cellLayouts.clear();
            }
            cellLayouts = null;
        }

        cellLayouts = new HashMap<>();

        // Track cells
        cellLayouts.put(1, view.findViewById(R.id.l0));
        cellLayouts.put(2, view.findViewById(R.id.l1));
        cellLayouts.put(3, view.findViewById(R.id.l2));
        cellLayouts.put(4, view.findViewById(R.id.l3));
        cellLayouts.put(5, view.findViewById(R.id.l4));
        cellLayouts.put(6, view.findViewById(R.id.l5));
        cellLayouts.put(7, view.findViewById(R.id.l6));
        cellLayouts.put(8, view.findViewById(R.id.l7));
        cellLayouts.put(9, view.findViewById(R.id.l8));
        cellLayouts.put(10, view.findViewById(R.id.l9));
        cellLayouts.put(11, view.findViewById(R.id.l10));
        cellLayouts.put(12, view.findViewById(R.id.l11));
        cellLayouts.put(13, view.findViewById(R.id.l12));
        cellLayouts.put(14, view.findViewById(R.id.l13));
        cellLayouts.put(15, view.findViewById(R.id.l14));
        cellLayouts.put(16, view.findViewById(R.id.l15));
        cellLayouts.put(17, view.findViewById(R.id.l16));
        cellLayouts.put(18, view.findViewById(R.id.l17));
        cellLayouts.put(19, view.findViewById(R.id.l18));
        cellLayouts.put(20, view.findViewById(R.id.l19));
        cellLayouts.put(21, view.findViewById(R.id.l20));
        cellLayouts.put(22, view.findViewById(R.id.l21));
        cellLayouts.put(23, view.findViewById(R.id.l22));
        cellLayouts.put(24, view.findViewById(R.id.l23));
        cellLayouts.put(25, view.findViewById(R.id.l24));
        cellLayouts.put(26, view.findViewById(R.id.l25));
        cellLayouts.put(27, view.findViewById(R.id.l26));
        cellLayouts.put(28, view.findViewById(R.id.l27));
        cellLayouts.put(29, view.findViewById(R.id.l28));
        cellLayouts.put(30, view.findViewById(R.id.l29));
        cellLayouts.put(31, view.findViewById(R.id.l30));
        cellLayouts.put(32, view.findViewById(R.id.l31));
        cellLayouts.put(33, view.findViewById(R.id.l32));
        cellLayouts.put(34, view.findViewById(R.id.l33));
        cellLayouts.put(35, view.findViewById(R.id.l34));
        cellLayouts.put(36, view.findViewById(R.id.l35));
        cellLayouts.put(37, view.findViewById(R.id.l36));
        cellLayouts.put(38, view.findViewById(R.id.l37));
        cellLayouts.put(39, view.findViewById(R.id.l38));
        cellLayouts.put(40, view.findViewById(R.id.l39));
        cellLayouts.put(41, view.findViewById(R.id.l40));
        cellLayouts.put(42, view.findViewById(R.id.l41));
        cellLayouts.put(43, view.findViewById(R.id.l42));
        cellLayouts.put(44, view.findViewById(R.id.l43));
        cellLayouts.put(45, view.findViewById(R.id.l44));
        cellLayouts.put(46, view.findViewById(R.id.l45));
        cellLayouts.put(47, view.findViewById(R.id.l46));
        cellLayouts.put(48, view.findViewById(R.id.l47));
        cellLayouts.put(49, view.findViewById(R.id.l48));
        cellLayouts.put(50, view.findViewById(R.id.l49));
        cellLayouts.put(51, view.findViewById(R.id.l50));
        cellLayouts.put(52, view.findViewById(R.id.l51));
        cellLayouts.put(53, view.findViewById(R.id.l52));
        cellLayouts.put(54, view.findViewById(R.id.l53));
        cellLayouts.put(55, view.findViewById(R.id.l54));
        cellLayouts.put(56, view.findViewById(R.id.l55));

        // Home columns and homes
        cellLayouts.put(57, view.findViewById(R.id.redHome));
        cellLayouts.put(58, view.findViewById(R.id.l57));
        cellLayouts.put(59, view.findViewById(R.id.l63));
        cellLayouts.put(60, view.findViewById(R.id.l64));
        cellLayouts.put(61, view.findViewById(R.id.l65));
        cellLayouts.put(62, view.findViewById(R.id.l66));
        cellLayouts.put(63, view.findViewById(R.id.l67));
        cellLayouts.put(64, view.findViewById(R.id.greenHome));
        cellLayouts.put(65, view.findViewById(R.id.l68));
        cellLayouts.put(66, view.findViewById(R.id.l69));
        cellLayouts.put(67, view.findViewById(R.id.l70));
        cellLayouts.put(68, view.findViewById(R.id.l71));
        cellLayouts.put(69, view.findViewById(R.id.l72));
        cellLayouts.put(70, view.findViewById(R.id.yellowHome));
        cellLayouts.put(71, view.findViewById(R.id.l58));
        cellLayouts.put(72, view.findViewById(R.id.l59));
        cellLayouts.put(73, view.findViewById(R.id.l60));
        cellLayouts.put(74, view.findViewById(R.id.l61));
        cellLayouts.put(75, view.findViewById(R.id.l62));
        cellLayouts.put(76, view.findViewById(R.id.blueHome));

        // Base cells
        cellLayouts.put(77, view.findViewById(R.id.r4));
        cellLayouts.put(78, view.findViewById(R.id.r3));
        cellLayouts.put(79, view.findViewById(R.id.r2));
        cellLayouts.put(80, view.findViewById(R.id.r1));

        cellLayouts.put(81, view.findViewById(R.id.g2));
        cellLayouts.put(82, view.findViewById(R.id.g1));
        cellLayouts.put(83, view.findViewById(R.id.g3));
        cellLayouts.put(84, view.findViewById(R.id.g4));

        cellLayouts.put(85, view.findViewById(R.id.y3));
        cellLayouts.put(86, view.findViewById(R.id.y4));
        cellLayouts.put(87, view.findViewById(R.id.y2));
        cellLayouts.put(88, view.findViewById(R.id.y1));

        cellLayouts.put(89, view.findViewById(R.id.b2));
        cellLayouts.put(90, view.findViewById(R.id.b1));
        cellLayouts.put(91, view.findViewById(R.id.b3));
        cellLayouts.put(92, view.findViewById(R.id.b4));
    }

    /**
     * Records each cell's window position after layout and rotation. It is called from startGame,
     * the rotation end listener and the board's onReady. Without cellLayouts, cellLocations stays
     * null and findCellAt returns -1.
     */
    private void cacheCellLocations(){

        if(cellLocations != null){
            if(!cellLocations.isEmpty()) {
                cellLocations.clear();
            }
            cellLocations = null;
        }

        if(cellLayouts != null){
            cellLocations = new HashMap<>();
            for(Integer cellID : cellLayouts.keySet()) {
                LinearLayout cell = cellLayouts.get(cellID);
                int[] location = new int[2];
                cell.getLocationInWindow(location);
                cellLocations.put(cellID,location);
            }
        }
    }

    /**
     * The cell's first child is either an ImageView or a FrameLayout whose first child is one. The
     * shadow image is set on every call, but the animation and the move sound start only when no
     * animation is running, so repeated calls do not restart them.
     */
    private void highlightToken(int cellId) {
        if (cellLayouts != null) {
            LinearLayout cell = cellLayouts.get(cellId);
            if (cell != null) {
                View child = cell.getChildAt(0);
                if (child != null) {
                    if (child instanceof ImageView) {
                        ((ImageView) child).setImageResource(R.drawable.token_shadow);
                        Animation anim = child.getAnimation();
                        if (anim == null || anim.hasEnded()) {
                            child.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.token_shadow));
                            SoundManager.getInstance().playMoveToken(getContext());
                        }
                    } else if (child instanceof FrameLayout) {
                        View innerChild = ((FrameLayout) child).getChildAt(0);
                        if (innerChild != null && innerChild instanceof ImageView) {
                            ((ImageView) innerChild).setImageResource(R.drawable.token_shadow);
                            Animation anim = innerChild.getAnimation();
                            if (anim == null || anim.hasEnded()) {
                                innerChild.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.token_shadow));
                                SoundManager.getInstance().playMoveToken(getContext());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the image and animation on the same child that highlightToken and highlightCellStar
     * use, so it removes shadows and stars alike.
     */
    private void clearTokenHighlight(int cellId){
        if(cellLayouts != null){
            LinearLayout cell = cellLayouts.get(cellId);
            if(cell != null){
                View child = cell.getChildAt(0);
                if(child != null){
                    if(child instanceof ImageView) {
                        ((ImageView) child).setImageBitmap(null);
                        child.clearAnimation();
                    } else if(child instanceof FrameLayout) {
                        View innerChild = ((FrameLayout) child).getChildAt(0);
                        if(innerChild != null && innerChild instanceof ImageView) {
                            ((ImageView) innerChild).setImageBitmap(null);
                            innerChild.clearAnimation();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the turn only while positions exist and it is this player's turn, using the turn
     * holder's id.
     */
    private void endTurnIfMine() {
        if(gameState.getPositions() != null && isMyTurn()) {
            endTurn(gameState.getPositions().getU());
        }
    }

    /**
     * particleCount is split across four effects, one per star drawable: 250 / 4 = 62 each, with
     * the remainder dropped by integer division. The effects are kept in fields so that
     * stopStarEffects, called from onStop(), can stop them.
     */
    private void showStarEffects(View view, int particleCount) {
        int perEffect = particleCount / 4;

        // Each system holds up to perEffect particles that live 2000 ms, and emits 12 per second
        // from the given view. The four systems differ only in their star drawable.
        starEffect1 = new ParticleSystem(getActivity(), perEffect, R.drawable.star_1, 2000L);
        starEffect1.setScaleRange(0.1F, 1.0F);
        starEffect1.setSpeedRange(0.1F, 0.55F);
        starEffect1.setRotationSpeedRange(90.0F, 180.0F);
        starEffect1.setFadeOut(100L, new AccelerateInterpolator());
        starEffect1.emit(view, 12);

        starEffect2 = new ParticleSystem(getActivity(), perEffect, R.drawable.star_2, 2000L);
        starEffect2.setScaleRange(0.1F, 1.0F);
        starEffect2.setSpeedRange(0.1F, 0.55F);
        starEffect2.setRotationSpeedRange(90.0F, 180.0F);
        starEffect2.setFadeOut(100L, new AccelerateInterpolator());
        starEffect2.emit(view, 12);

        starEffect3 = new ParticleSystem(getActivity(), perEffect, R.drawable.star_3, 2000L);
        starEffect3.setScaleRange(0.1F, 1.0F);
        starEffect3.setSpeedRange(0.1F, 0.55F);
        starEffect3.setRotationSpeedRange(90.0F, 180.0F);
        starEffect3.setFadeOut(100L, new AccelerateInterpolator());
        starEffect3.emit(view, 12);

        starEffect4 = new ParticleSystem(getActivity(), perEffect, R.drawable.star_4, 2000L);
        starEffect4.setScaleRange(0.1F, 1.0F);
        starEffect4.setSpeedRange(0.1F, 0.55F);
        starEffect4.setRotationSpeedRange(90.0F, 180.0F);
        starEffect4.setFadeOut(100L, new AccelerateInterpolator());
        starEffect4.emit(view, 12);
    }

    /**
     * stopEmitting stops new particles, while particles already out finish on their own. A null
     * field means that effect has not run yet.
     */
    private void stopStarEffects() {
        if (starEffect1 != null) {
            starEffect1.stopEmitting();
        }
        if (starEffect2 != null) {
            starEffect2.stopEmitting();
        }
        if (starEffect3 != null) {
            starEffect3.stopEmitting();
        }
        if (starEffect4 != null) {
            starEffect4.stopEmitting();
        }
    }

    public void setTimerText(String text,boolean real){

    }

    public void setRoomCreator(boolean isRoomCreator) {
        this.isRoomCreator = isRoomCreator;
    }

    /**
     * Acts only before the match and only when roomStateCode is 0. In this player's own room the
     * invite dialog opens in mode 2 with at least two joined, and in mode 1 otherwise. In someone
     * else's room the waiting dialog uses type 2 with fewer than two joined, and type 1 with two
     * or more. Example: own room with P1 and P2 joined calls showInviteDialog(2, 2).
     */
    private void showWaitingDialogs() {

        if(getContext() == null || gameState != null) return;

        if (roomStateCode == 0 && isOwnRoom && hasTwoPlayers(roomData) ) {
            showInviteDialog(2, countPlayers(roomData));
        }
        else if (roomStateCode == 0 && isOwnRoom && !hasTwoPlayers(roomData)) {
            showInviteDialog(1, countPlayers(roomData));
        }
        else if (roomStateCode == 0 && !isOwnRoom && !hasTwoPlayers(roomData)) {
            showWaitingDialog(2);
        }
        else if (roomStateCode == 0 && !isOwnRoom && hasTwoPlayers(roomData)) {
            showWaitingDialog(1);
        }
    }

    /**
     * Counts every non-null seat id, empty ones included, while countJoinedPlayers also requires a
     * non-empty id. The invite dialog displays this count.
     */
    private int countPlayers(Report room){
        int count = 0;
        if(room != null){
            if(room.getP1() != null)
                count++;
            if(room.getP2() != null)
                count++;
            if(room.getP3() != null)
                count++;
            if(room.getP4() != null)
                count++;
        }
        return count;
    }

    /**
     * True for two, three or four joined players.
     */
    private boolean hasTwoPlayers(Report roomData) {
        return countJoinedPlayers(roomData) >= 2;
    }

    private int countJoinedPlayers(Report roomData) {
        int count = 0;
        if(roomData != null){
            if(roomData.getP1() != null && !roomData.getP1().isEmpty())
                count++;
            if(roomData.getP2() != null && !roomData.getP2().isEmpty())
                count++;
            if(roomData.getP3() != null && !roomData.getP3().isEmpty())
                count++;
            if(roomData.getP4() != null && !roomData.getP4().isEmpty())
                count++;

        }
        return count;
    }

    /**
     * Keeps one dialog in waitingDialog. If the dialog exists but is not showing, it is dismissed
     * and rebuilt by one recursive call, which takes the first branch because the field is then
     * null. A showing dialog only gets the waiting message for type 2; type 1 leaves its text.
     * Back dismisses it and ends the game through gameCallback.
     */
    private void showWaitingDialog(int dialogType) {

        if(getContext() == null || !isAdded() || !isFragmentActive){
            return;
        }

        if(waitingDialog == null){

            waitingDialog = new MessageDialog(getContext(),-1);
            if (dialogType == 2) {
                waitingDialog.setMessage("Waiting for other player to join.");
            }

            waitingDialog.setListener(new MessageDialog.MessageDialogListener() {
                @Override
                public void onBack() {
                    if (getContext() != null) {
                        dismissWaitingDialog();
                        gameCallback.onGameEnd();
                    }
                }
            });

            waitingDialog.setCancelable(false);
            waitingDialog.show();
        }
        else if(!waitingDialog.isShowing()){
            dismissWaitingDialog();
            showWaitingDialog(dialogType);
        }
        else if(dialogType == 2){
            waitingDialog.setMessage("Waiting for other player to join.");
        }
    }

    /**
     * Nulls the field even when the dialog was not showing, so the next show builds a new dialog.
     */
    public void dismissWaitingDialog(){
        if(waitingDialog != null){
            if(waitingDialog.isShowing()){
                waitingDialog.dismiss();
            }
            waitingDialog = null;
        }
    }

    /**
     * Follows the same single-dialog rule as showWaitingDialog: a showing dialog is updated in
     * place with the new count and mode, and a hidden one is rebuilt. The room code shown is
     * gameCallback.getRoomId().
     */
    private void showInviteDialog(int dialogType,int playerCount){

        if(getContext() == null || !isAdded() || !isFragmentActive){
            return;
        }

        if(inviteDialog == null){

            inviteDialog = new HostGameDialog(getContext(),dialogType);
            inviteDialog.setPlayerCount(playerCount);
            inviteDialog.setRoomCode(gameCallback.getRoomId());
            inviteDialog.setListener(new HostGameDialog.HostDialogListener() {
                @Override
                public void onStart() {
                    onReadyClick();
                }

                @Override
                public void onWhatsApp(String roomId) {
                    if(getContext() != null && isAdded() && getActivity() != null) {
                        shareRoomInvite(roomId, "WhatsApp", new WhatsAppShareCallback());
                    }
                }

                @Override
                public void onShare(String roomId) {

                    if(getContext() != null && isAdded() && getActivity() != null) {
                        shareRoomInvite(roomId, "GenericShare", new GenericShareCallback());
                    }
                }

                @Override
                public void onCopy(String roomId) {
                    // Copies the room id under the clip label "Room" and confirms with a toast.
                    // Nothing happens when no clipboard service is returned.
                    if(getContext() != null) {
                        // Gets a handle to the clipboard service.
                        ClipboardManager clipBoard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipBoard != null) {
                            // Creates a new text clip to put on the clipboard
                            ClipData clip = ClipData.newPlainText("Room", roomId);
                            // Set the clipboard's primary clip.
                            clipBoard.setPrimaryClip(clip);
                            ToastHelper.getInstance().showToastMessage("Copied successfully on clip board.", false);
                        }
                    }
                }

                @Override
                public void onBack() {
                    if (getContext() != null) {
                        dismissInviteDialog();
                        gameCallback.onGameEnd();
                    }
                }

                class WhatsAppShareCallback implements Marker{}

                class GenericShareCallback implements Marker{}
            });

            inviteDialog.setCancelable(false);
            inviteDialog.show();
        }
        else if(inviteDialog.isShowing()) {
            inviteDialog.setPlayerCount(playerCount);
            inviteDialog.setMode(dialogType);
        }
        else{
            dismissInviteDialog();
            showInviteDialog(dialogType,playerCount);
        }
    }

    /**
     * The fee comes from gameCallback.getBetRoom(). The activity's shareInvite receives the map of
     * room id and fee, the channel string and the marker object.
     */
    private void shareRoomInvite(String roomId, String channel, Marker marker) {
        BetRoom config = gameCallback.getBetRoom();
        HashMap<String, Object> data = new HashMap<>();
        data.put("roomId", roomId);
        data.put("roomFee", config.getE());

        ((LudoMenu) getActivity()).shareInvite("Play Ludo Queen", "Invitation", "", data, channel, marker);
    }

    /**
     * Follows the same pattern as dismissWaitingDialog.
     */
    public void dismissInviteDialog() {
        if(inviteDialog != null){
            if(inviteDialog.isShowing()) {
                inviteDialog.dismiss();
            }
            inviteDialog = null;
        }
    }

    /**
     * Ignored once the match exists. The data is kept for every player, but only a room creator
     * reads the state code and ownership, then refreshes the dialogs before the seats. The room
     * data's getC() must be non-null here, because equals is called on it.
     */
    public void onRoomData(Report data){

        if(gameState == null && getActivity() != null) {
            this.roomData = data;

            if(isRoomCreator && data != null) {
                this.roomStateCode = data.getS();
                this.isOwnRoom = data.getC().equals(((LudoMenu) getActivity()).getUid());

                showWaitingDialogs();

                populateRoomPlayers();
            }
        }
    }

    /**
     * The first update builds the game and shows it: a creator, whose board was already sized,
     * sees it at once, and other players after resizeBoard. On later updates, when the pending
     * piece equals the old getC(), queued dice work is cancelled and the roll is finished as a
     * notification. A change of turn holder then clears highlights and resets the state before the
     * new positions are stored. A getC() above the pending piece starts a turn, and an equal one
     * skips it. Only the text of timeLeft before the first comma is parsed: "25000,..." sets both
     * end and start to 25000.
     */
    public void onRoomUpdate(Stats data, String timeLeft, String playerId, int playersCount, boolean notification){

        if(getContext() == null){
            return;
        }

        if (gameState == null) {

            dismissInviteDialog();
            dismissWaitingDialog();

            initGameState(data, playerId,playersCount);

            if(isRoomCreator) {
                showGame(notification);
            } else{
                resizeBoard(notification);
            }
        }
        else {

            dismissInviteDialog();
            dismissWaitingDialog();

            if(data != null) {
                if (gameState.getPendingPiece() == gameState.getPositions().getC()) {
                    cancelDiceCallbacks();
                    finishDiceRoll(true,true);
                }
            }

            if(gameState.getPositions() != null && data != null && !data.getU().equals(gameState.getPositions().getU())) {
                clearAllHighlights();
                canPickToken = false;
                gameState.reset();
            }

            gameState.setPositions(data,false);
        }

        if(data != null && !data.getU().isEmpty()) {
            if (data.getC() > gameState.getPendingPiece()) {
                onTurnStarted();
            } else if (data.getC() == gameState.getPendingPiece()) {
                // skip turn
                skipTurn();
            }
        }

        gameState.deselectMarkers();

        // save time
        String[] parts = timeLeft.split(",");
        gameState.setEndTime(Long.valueOf(parts[0]));
        gameState.setStartTime(Long.valueOf(parts[0]));

        setTimerText("Time Left "+timeLeft,false);
    }

    /**
     * On this player's turn this calls advanceTurn without delay, so processTurn runs at once,
     * with no 1000 ms waits.
     */
    private void skipTurn() {

        if(getContext() == null || !isMyTurn())
            return;
        
        advanceTurn(false,false);
    }

    /**
     * Closes any result dialog. finishGame then stops the timer, logs the score and asks the host
     * to show the winner.
     */
    public void onGameFinished(CoinDistributionResult result) {

        if (getContext() != null && gameState != null) {

            dismissResultDialog();

            finishGame();
        }
    }

    /**
     * data holds the dice value before the first "~" (empty gives 0), and the pending piece after
     * it when present. Example: "4~2" with getC() 2 sets dice 4 and pending 2; they equal getC(),
     * so the dice animation runs and then processTurn. A pending piece below getC() starts the
     * turn instead. Without positions only the times are set, and data waits in pendingTurnData;
     * gameState has to exist.
     */
    public void onGameSync(String data,String timeLeft){

        String[] parts;

        if (gameState.getPositions() != null) {

            pendingTurnData = null;

            parts = data.split("~");

            String[] parts2 = timeLeft.split(",");
            gameState.setEndTime(Long.valueOf(parts2[0]));
            gameState.setStartTime(Long.valueOf(parts2[0]));

            setTimerText(timeLeft,false);

            gameState.setDiceRoll((parts[0].isEmpty() ? 0 : Integer.valueOf(parts[0])));
            
            if (parts.length > 1) {
                gameState.setPendingPiece(Integer.valueOf(parts[1]));
                if (gameState.getPendingPiece() == gameState.getPositions().getC()) {
                    startPlayerTurn();
                } else if (gameState.getPendingPiece() < gameState.getPositions().getC()) {
                    onTurnStarted();
                }
            }
        } else {

            String[] parts2 = timeLeft.split(",");
            gameState.setEndTime(Long.valueOf(parts2[0]));
            gameState.setStartTime(Long.valueOf(parts2[0]));

            setTimerText(timeLeft,false);

            pendingTurnData = data;
        }
    }

    /**
     * Clears the selected flag and plays the turn sound when the turn is this player's. It then
     * starts the base pulse and the indicator at the turn holder's index.
     */
    private void onTurnStarted(){
        gameState.setSelected(false);
        playTurnSound();
        startDiceRoll(gameState.playerIndexOf(gameState.getPositions().getU()));
        showTurnIndicator(gameState.playerIndexOf(gameState.getPositions().getU()));
    }

    /**
     * Returns if onViewCreated has not yet bound the views. On disconnect it hides the bottom-left
     * indicator, stops every base pulse and shows the dialog. On reconnect it only closes the
     * dialog.
     */
    public void setConnectionStatus(boolean isConnected){

        if(this.turnIndicatorParentBottomLeft == null){
            return;
        }

        if (getContext() != null && isAdded()) {
            if (isConnected) {
                dismissLostInternetDialog();
            } else {
                this.turnIndicatorParentBottomLeft.setVisibility(View.GONE);
                stopDiceRoll(0);
                stopDiceRoll(1);
                stopDiceRoll(2);
                stopDiceRoll(3);
                showLostInternetDialog();
            }
        }
    }

    /**
     * Replaces any open dialog. Back and the yes button both just close it. Any exception while
     * building or showing it is caught and dropped.
     */
    public void showLostInternetDialog(){

        try {

            if(getContext() != null && isAdded() && isFragmentActive) {

                dismissLostInternetDialog();

                lostInternetDialog = new Dialog(getContext(), R.style.SlidingDialog);
                lostInternetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                lostInternetDialog.setCancelable(false);
                lostInternetDialog.setContentView(R.layout.dialog_lost_internet);
                lostInternetDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = false;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                dismissLostInternetDialog();
                                result = true;
                                break;
                        }
                        return result;
                    }
                });

                lostInternetDialog.findViewById(R.id.yes_exitDialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getContext() != null && isAdded()){
                            dismissLostInternetDialog();
                        }
                    }
                });
                lostInternetDialog.show();
            }
        }
        catch (Exception e){}
    }

    private void dismissLostInternetDialog(){
        if(lostInternetDialog != null){
            if(lostInternetDialog.isShowing()){
                lostInternetDialog.dismiss();
            }
            lostInternetDialog = null;
        }
    }

    /**
     * Uses the same seat-to-corner tables as the other lookups, in a different branch order.
     */
    private void showTurnBubbles(PlayerState state,int index){
        if(boardRotation == 0){
            switch (index){
                case 0:
                    setTurnBubble(state,turnsSkipMeterBottomLeft,turn1BottomLeft,turn2BottomLeft,turn3BottomLeft);
                    break;
                case 1:
                    setTurnBubble(state,turnsSkipMeterTopLeft,turn1TopLeft,turn2TopLeft,turn3TopLeft);
                    break;
                case 2:
                    setTurnBubble(state,turnsSkipMeterTopRight,turn1TopRight,turn2TopRight,turn3TopRight);
                    break;
                case 3:
                    setTurnBubble(state,turnsSkipMeterBottomRight,turn1BottomRight,turn2BottomRight,turn3BottomRight);
                    break;
            }
        }
        else if(boardRotation == 270){
            switch (index){
                case 0:
                    setTurnBubble(state,turnsSkipMeterBottomRight,turn1BottomRight,turn2BottomRight,turn3BottomRight);
                    break;
                case 1:
                    setTurnBubble(state,turnsSkipMeterBottomLeft,turn1BottomLeft,turn2BottomLeft,turn3BottomLeft);
                    break;
                case 2:
                    setTurnBubble(state,turnsSkipMeterTopLeft,turn1TopLeft,turn2TopLeft,turn3TopLeft);
                    break;
                case 3:
                    setTurnBubble(state,turnsSkipMeterTopRight,turn1TopRight,turn2TopRight,turn3TopRight);
                    break;
            }
        }
        else if(boardRotation == 180){
            switch (index){
                case 0:
                    setTurnBubble(state,turnsSkipMeterTopRight,turn1TopRight,turn2TopRight,turn3TopRight);
                    break;
                case 1:
                    setTurnBubble(state,turnsSkipMeterBottomRight,turn1BottomRight,turn2BottomRight,turn3BottomRight);
                    break;
                case 2:
                    setTurnBubble(state,turnsSkipMeterBottomLeft,turn1BottomLeft,turn2BottomLeft,turn3BottomLeft);
                    break;
                case 3:
                    setTurnBubble(state,turnsSkipMeterTopLeft,turn1TopLeft,turn2TopLeft,turn3TopLeft);
                    break;
            }
        }
        else if(boardRotation == 90){
            switch (index){
                case 0:
                    setTurnBubble(state,turnsSkipMeterTopLeft,turn1TopLeft,turn2TopLeft,turn3TopLeft);
                    break;
                case 1:
                    setTurnBubble(state,turnsSkipMeterTopRight,turn1TopRight,turn2TopRight,turn3TopRight);
                    break;
                case 2:
                    setTurnBubble(state,turnsSkipMeterBottomRight,turn1BottomRight,turn2BottomRight,turn3BottomRight);
                    break;
                case 3:
                    setTurnBubble(state,turnsSkipMeterBottomLeft,turn1BottomLeft,turn2BottomLeft,turn3BottomLeft);
                    break;
            }
        }
    }

    /**
     * A null state hides the meter, and so does any status other than 1 or 3. Bubble k stays
     * active while getSKIP() is at most k - 1. With 2 skips only the third bubble is active, and
     * with 3 or more none is.
     */
    private void setTurnBubble(PlayerState state,View base,View turn1,View turn2,View turn3){
        if(state == null){
            base.setVisibility(View.GONE);
        }
        else {

            if(state.getSTATUS() == 1 || state.getSTATUS() == 3){

                Drawable greenBorderBubble = ContextCompat.getDrawable(getContext(),R.drawable.active_turn_bubble);
                Drawable transparentBubble = ContextCompat.getDrawable(getContext(),R.drawable.inactive_turn_bubble);

                // Each skipped turn empties one bubble
                turn1.setBackground((state.getSKIP()<=0) ? greenBorderBubble : transparentBubble);
                turn2.setBackground((state.getSKIP()<=1) ? greenBorderBubble : transparentBubble);
                turn3.setBackground((state.getSKIP()<=2) ? greenBorderBubble : transparentBubble);

                base.setVisibility(View.VISIBLE);
            }
            else{
                base.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The result dialog opens at most once per fragment. It opens only in games of more than two
     * players once more than one has finished, and only when this player is first or second. On
     * every call, trophies are then shown for each rank from 1 to 4 whose winner is set.
     */
    public void onGameUpdate(CoinDistributionResult result) {

        if(gameState != null && result != null) {

            if (!hasShownResultDialog && (gameState.getPlayerCount() > 2 && gameState.countFinished() > 1)) {
                if (result.getW1() != null && result.getW1().equals(gameState.getPlayerId())) {
                    showResultDialog(gameCallback.getPlayerInfo(result.getW1()), 1,result.getC1());
                    hasShownResultDialog = true;
                } else if (result.getW2() != null && result.getW2().equals(gameState.getPlayerId())) {
                    showResultDialog(gameCallback.getPlayerInfo(result.getW2()), 2, result.getC2());
                    hasShownResultDialog = true;
                }
            }

            if(result.getW1() != null){
                showTrophy(gameState.playerIndexOf(result.getW1()),1);
            }
            if(result.getW2() != null){
                showTrophy(gameState.playerIndexOf(result.getW2()),2);
            }
            if(result.getW3() != null){
                showTrophy(gameState.playerIndexOf(result.getW3()),3);
            }
            if(result.getW4() != null){
                showTrophy(gameState.playerIndexOf(result.getW4()),4);
            }
        }
    }

    /**
     * Replaces any open result dialog. Home dismisses it and calls gameCallback.leaveGame().
     * Watch only dismisses it, and the game view stays.
     */
    private void showResultDialog(String[] playerData, int rank,int coins){

        dismissResultDialog();

        resultDialog = new WinnerDialog(getContext(),1);
        resultDialog.setWinnerData(playerData,rank, coins);
        resultDialog.setListener(new WinnerDialog.WinnerDialogListener() {
            @Override
            public void onHome() {
                if(getContext() != null) {
                    dismissResultDialog();
                    if(gameCallback != null){
                        gameCallback.leaveGame();
                    }
                }
            }

            @Override
            public void onWatch() {
                dismissResultDialog();
            }
        });
        resultDialog.show();
    }

    public void dismissResultDialog(){
        if(resultDialog != null){
            if(resultDialog.isShowing()){
                resultDialog.dismiss();
            }
            resultDialog = null;
        }
    }

    public void setBetRoom(BetRoom betRoom){
        this.roomConfig = betRoom;
    }

    /**
     * gameState must exist. The player state is stored first. showLeftPlayers then sets the
     * "left" label for an S of 2 or 3, and showSkipMeters refreshes the skip meters.
     */
    public void onPlayersUpdated(Slots data){

        if(getContext() == null || !isAdded()){
            return;
        }

        gameState.setPlayerState(data);
        showLeftPlayers(data);
        showSkipMeters(data);
    }

    /**
     * The seat name becomes an index through gameState. Null or empty text, or no game yet, shows
     * nothing.
     */
    public void onChatMessage(String chat,String seat){
        if(chat != null && seat != null) {

            if(gameState != null && !chat.isEmpty()) {
                int seatIndex = gameState.playerIndexOf(seat);
                showChatMessage(seatIndex, chat);
            }
        }
    }

    /**
     * Uses the same tables as setupPlayerSlot; an index of -1 or any value outside 0 to 3 shows no
     * bubble.
     */
    private void showChatMessage(int index,String chat){
        if(boardRotation == 0){
            switch (index){
                case 0:
                    showChatBubble(bottomLeftChatParent,textMessageBottomLeft,emojiMessageBottomLeft,chat);
                    break;
                case 1:
                    showChatBubble(topLeftChatParent,textMessageTopLeft,emojiMessageTopLeft,chat);
                    break;
                case 2:
                    showChatBubble(topRightChatParent,textMessageTopRight,emojiMessageTopRight,chat);
                    break;
                case 3:
                    showChatBubble(bottomRightChatParent,textMessageBottomRight,emojiMessageBottomRight,chat);
                    break;
            }
        }
        else if(boardRotation == 270){
            switch (index){
                case 0:
                    showChatBubble(bottomRightChatParent,textMessageBottomRight,emojiMessageBottomRight,chat);
                    break;
                case 1:
                    showChatBubble(bottomLeftChatParent,textMessageBottomLeft,emojiMessageBottomLeft,chat);
                    break;
                case 2:
                    showChatBubble(topLeftChatParent,textMessageTopLeft,emojiMessageTopLeft,chat);
                    break;
                case 3:
                    showChatBubble(topRightChatParent,textMessageTopRight,emojiMessageTopRight,chat);
                    break;
            }
        }
        else if(boardRotation == 180){
            switch (index){
                case 0:
                    showChatBubble(topRightChatParent,textMessageTopRight,emojiMessageTopRight,chat);
                    break;
                case 1:
                    showChatBubble(bottomRightChatParent,textMessageBottomRight,emojiMessageBottomRight,chat);
                    break;
                case 2:
                    showChatBubble(bottomLeftChatParent,textMessageBottomLeft,emojiMessageBottomLeft,chat);
                    break;
                case 3:
                    showChatBubble(topLeftChatParent,textMessageTopLeft,emojiMessageTopLeft,chat);
                    break;
            }
        }
        else if(boardRotation == 90){
            switch (index){
                case 0:
                    showChatBubble(topLeftChatParent,textMessageTopLeft,emojiMessageTopLeft,chat);
                    break;
                case 1:
                    showChatBubble(topRightChatParent,textMessageTopRight,emojiMessageTopRight,chat);
                    break;
                case 2:
                    showChatBubble(bottomRightChatParent,textMessageBottomRight,emojiMessageBottomRight,chat);
                    break;
                case 3:
                    showChatBubble(bottomLeftChatParent,textMessageBottomLeft,emojiMessageBottomLeft,chat);
                    break;
            }
        }
    }

    /**
     * An emoji code shows as an image, and anything else shows as text looked up through
     * GameImages.getMessage. The bubble fades in over 300 ms and fades out over 200 ms starting at
     * 3500 ms. fillAfter leaves it transparent at the end, while the view itself stays VISIBLE.
     */
    private void showChatBubble(View parent,TextView text,ImageView emoji,String message){

        if(GameImages.isEmojiCode(message)){
            text.setVisibility(View.GONE);
            emoji.setImageDrawable(GameImages.getEmojiDrawable(getContext(),message));
            emoji.setVisibility(View.VISIBLE);
        }
        else{
            emoji.setVisibility(View.GONE);
            text.setText(GameImages.getMessage(getContext(), message));
            text.setVisibility(View.VISIBLE);
        }

        AlphaAnimation animation1 = new AlphaAnimation(0f, 1f); // fade in
        animation1.setDuration(300);
        animation1.setFillAfter(true);

        AlphaAnimation animation2 = new AlphaAnimation(1f, 0f); // fade out after 3.5 seconds
        animation2.setDuration(200);
        animation2.setStartOffset(3500);
        animation2.setFillAfter(true);

        AnimationSet combinedAnimation = new AnimationSet(false);
        combinedAnimation.addAnimation(animation1);
        combinedAnimation.addAnimation(animation2);
        combinedAnimation.setFillAfter(true);

        parent.setVisibility(View.VISIBLE);
        parent.startAnimation(combinedAnimation);
    }

    /**
     * Both selection listeners close the chat panel and send the chosen code. No bubble is drawn
     * here; bubbles appear only through onChatMessage.
     */
    class MessageSelectionListener implements MessageAdapter.OnMessageSelectedListener {

        @Override
        public void onMessageSelected(String messageCode) {
            if(getContext() != null) {
                hideChat();
                sendChatMessage(messageCode);
            }
        }
    }

    class EmojiSelectionListener implements EmojiAdapter.OnEmojiSelectedListener {

        @Override
        public void onEmojiSelected(String emojiCode) {
            if(getContext() != null) {
                hideChat();
                sendChatMessage(emojiCode);
            }
        }
    }

    private void sendChatMessage(String messageCode){
        gameCallback.sendChat(messageCode);
    }

    /**
     * Routes each present seat's state to its index; seats missing from data keep their meters as
     * they were.
     */
    private void showSkipMeters(Slots data) {

        if(data != null){
            if(data.getP1() != null){
                showTurnBubbles(data.getP1(), gameState.playerIndexOf("p1"));
            }
            if(data.getP2() != null){
                showTurnBubbles(data.getP2(), gameState.playerIndexOf("p2"));
            }
            if(data.getP3() != null){
                showTurnBubbles(data.getP3(), gameState.playerIndexOf("p3"));
            }
            if(data.getP4() != null){
                showTurnBubbles(data.getP4(), gameState.playerIndexOf("p4"));
            }
        }
    }

    private void showLeftPlayers(Slots data) {

        if(data != null){
            if(data.getP1() != null){
                showLeftStatus(data.getP1(), gameState.playerIndexOf("p1"));
            }

            if(data.getP2() != null){
                showLeftStatus(data.getP2(), gameState.playerIndexOf("p2"));
            }

            if(data.getP3() != null){
                showLeftStatus(data.getP3(), gameState.playerIndexOf("p3"));
            }

            if(data.getP4() != null){
                showLeftStatus(data.getP4(), gameState.playerIndexOf("p4"));
            }
        }
    }

    /**
     * A state with getS() of 2 or 3 shows "left"; other values leave the label as it was.
     */
    private void showLeftStatus(PlayerState state,int index){
        if(state.getS() == 3 || state.getS() == 2) {
            showPlayerStatus(index);
        }
    }

    /**
     * Opens the coin distribution dialog from either coin view, replacing an open one, and only
     * once gameCallback has an outcome.
     */
    private void showWinningDialog() {
        if (getContext() != null && isAdded() && isFragmentActive) {
            CoinDistributionResult result = gameCallback.getOutcome();
            if (result != null) {
                dismissWinningDialog();
                winningDialog = new CoinDistributionDialog(getContext(), gameState.getPlayerCount());
                winningDialog.setResult(result);
                winningDialog.show();
            }
        }
    }

    /**
     * Unlike the other dismiss helpers, this one acts only while the fragment has a context and is
     * added and active. While inactive, the dialog and the field are kept.
     */
    private void dismissWinningDialog() {
        if (getContext() != null && isAdded() && isFragmentActive && winningDialog != null) {
            if (winningDialog.isShowing()) {
                winningDialog.dismiss();
            }
            winningDialog = null;
        }
    }

    /**
     * Acts only while the fragment is active. It then closes every dialog held here and asks the
     * activity's dialog manager to dismiss its dialog.
     */
    public void dismissAllDialogs() {
        if (isFragmentActive && isAdded() && getContext() != null) {
            dismissResultDialog();
            dismissWaitingDialog();
            dismissInviteDialog();
            dismissLostInternetDialog();
            dismissWinningDialog();
            ((LudoMenu) getActivity()).getDialogManager().dismissDialog();
        }
    }

    /**
     * Wrappers that let delayHandler post autoEndTurn and autoMove.
     */
    class AutoEndTurnRunnable implements Runnable{
        @Override
        public void run() {
            autoEndTurn();
        }
    }

    class AutoMoveRunnable implements Runnable{
        @Override
        public void run() {
            autoMove();
        }
    }

    /**
     * The end callback re-caches the rotated cell positions and resyncs markers. isRotating is
     * cleared later by startGame, not here.
     */
    class RotationAnimatorListener implements Animator.AnimatorListener{

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            // Cache cell locations and update token positions after rotation
            cacheCellLocations();
            if(gameState != null) {
                gameState.syncMarkers();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /** Rotation animator listener for board movement with token position updates */
    private Animator.AnimatorListener rotationListener = new RotationAnimatorListener();

    /**
     * Finds the turn holder's dice corner from getU() and starts the frame animation there. After
     * cancelling any queued dice or delayed turn work, it posts finishDiceRoll(false, true) to run
     * 400 ms later. Example: the face shows 400 ms after the roll starts, and a single possible
     * move is played 1000 ms after that. If no corner is found, only isDiceAnimating is set.
     */
    private void startDiceAnimation(){

        isDiceAnimating = true;
        View diceView = null;
        int index = gameState.playerIndexOf(gameState.getPositions().getU());

        if(index > -1) {

            if(boardRotation == 0){
                switch (index) {
                    case 0: // bottom left
                        diceView = diceBottomLeft;
                        break;
                    case 1: // top left
                        diceView = diceTopLeft;
                        break;
                    case 2: // top right
                        diceView = diceTopRight;
                        break;
                    case 3: // bottom right
                        diceView = diceBottomRight;
                        break;
                }
            }
            else if(boardRotation == 90){
                switch (index) {
                    case 0:
                        diceView = diceTopLeft;
                        break;
                    case 1:
                        diceView = diceTopRight;
                        break;
                    case 2:
                        diceView = diceBottomRight;
                        break;
                    case 3:
                        diceView = diceBottomLeft;
                        break;
                }
            }
            else if(boardRotation == 180){
                switch (index) {
                    case 0:
                        diceView = diceTopRight;
                        break;
                    case 1:
                        diceView = diceBottomRight;
                        break;
                    case 2:
                        diceView = diceBottomLeft;
                        break;
                    case 3:
                        diceView = diceTopLeft;
                        break;
                }
            }
            else if(boardRotation == 270){
                switch (index) {
                    case 0:
                        diceView = diceBottomRight;
                        break;
                    case 1:
                        diceView = diceBottomLeft;
                        break;
                    case 2:
                        diceView = diceTopLeft;
                        break;
                    case 3:
                        diceView = diceTopRight;
                        break;
                }
            }

            if(diceView != null) {
                diceView.setBackgroundResource(R.drawable.dice_animation);
                final AnimationDrawable frameAnimation = (AnimationDrawable) diceView.getBackground();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }

                // Show the rolled value after 400ms
                cancelDiceCallbacks();
                diceHandler = new Handler();
                diceRollTask = new Runnable() {
                    @Override
                    public void run() {
                        if(getContext() != null && isDiceAnimating) {
                            finishDiceRoll(false,true);
                        }
                    }
                };
                diceHandler.postDelayed(diceRollTask, 400);
            }
        }
    }

    /**
     * Looks up the dice corner again, since the turn holder may have changed since the animation
     * started. It then shows the rolled face and hands over to advanceTurn. Without game state or
     * without a corner, advanceTurn does not run.
     */
    private void finishDiceRoll(boolean notification,boolean delay){

        View diceView = null;

        if(gameState == null){
            return;
        }

        int index = gameState.playerIndexOf(gameState.getPositions().getU());

        if(index > -1) {

            if(boardRotation == 0){
                switch (index) {
                    case 0: // bottom left
                        diceView = diceBottomLeft;
                        break;
                    case 1: // top left
                        diceView = diceTopLeft;
                        break;
                    case 2: // top right
                        diceView = diceTopRight;
                        break;
                    case 3: // bottom right
                        diceView = diceBottomRight;
                        break;
                }
            }
            else if(boardRotation == 90){
                switch (index) {
                    case 0:
                        diceView = diceTopLeft;
                        break;
                    case 1:
                        diceView = diceTopRight;
                        break;
                    case 2:
                        diceView = diceBottomRight;
                        break;
                    case 3:
                        diceView = diceBottomLeft;
                        break;
                }
            }
            else if(boardRotation == 180){
                switch (index) {
                    case 0:
                        diceView = diceTopRight;
                        break;
                    case 1:
                        diceView = diceBottomRight;
                        break;
                    case 2:
                        diceView = diceBottomLeft;
                        break;
                    case 3:
                        diceView = diceTopLeft;
                        break;
                }
            }
            else if(boardRotation == 270){
                switch (index) {
                    case 0:
                        diceView = diceBottomRight;
                        break;
                    case 1:
                        diceView = diceBottomLeft;
                        break;
                    case 2:
                        diceView = diceTopLeft;
                        break;
                    case 3:
                        diceView = diceTopRight;
                        break;
                }
            }

            if(diceView != null) {

                diceView.setBackgroundResource(R.drawable.dice_animation);
                if(diceView.getBackground() != null && diceView.getBackground() instanceof AnimationDrawable) {
                    final AnimationDrawable frameAnimation = (AnimationDrawable) diceView.getBackground();
                    if (frameAnimation != null) {
                        frameAnimation.stop();
                    }
                }
                diceView.setBackgroundResource(getDiceFaceResource());

                advanceTurn(notification,delay);
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears every post on delayHandler. A queued autoMove or
     * autoEndTurn is dropped as well as the dice task.
     */
    private void cancelDiceCallbacks(){

        if(diceHandler != null) {
            diceHandler.removeCallbacks(diceRollTask);
            diceHandler = null;
            diceRollTask = null;
        }
        if(delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
    }

    /**
     * Rolls 2 to 6 map to their faces. 1 and any other value, such as the 0 that onGameSync sets
     * for an empty dice field, show face 1.
     */
    private int getDiceFaceResource(){

        int res;

        switch (gameState.getDiceRoll()){

            case 2:
                res = R.drawable.dice_2;
                break;
            case 3:
                res = R.drawable.dice_3;
                break;
            case 4:
                res = R.drawable.dice_4;
                break;
            case 5:
                res = R.drawable.dice_5;
                break;
            case 6:
                res = R.drawable.dice_6;
                break;
            default:
                res = R.drawable.dice_1;
                break;
        }

        return res;
    }

    /**
     * Uses the same child lookup as highlightToken and sets the star image. A 0 to 360 degree
     * rotation starts through GameImages only when no animation is running, so a cell highlighted
     * twice keeps one rotation.
     */
    private void highlightCellStar(int cellId){

        if(getContext() == null || cellLayouts == null){
            return;
        }

        LinearLayout cell = cellLayouts.get(cellId);

        if (cell != null) {
            View child = cell.getChildAt(0);
            if (child != null) {
                if (child instanceof ImageView) {
                    ((ImageView) child).setImageResource(R.drawable.star_selector);
                    Animation anim = child.getAnimation();
                    if (anim == null || anim.hasEnded()) {

                        GameImages.startRotateAnimation(child, 0f, 360f, 0.5f, 0.5f, 1000, -1);
                    }
                } else if (child instanceof FrameLayout) {
                    View innerChild = ((FrameLayout) child).getChildAt(0);
                    if (innerChild != null && innerChild instanceof ImageView) {
                        ((ImageView) innerChild).setImageResource(R.drawable.star_selector);
                        Animation anim = innerChild.getAnimation();
                        if (anim == null || anim.hasEnded()) {

                            GameImages.startRotateAnimation(innerChild, 0f, 360f, 0.5f, 0.5f, 1000, -1);
                        }
                    }
                }
            }
        }

    }

    /**
     * Clears every cached cell, stars and shadows alike; with no map it does nothing.
     */
    private void clearAllHighlights(){

        if (cellLayouts != null && !cellLayouts.isEmpty()){
            for(Integer cellID : cellLayouts.keySet()) {
                clearTokenHighlight(cellID);
            }
        }
    }

    /**
     * onDrawCanvas draws the pieces at the board angle once rotation is done and a game exists.
     * onTouchUp closes the chat panel and, on this player's turn, passes the cell under the touch
     * to onTokenTapped, which receives -1 for a miss. onReady re-caches positions and resyncs
     * markers when the board view is ready and not rotating.
     */
    class BoardCallbacks implements DrawingView.DrawCallbacks {

        @Override
        public void onDrawCanvas(Canvas canvas, Paint paint) {
            if(getContext() != null && !isRotating && gameState != null) {
                gameState.drawPieces(getContext(), canvas, paint,boardRotation);
            }
        }

        @Override
        public void onTouchUp(float x, float y) {
            if(getContext() != null) {
                hideChat();
                if(gameState != null) {
                    if(isMyTurn()) {
                        onTokenTapped(findCellAt(x, y));
                    }
                }
            }
        }

        @Override
        public void onReady() {
            if(getContext() != null && !isRotating) {
                cacheCellLocations();
                if(gameState != null){
                    gameState.syncMarkers();
                }
            }
        }
    }

    /**
     * A field initializer, so it exists before onViewCreated hands it to boardView.
     */
    private DrawingView.DrawCallbacks boardCallbacks = new BoardCallbacks();

}
