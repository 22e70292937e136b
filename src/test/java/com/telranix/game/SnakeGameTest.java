/*
 * Plays snake and ladder from start to finish through the real menu activity. startGame taps from
 * home through mode and player selection into the game fragment. roll lets the current seat roll,
 * then replaces diceValue with the wanted face before the walk plays out. The tests read and set
 * the fragment's position and current-player fields directly, and idle the main looper so
 * animations and delayed turns finish. They check the game-over screens, the saved win and game
 * counts, and the achievements recorded as unlocked. Time moves in single jumps here, not in
 * frame-sized steps.
 */
package com.telranix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.multiplayer.GameOverFragment;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnakeGameTest {
    /**
     * Indexed by seat number 1 to 4, so DICE[g.currentPlayer] is the die of the seat to move; slot
     * 0 is never used.
     */
    private static final int[] DICE = {0, R.id.player1_dice_container, R.id.player2_dice_container,
            R.id.player3_dice_container, R.id.player4_dice_container};
    private LudoMenu menu;

    private Fragment screen() {
        return menu.getSupportFragmentManager().findFragmentById(R.id.screenHolder);
    }

    private void idle(long ms) {
        // One idleFor jump runs everything due within ms at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap(int id) {
        screen().getView().findViewById(id).performClick();
        // 1 s after each tap lets fragment transactions and screen changes finish.
        idle(1000);
    }

    private String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /** Home → snake and ladder → mode → colour selector (count, names) → Play. */
    private SnakeGameFragment startGame(int mode, int count, String... names) {
        menu = Robolectric.buildActivity(LudoMenu.class).setup().get();
        idle(10);
        tap(R.id.snakeAndLadder);
        tap(mode);
        // A count of 0 skips the player-count tap, as the vs-computer path does.
        if (count != 0) tap(count);
        int[] fields = {R.id.p1SelectorName, R.id.p2SelectorName, R.id.p3SelectorName};
        // Fills the name fields in order; callers pass at most three names.
        for (int i = 0; i < names.length; i++) ((EditText) screen().getView().findViewById(fields[i])).setText(names[i]);
        tap(R.id.play_colorSelector);
        return (SnakeGameFragment) screen();
    }

    /** The seat to move rolls (a human by tapping its die, an AI by itself); the die shows value; the walk settles. */
    private void roll(SnakeGameFragment g, int value) {
        // Zeroed so that the wait loop below can tell when a new roll has set it.
        g.diceValue = 0;
        // Only a NORMAL seat has its die tapped; an AI seat rolls without a tap.
        if (g.getPlayer(g.currentPlayer).getPlayerType() == Player.PlayerType.NORMAL) {
            g.getView().findViewById(DICE[g.currentPlayer]).performClick();
        }
        // Waits at most 20 × 100 ms = 2 s for a roll to arrive.
        for (int i = 0; i < 20 && g.diceValue == 0; i++) idle(100);
        // The face that was really rolled is overwritten, so the test chooses every face.
        g.diceValue = value;
        // 500 ms, plus 300 ms per pip, plus 100 ms of slack: a 4 waits 500 + 1200 + 100 = 1800 ms.
        idle(500 + 300 * value + 100);
    }

    @Test
    public void vsComputerGameFromHomeToGameOverThenReplayAndExit() {
        SnakeGameFragment g = startGame(R.id.vs_computer, 0);
        List<String> unlocked = Games.getAchievementsClient(menu).unlocked;
        unlocked.clear();
        // seat 1: 1 (ladder 2→23); AI: 4; seat 1: five 6s keep the turn, 4 (ladder 57→96); AI: 1 (ladder 6→45); seat 1: 4
        for (int v : new int[]{1, 4, 6, 6, 6, 6, 6, 4, 1}) roll(g, v);
        // In vs-computer games the computer's position is held in position3.
        assertEquals(96, g.position1);
        assertEquals(45, g.position3);
        assertEquals(1, g.currentPlayer);
        // 96 + 4 = 100. The extra die tap comes before the game-over screen shows.
        roll(g, 4);
        g.getView().findViewById(DICE[1]).performClick();      // a tap before the game-over screen shows
        idle(3000);
        assertEquals(100, g.position1);
        assertTrue(screen() instanceof GameOverFragment);
        // Counts back-stack entries named gameOverScreen; exactly one shows that the late tap
        // added no second game-over screen.
        int screens = 0;
        for (int i = 0; i < menu.getSupportFragmentManager().getBackStackEntryCount(); i++) {
            if ("gameOverScreen".equals(menu.getSupportFragmentManager().getBackStackEntryAt(i).getName())) screens++;
        }
        assertEquals(1, screens);
        // Completed games and wins are each 1, and the first-six achievement is recorded once,
        // even though seat 1 rolled five sixes.
        assertEquals(1, GamePreferences.getInstance().getCompletedGames(menu));
        assertEquals(menu.getString(R.string.you), text(R.id.winnerName_2pGameOver));
        assertEquals(1, GamePreferences.getInstance().getWinCount(menu));
        assertEquals(1, Collections.frequency(unlocked, "achievement_first_six"));

        // Replay returns to the colour selector, and the new game puts seat 1 back on 1.
        tap(R.id.replay_gameOver);
        assertTrue(screen() instanceof ColorSelectorFragment);
        tap(R.id.play_colorSelector);
        assertEquals(1, ((SnakeGameFragment) screen()).position1);
        // Back opens the exit dialog; confirming it returns to the snake HomeFragment.
        menu.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_exitDialog).performClick();
        idle(1000);
        assertTrue(screen() instanceof HomeFragment);
        // ludoButton opens the multiplayer package's HomeFragment, a different class with the same
        // simple name.
        tap(R.id.ludoButton);
        assertTrue(screen() instanceof com.nortavo.multiplayer.HomeFragment);
    }

    @Test
    public void computerFinishingFirstIsShownAsWinnerAndHomeReturnsToSnakeHome() {
        SnakeGameFragment g = startGame(R.id.vs_computer, 0);
        // With the computer on 95, seat 1 rolls 2 (1 to 3) and the computer rolls 5, landing
        // exactly on 100.
        g.position3 = 95;
        roll(g, 2);
        roll(g, 5);
        idle(1000);
        assertEquals(3, g.position1);
        assertTrue(screen() instanceof GameOverFragment);
        assertEquals(menu.getString(R.string.robo_1), text(R.id.winnerName_2pGameOver));
        assertEquals(menu.getString(R.string.wins), text(R.id.winTextP2));
        // A computer win counts as a completed game but not as a win.
        assertEquals(0, GamePreferences.getInstance().getWinCount(menu));
        assertEquals(1, GamePreferences.getInstance().getCompletedGames(menu));
        tap(R.id.home_gameOver);
        assertTrue(screen() instanceof HomeFragment);
        // Going home leaves a single back-stack entry.
        assertEquals(1, menu.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void localGameTurnsExactHundredSnakesAndFinishOrder() {
        SnakeGameFragment g = startGame(R.id.local_mode, R.id.p3CountSelectorParent, "Ana", "Ben", "Cy");
        // Three local seats start near the end, on 99, 90 and 96.
        g.position1 = 99;
        g.position2 = 90;
        g.position3 = 96;
        // 99 + 1 = 100, so seat 1 is finished and the turn moves to seat 2.
        roll(g, 1);                       // seat 1 reaches 100 first
        assertEquals(2, g.currentPlayer);
        roll(g, 2);
        assertEquals(3, g.currentPlayer);
        roll(g, 5);                       // 101 overshoots: stays, turn passes over finished seat 1
        assertEquals(96, g.position3);
        assertEquals(2, g.currentPlayer);
        roll(g, 6);                       // 98 is a snake head; a 6 keeps the turn
        assertEquals(40, g.position2);
        assertEquals(2, g.currentPlayer);
        // Seat 2 rolls 1 (40 to 41); then seat 3 rolls 4 from 96 to 100, which ends the game.
        roll(g, 1);
        roll(g, 4);                       // seat 3 finishes second, the game is over
        idle(1000);
        assertTrue(screen() instanceof GameOverFragment);
        // Seat 1 is shown as the winner and Cy as first runner-up; only seat 1's win is counted.
        assertEquals(menu.getString(R.string.you), text(R.id.winnerName_3pGameOver));
        assertEquals("Cy", text(R.id.name_firstRunnerUp_3pGameOver));
        assertEquals(1, GamePreferences.getInstance().getWinCount(menu));
    }

    @Test
    public void namesSurviveRecreationWhenAFieldIsRefused() {
        ActivityController<LudoMenu> app = Robolectric.buildActivity(LudoMenu.class).setup();
        menu = app.get();
        // Ben is saved as the P2 name before the selector opens.
        GamePreferences.getInstance().setP2Name(menu, "Ben");
        idle(10);
        tap(R.id.snakeAndLadder);
        tap(R.id.local_mode);
        // The activity is recreated on the colour selector, and menu is fetched again from the new
        // instance.
        app.recreate();
        menu = app.get();
        idle(1000);
        EditText p1 = screen().getView().findViewById(R.id.p1SelectorName);
        String shown = p1.getText().toString();
        // Both names contain an underscore. The asserts show that seat 1 keeps the name shown
        // before the edit, the second player, read here as seat 3, keeps Ben, and the saved P2
        // name stays Ben.
        p1.setText("Ann_1");
        ((EditText) screen().getView().findViewById(R.id.p2SelectorName)).setText("Bo_b");
        tap(R.id.play_colorSelector);
        SnakeGameFragment g = (SnakeGameFragment) screen();
        assertEquals(shown + "|Ben", g.getPlayer(1).getName() + "|" + g.getPlayer(3).getName());
        assertEquals("Ben", GamePreferences.getInstance().getP2Name(menu));
    }

    @Test
    public void leavingWhileTheComputersMoveSettlesReturnsHome() {
        final SnakeGameFragment g = startGame(R.id.vs_computer, 0);
        // After seat 1's 3, waits for the computer's roll and forces a 4, so the computer walks
        // from 1 to 5.
        roll(g, 3);
        g.diceValue = 0;
        for (int i = 0; i < 20 && g.diceValue == 0; i++) idle(100);
        g.diceValue = 4;
        // the computer's last step is taken; the settle comes 300 ms later
        final Handler main = new Handler(Looper.getMainLooper());
        // Polls every 10 ms until position3 reaches 5, then presses back and confirms the exit
        // before the 300 ms settle.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (g.position3 < 5) {
                    main.postDelayed(this, 10);
                    return;
                }
                menu.onBackPressed();
                ShadowDialog.getLatestDialog().findViewById(R.id.yes_exitDialog).performClick();
            }
        });
        idle(3000);
        // The computer's position stays 5 and the screen is the snake HomeFragment.
        assertEquals(5, g.position3);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void theComputersSixIsNotTheFirstSixAchievement() {
        SnakeGameFragment g = startGame(R.id.vs_computer, 0);
        List<String> unlocked = Games.getAchievementsClient(menu).unlocked;
        unlocked.clear();
        // Seat 1 rolls 1; the computer then rolls 6, from 1 to 7, and no achievement is recorded
        // as unlocked.
        roll(g, 1);
        roll(g, 6);                       // the computer rolls a 6
        assertEquals(7, g.position3);
        assertEquals(Collections.emptyList(), unlocked);
    }
}
