/*
 * Runs a second online client inside a test. Each instance creates a FirebaseApp under a random
 * name with its own FirebaseAuth, starts an anonymous sign-in, and wraps that app's root database
 * reference in a RealTimeMultiplayer that reports back to this object. The callbacks store the
 * latest board, status, dice, chat, join and refusal values in fields for the test to assert on.
 * play computes a move from the last board received and sends it. The static helpers start the
 * menu with frames paused and then advance the main looper clock in 16 ms steps, so listeners and
 * delayed work run only when a test calls idle.
 */
package com.nortavo.multiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nortavo.game.LudoMenu;
import com.nortavo.others.board2.CoinDistributionResult;
import com.nortavo.others.board2.Report;
import com.nortavo.others.board2.Slots;
import com.nortavo.others.board2.Stats;
import com.nortavo.others.board3.GameViewCallback;
import com.nortavo.others.board3.PathStep;
import com.nortavo.others.board3.PlayerPieces;
import com.nortavo.others.board3.RealTimeMultiplayer;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

import java.time.Duration;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The second player of a match: a RealTimeMultiplayer of its own signed-in FirebaseAuth on the
 * shared database stand-in, reporting to this callback and moving with the app's own engine
 * (PlayerPieces) as its game screen would. Also the test's small helpers.
 */
public class Peer implements GameViewCallback {
    final Activity activity;
    public final FirebaseAuth auth;
    public final RealTimeMultiplayer rtm;
    /**
     * Set only by onMoveReceived; play builds its pieces from it, so a move must have been
     * received before play is called.
     */
    public Stats board;
    /**
     * dice keeps only the part of the last dice title before the first '~'; chat and chatSlot keep
     * the last message and the slot it came from.
     */
    String dice, chat, chatSlot;
    public Integer status;
    public CoinDistributionResult finished;
    public String joined;
    /**
     * Turns true on the first onRoomError and is never cleared by this class, so each join attempt
     * needs a fresh Peer.
     */
    public boolean refused;

    public Peer(Activity activity) {
        this.activity = activity;
        // A unique app name lets many peers live in one process, because initializeApp rejects a
        // name that is already in use.
        FirebaseApp app = FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder().build(), "peer-" + UUID.randomUUID());
        auth = FirebaseAuth.getInstance(app);
        // The sign-in is started and not awaited; tests idle the clock before reading
        // getCurrentUser.
        auth.signInAnonymously();
        rtm = new RealTimeMultiplayer(activity, FirebaseDatabase.getInstance(app).getReference(), auth);
        // The callback is registered before any room call, so no early event is lost.
        rtm.setCallback(this);
    }

    /** Rolls and moves the first piece that can move, as the game screen's single-move path does. */
    public void play(int roll) {
        // The roll is sent before the move is computed, so the other seat sees the dice before the
        // new positions.
        rtm.sendDice(roll);
        // Seat id comes from the RealTimeMultiplayer; the colour and both numeric arguments stay
        // fixed whatever seat this peer holds.
        PlayerPieces pieces = new PlayerPieces(2, Player.PlayerColor.GREEN, rtm.getMySeat(), 2);
        pieces.setPositions(board, true);
        pieces.setDiceRoll(roll);
        // Takes the first step in piece order that is not UNMOVABLE; if every step is unmovable,
        // nothing is recorded and the unchanged positions are still sent.
        for (PathStep step : pieces.buildMoves(pieces.getPieces())) {
            if (step.stepType != PathStep.StepType.UNMOVABLE) {
                pieces.recordMove(step);
                break;
            }
        }
        // The result of tryRelease becomes the extra-turn flag sent with the move.
        boolean again = pieces.tryRelease();
        pieces.saveHistory();
        // The last argument is true only when countAtHome reports all four pieces home; the win
        // test relies on this to end the match.
        rtm.sendMove(pieces.getPositions(), again, pieces.countAtHome() == 4);
    }

    public Activity getActivity() { return activity; }
    public int getEntryFee() { return 0; }
    /**
     * Callbacks that the tests don't check are left empty; the others only record their latest
     * argument.
     */
    public void onRoomChanged(Report report) { }
    public void onPlayersChanged(Slots stats) { }
    public void onMatchStatusChanged(int value) { status = value; }
    public void onRoomCreated(String message) { }
    public void onMoveReceived(Stats stats, String message) { board = stats; }
    public void onMatchFinished(CoinDistributionResult result) { finished = result; }
    public void onOutcomeChanged(CoinDistributionResult result) { }
    /**
     * A title with no '~' is kept whole.
     */
    public void onDiceRolled(String title, String message) { dice = title.split("~")[0]; }
    public void onChatMessage(String message, String slot) { chat = message; chatSlot = slot; }
    public void onRoomJoined(String message) { joined = message; }
    public void onConnectionChanged(boolean enabled) { }
    public void showReconnecting(boolean show) { }
    public void onRoomError() { refused = true; }
    public void onLeaveComplete() { }

    // ---- helpers ----

    /** The app startMenu last started, for the test to close. */
    static ActivityController<LudoMenu> started;

    /** LudoMenu started as the launcher does, its user signed in; frames run on the clock only. */
    public static LudoMenu startMenu() {
        ShadowChoreographer.setPaused(true);
        // setup runs create, start and resume before the menu is returned.
        LudoMenu menu = (started = Robolectric.buildActivity(LudoMenu.class).setup()).get();
        // Because idle rounds up to whole 16 ms steps, 100 ms runs seven steps, 112 ms in all.
        idle(100);
        return menu;
    }

    /** Advances the clock in frame-sized steps so that frames and delayed work run in order. */
    public static void idle(long ms) {
        // The loop runs for t = 0, 16, 32 and so on while t < ms, so the total time is ms rounded
        // up to a multiple of 16. An ms of 0 or less runs nothing.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // 200 ms lets the click's posted work and any fragment transaction finish before the
        // caller inspects the screen.
        idle(200);
    }

    /**
     * Reads from the default FirebaseDatabase, not from a peer's app. It returns null if the value
     * hasn't arrived within the idle, if the read was cancelled, or if the path is absent.
     */
    public static Object read(String path) {
        // A one-element array lets the anonymous listener hand back a result the method can
        // return.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            public void onCancelled(DatabaseError error) { }
        });
        // Two 16 ms steps.
        idle(32);
        return value[0];
    }

    static android.support.v4.app.Fragment screen(LudoMenu menu) {
        // The fragment now in the screenHolder container, or null if there is none.
        return menu.getSupportFragmentManager().findFragmentById(R.id.screenHolder);
    }
}
