/*
 * Plays offline games through the real LudoMenu activity. The helpers find the fragment shown in
 * R.id.screenHolder and its views, and advance the main looper by hand. open reaches the colour
 * selector with red chosen for seat one, and playUntil mixes real sleeps with looper time until a
 * given view shows. The tests cover a game against the computer played to the end and replayed,
 * and a three-player local game with a timed-out turn, a removed player and an exit. They also
 * cover colour rebalancing in the selector, and screens opened straight through ScreenNavigator,
 * including the tutorial.
 */
package com.nortavo.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.customViews.ExitDialog;
import com.nortavo.game.customViews.RemovePlayerDialog;
import com.nortavo.game.customViews.TutorialIntroDialog;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ludo against the computer and local pass-and-play, from the home screen to the game-over screen.
 * The game's board runs on a java.util.Timer, so the games are waited for in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalGamesTest {

    /**
     * JUnit makes a new instance for each test, so these handles are fresh each time and menu is
     * always set by the running test before any helper reads it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. Settings written through this handle must be committed before open()
     * builds the activity that reads them.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ludoqueenprefqueenqueen", 0);
    private LudoMenu menu;

    private Fragment screen() {
        // Every helper goes through the fragment shown at that moment, so after a screen change,
        // views are looked up in the new screen. A screen whose fragment has no view makes view()
        // throw.
        return menu.getSupportFragmentManager().findFragmentById(R.id.screenHolder);
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks due within the span and moves the looper clock forward. The
        // board's Timer thread posts here, so waiting on it needs both a real sleep and this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * setup() takes the activity to resumed. The short idles let the home screen and then the
     * colour selector finish their fragment transactions before their views are looked up.
     */
    private void open(int modeButton, int playerCount) {
        menu = Robolectric.buildActivity(LudoMenu.class).setup().get();
        idle(100);
        view(modeButton).performClick();
        idle(200);
        assertTrue(screen() instanceof ColorSelectorFragment);
        // playerCount is the id of the count option clicked on the selector, for example
        // R.id.p2CountSelectorParent for two players.
        view(playerCount).performClick();
        ((RadioButton) ((RadioGroup) view(R.id.p1SelectorGroup)).getChildAt(1)).performClick(); // red
    }

    /** Lets the game run until the view shows, tapping the local player's dice (bottom left) if asked. */
    private void playUntil(int shown, boolean roll, long seconds) throws InterruptedException {
        // The deadline is in wall-clock time because the board's Timer runs on real time. The loop
        // also ends as soon as the screen stops being a GameFragment, for example on game over.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (screen() instanceof GameFragment && (view(shown) == null || view(shown).getVisibility() != View.VISIBLE)) {
            assertTrue("game stalled", System.currentTimeMillis() < end);
            View dice = view(R.id.dice_bottom_left_parent);
            // Checking visibility before each tap keeps clicks from landing on other players'
            // turns. With roll false, the local player lets its turns run out.
            if (roll && dice.getVisibility() == View.VISIBLE) dice.performClick();
            // The sleep gives the Timer thread real time to fire, and idle(300) then runs what it
            // posted and advances the looper clock.
            Thread.sleep(10);
            idle(300);
        }
    }

    private Player[] playToGameOver() throws Exception {
        playUntil(R.id.replay_gameOver, true, 180);
        assertTrue(screen() instanceof MultiplayerGameOverFragment);
        // The game-over screen's arguments hold a JSON string. Its "players" array is read in
        // ranked order, with the winner at index 0.
        JSONObject data = new JSONObject(screen().getArguments().getString("data"));
        Player[] ranked = new Gson().fromJson(data.getString("players"), Player[].class);
        boolean won = ranked[0].getPlayerColor() == Player.PlayerColor.RED;
        assertEquals(1, ranked[0].getRoundStanding());
        // The one-home and none-home checks hold only with one token per player, which the first
        // test sets through preference_tokenCount.
        assertEquals(1, ranked[0].getHomeTokens().length);
        assertEquals(0, ranked[1].getHomeTokens().length);
        assertEquals(won, data.getBoolean("isCurrentPlayerWinner"));
        // The winner line shows the "you" string when red ranked first, and otherwise robo_1, the
        // only other player in this two-player game.
        assertEquals(won ? app.getString(R.string.you) : app.getString(R.string.robo_1), text(R.id.winnerName_2pGameOver));
        return ranked;
    }

    @Test
    public void vsComputerIsPlayedToTheGameOverScreenReplayedAndLeftForHome() throws Exception {
        // commit() writes synchronously, so the token count is stored before open() starts the
        // activity.
        prefs.edit().putInt(app.getString(R.string.preference_tokenCount), 1).commit(); // one token each: a short game
        // Two players: red, picked in open(), against the computer.
        open(R.id.vs_computer, R.id.p2CountSelectorParent);
        view(R.id.play_colorSelector).performClick();
        idle(1000);
        assertTrue(screen() instanceof GameFragment);
        assertEquals(app.getString(R.string.robo_1), text(R.id.playerName_topRight)); // yellow, opposite
        Player[] ranked = playToGameOver();
        boolean won = ranked[0].getPlayerColor() == Player.PlayerColor.RED;
        Player me = ranked[won ? 0 : 1];
        // After one game, the completed count is 1, and the win count is 1 only if red ranked
        // first.
        assertEquals(1, GamePreferences.getInstance().getCompletedGames(app));
        assertEquals(won ? 1 : 0, GamePreferences.getInstance().getWinCount(app));
        if (me.getBaseTokens().length == 0) assertTrue(GamePreferences.getInstance().isFirstSixAchieved()); // a 6 let it out

        // Replay opens a new GameFragment with the same setup. The second finished game raises the
        // completed count to 2.
        view(R.id.replay_gameOver).performClick();
        idle(1000);
        assertTrue(screen() instanceof GameFragment);
        playToGameOver();
        assertEquals(2, GamePreferences.getInstance().getCompletedGames(app));
        view(R.id.home_gameOver).performClick();
        idle(500);
        assertTrue(screen() instanceof HomeFragment);
        // An empty back stack shows that going home replaces the game screens instead of stacking
        // on top of them.
        assertEquals(0, menu.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void localGameKeepsNamesPassesTurnsRemovesAPlayerAndExits() throws Exception {
        prefs.edit().putBoolean("turnskiptimer", true).commit(); // the rule that times turns and lets players be removed
        open(R.id.local_mode, R.id.p3CountSelectorParent);
        ((EditText) view(R.id.p1SelectorName)).setText("Ana");
        ((EditText) view(R.id.p2SelectorName)).setText("Bo 2");
        ((EditText) view(R.id.p3SelectorName)).setText("Cy");
        view(R.id.play_colorSelector).performClick();
        idle(1000);
        assertEquals("Ana", text(R.id.playerName_bottomLeft));
        assertEquals("Bo 2", text(R.id.playerName_topLeft)); // green
        assertEquals("Cy", text(R.id.playerName_topRight)); // yellow
        assertEquals(View.VISIBLE, view(R.id.dice_bottom_left_parent).getVisibility());

        // Waits up to 40 s without rolling. The loop stops once green's top-left dice becomes
        // visible.
        playUntil(R.id.dice_top_left_parent, false, 40); // red does not roll: after 15 s the turn is green's
        // A long press on green's avatar opens RemovePlayerDialog. Confirming it hides green's
        // seat and hands the turn to yellow.
        view(R.id.playerDp_top_left).performLongClick();
        idle(100);
        Dialog remove = ShadowDialog.getLatestDialog();
        assertTrue(remove instanceof RemovePlayerDialog);
        remove.findViewById(R.id.yes_removePlayerDialog).performClick();
        idle(100);
        assertEquals(View.GONE, view(R.id.parent_top_left).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.dice_top_right_parent).getVisibility()); // yellow's turn

        // Back during a game opens ExitDialog. Its sound toggle writes to GamePreferences at once,
        // and "no" closes the dialog with the game still on screen.
        menu.onBackPressed();
        idle(100);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog);
        exit.findViewById(R.id.soundonoff).performClick();
        assertFalse(GamePreferences.getInstance().isSoundOn());
        exit.findViewById(R.id.no_exitDialog).performClick();
        assertFalse(exit.isShowing());
        assertTrue(screen() instanceof GameFragment);
        // The second back press followed by "yes" leaves the game for the home screen.
        menu.onBackPressed();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_exitDialog).performClick();
        idle(500);
        assertTrue(screen() instanceof HomeFragment);

        // Reopening local mode shows the names typed before the game, so they are kept after
        // leaving it.
        view(R.id.local_mode).performClick();
        idle(200);
        assertEquals("Bo 2", text(R.id.p2SelectorName));
        assertEquals("Cy", text(R.id.p3SelectorName));
    }

    private int checked(int group) {
        RadioGroup g = (RadioGroup) view(group);
        return g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId())); // 0 blue, 1 red, 2 green, 3 yellow
    }

    @Test
    public void threePlayersColoursFollowEachChoiceEvenWhenASeatKeepsItsColour() throws Exception {
        // Trace: the seats start at red, green and yellow (indices 1, 2, 3). Seat 3 then takes
        // blue (0) while seats 1 and 2 are unchanged.
        open(R.id.local_mode, R.id.p3CountSelectorParent); // red, green, yellow
        ((RadioButton) ((RadioGroup) view(R.id.p3SelectorGroup)).getChildAt(0)).performClick(); // seat 3 blue: seats 1 and 2 keep red and green
        assertEquals(1, checked(R.id.p1SelectorGroup));
        assertEquals(2, checked(R.id.p2SelectorGroup));
        ((RadioButton) ((RadioGroup) view(R.id.p1SelectorGroup)).getChildAt(3)).performClick(); // seat 1 yellow
        assertEquals(0, checked(R.id.p2SelectorGroup));
        assertEquals(1, checked(R.id.p3SelectorGroup));
        view(R.id.play_colorSelector).performClick();
        idle(1000);
        // players[0] is seat one, which now starts the game as yellow.
        Player[] players = new Gson().fromJson(new JSONObject(screen().getArguments().getString("data")).getString("players"), Player[].class);
        assertEquals(Player.PlayerColor.YELLOW, players[0].getPlayerColor());
        // The game is exited through the dialog before the test ends.
        menu.onBackPressed();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_exitDialog).performClick();
        idle(500);
    }

    @Test
    public void screensWithoutAFragmentOrPlayersOpenWithoutCrashing() throws Exception {
        menu = Robolectric.buildActivity(LudoMenu.class).setup().get();
        // The screen numbers are passed straight to ScreenNavigator. 6 with "{}" ends on the home
        // screen. 7 and 8, given only playerCount 2 and no players array, still open their
        // game-over fragments with the second player slot shown.
        ScreenNavigator.getInstance().showScreen(menu, 6, true, "six", "{}");
        idle(500);
        assertTrue(screen() instanceof HomeFragment);
        ScreenNavigator.getInstance().showScreen(menu, 7, true, "gameOverScreen", new JSONObject().put("playerCount", 2).toString());
        idle(500);
        assertTrue(screen() instanceof GameOverFragment);
        assertEquals(View.VISIBLE, view(R.id.p2_gameOver).getVisibility());
        ScreenNavigator.getInstance().showScreen(menu, 8, true, "gameOverScreen", new JSONObject().put("playerCount", 2).toString());
        idle(500);
        assertTrue(screen() instanceof MultiplayerGameOverFragment);
        assertEquals(View.VISIBLE, view(R.id.p2_gameOver).getVisibility());
    }

    @Test
    public void tutorialArgsShowTheIntroAndItsFirstHint() throws Exception {
        menu = Robolectric.buildActivity(LudoMenu.class).setup().get();
        // One local human and one AI player are serialised with Gson into the "players" field the
        // game screen reads.
        Player[] players = {Player.generateNewPlayer(4, Player.PlayerType.NORMAL, Player.PlayerColor.RED, "Me", "avtar8"),
                Player.generateNewPlayer(4, Player.PlayerType.AI, Player.PlayerColor.YELLOW, "Bot", "robo_avtar3")};
        // With isTutorial true, the game shows TutorialIntroDialog. Its start button reveals the
        // tutorial message box with non-empty text.
        ScreenNavigator.getInstance().showScreen(menu, 5, true, "game",
                new JSONObject().put("players", new Gson().toJson(players)).put("isTutorial", true).toString());
        idle(1000);
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro instanceof TutorialIntroDialog);
        intro.findViewById(R.id.start_tutorialIntroDialog).performClick();
        idle(100);
        assertEquals(View.VISIBLE, view(R.id.tutorialMsgParent_game).getVisibility());
        assertFalse(text(R.id.text_tutorialMessageDialog).isEmpty());
        menu.onBackPressed();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_exitDialog).performClick();
        idle(500);
    }
}
