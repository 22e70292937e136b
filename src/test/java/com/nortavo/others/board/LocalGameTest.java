/*
 * Tests the local board engine without showing a screen. newGame fills the static cell-layout map
 * that the board reads, adds the players, records every move reported to onMove, and gives the
 * roll to index 0. roll calls playTurn until the engine's random dice shows the wanted face. play
 * applies that face's move for one token and passes the first recorded listener move to
 * revertMove. The tests then check token cells, move types, whose turn it is, and how often each
 * face comes up. tearDown clears the static map after each test.
 */
package com.nortavo.others.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.nortavo.multiplayer.GameFragment;
import com.nortavo.others.localmo.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the local games rest on, played on the engine the game screen drives (default rule
 * settings: a 6 brings a token out and gives another roll, as do a capture and a token home).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalGameTest {

    /**
     * Filled by the listener and emptied by play one entry at a time, oldest first.
     */
    private final List<Move> captures = new ArrayList<>();
    private LocalGame game;

    private LocalGame newGame(Player... players) {
        // A new map per test; since tearDown sets it to null, the board can only be built between
        // newGame and the end of a test.
        GameFragment.cellLayouts = new HashMap<>(); // the board reads each base cell's view
        // Sixteen entries, 77 to 92; after a capture the capture test expects the first of them,
        // 77.
        for (int i = 77; i <= 92; i++) GameFragment.cellLayouts.put(i, new LinearLayout(RuntimeEnvironment.getApplication()));
        game = new LocalGame(false);
        for (Player player : players) game.addPlayer(player);
        game.setListener(new BoardListener() {
            public void onMove(Move move) { captures.add(move); }
            public void onPlayerTurn(Player player, boolean moveAgain) { }
        });
        // Gives the turn to index 0. In the turn-order test that is red even though blue was added
        // first, so indexes follow colour order, not addPlayer order.
        game.applyRoll(0);
        return game;
    }

    private static Player player(Player.PlayerColor color) {
        // Every test player made here is NORMAL and named after its colour.
        return Player.generateNewPlayer(4, Player.PlayerType.NORMAL, color, color.name(), "avtar8");
    }

    @After
    public void tearDown() {
        // Clears the static map so views built for this test don't carry into the next one.
        GameFragment.cellLayouts = null;
    }

    /** Rolls the game's own dice until the face comes up. */
    private void roll(int face) {
        // Always runs at least one playTurn, even if the face already shows. The loop has no
        // bound, so it relies on the wanted face eventually coming up.
        do game.playTurn(); while (game.getDiceValue() != face);
    }

    /** Plays the rolled move of one token as the game screen does, a capture sending the other token home. */
    private Move play(Player player, int token) {
        // Token numbers are 1-based and are matched against the board field index. If no move
        // belongs to the token, the method returns null.
        for (Move move : game.getMoves(player)) {
            if (move.getBoardField().getIndex() != token) continue;
            game.applyMove(move, player);
            // Only one recorded move is consumed per play; for a KILL this puts the captured token
            // back in base, so the capture test then sees red on 77 with four base tokens.
            if (!captures.isEmpty()) game.revertMove(captures.remove(0));
            return move;
        }
        return null;
    }

    private static int cell(Player player, int token) {
        // Token 1 reads array slot 0.
        return player.getTokens()[token - 1].getTargetIndex();
    }

    @Test
    public void onlyTheSpawnValueBringsATokenOutOfBaseOntoItsEntry() {
        Player red = player(Player.PlayerColor.RED);
        newGame(red, player(Player.PlayerColor.GREEN));
        roll(5);
        // While every red token is in base, a 5 offers only UNMOVABLE moves.
        for (Move move : game.getMoves(red)) assertEquals(Move.MoveType.UNMOVABLE, move.getType());
        roll(6);
        // SPAWN puts the token on cell 1, red's entry, and leaves three tokens in base.
        assertEquals(Move.MoveType.SPAWN, play(red, 1).getType());
        assertEquals(1, cell(red, 1));
        assertEquals(3, red.getBaseTokens().length);
    }

    @Test
    public void aSafeCellIsSharedButElsewhereALandingCapturesAndEarnsAnotherRoll() {
        Player red = player(Player.PlayerColor.RED), green = player(Player.PlayerColor.GREEN);
        newGame(red, green);
        // Spawn to 1, then two 6s: 1 + 6 + 6 = 13.
        for (int i = 0; i < 3; i++) { roll(6); play(red, 1); } // red on 13
        roll(6); play(green, 1); // green on its entry, 14
        // A 1 takes red from 13 to 14, green's entry; the asserts show the tokens share the cell
        // and no KILL occurs.
        roll(1);
        assertNotEquals(Move.MoveType.KILL, play(red, 1).getType());
        assertEquals(14, cell(red, 1));
        assertEquals(14, cell(green, 1));
        assertFalse(red.isEnemyKill());
        // 14 + 6 = 20.
        roll(6); play(red, 1); // red on 20
        // Hands the turn straight to green, so green's 6 takes it from 14 to 20, onto red.
        game.applyRoll(game.indexOfPlayer(Player.PlayerColor.GREEN));
        roll(6);
        assertEquals(Move.MoveType.KILL, play(green, 1).getType());
        assertEquals(20, cell(green, 1));
        assertEquals(77, cell(red, 1)); // back in a free base cell
        assertEquals(4, red.getBaseTokens().length);
        // A capture keeps the turn: after checkTurnEnd green is still current.
        game.checkTurnEnd();
        assertSame(green, game.getCurrentPlayer());
    }

    @Test
    public void homeTakesTheExactCountAndEarnsAnotherRoll() {
        Player red = player(Player.PlayerColor.RED);
        newGame(red, player(Player.PlayerColor.GREEN));
        // The first 6 only spawns; the other nine add 9 × 6 = 54, so 1 + 54 = 55.
        for (int i = 0; i < 10; i++) { roll(6); play(red, 1); } // out on 1, then 54 steps: 55
        assertEquals(55, cell(red, 1));
        // 55 + 3 = 58 would pass 57, so the move is UNMOVABLE and the token stays on 55.
        roll(3);
        assertEquals(Move.MoveType.UNMOVABLE, play(red, 1).getType());
        assertEquals(55, cell(red, 1));
        // 55 + 2 = 57, the exact home cell.
        roll(2);
        assertEquals(Move.MoveType.HOME, play(red, 1).getType());
        assertEquals(57, cell(red, 1));
        assertEquals(1, red.getHomeTokens().length);
        // Reaching home keeps the turn with red.
        game.checkTurnEnd();
        assertSame(red, game.getCurrentPlayer());
    }

    @Test
    public void turnsGoRoundInColourOrderAndASixRollsAgainUpToThreeRolls() {
        Player red = player(Player.PlayerColor.RED), yellow = player(Player.PlayerColor.YELLOW), blue = player(Player.PlayerColor.BLUE);
        newGame(blue, yellow, red);
        // Added as blue, yellow, red, yet red starts and play goes yellow, blue, red.
        assertSame(red, game.getCurrentPlayer());
        for (Player next : new Player[]{yellow, blue, red}) {
            roll(4);
            game.checkTurnEnd();
            assertSame(next, game.getCurrentPlayer());
        }
        // Each six is recorded with addDiceRoll; red keeps the turn after the first two, and the
        // third consecutive six passes it to yellow.
        for (int i = 0; i < 3; i++) {
            roll(6);
            game.addDiceRoll();
            game.checkTurnEnd();
            assertSame(i < 2 ? red : yellow, game.getCurrentPlayer());
        }
    }

    @Test
    public void theComputerMayCaptureBeforeTheHumanHasRolled() {
        Player red = Player.generateNewPlayer(4, Player.PlayerType.AI, Player.PlayerColor.RED, "RED", "avtar8");
        Player green = Player.generateNewPlayer(4, Player.PlayerType.AI, Player.PlayerColor.GREEN, "GREEN", "avtar8");
        // Red and green are AI players; the NORMAL blue player plays last and never rolls in this
        // test.
        newGame(red, green, player(Player.PlayerColor.BLUE)); // the human plays last and has not rolled
        // Spawn to 1, then three 6s: 1 + 18 = 19.
        for (int i = 0; i < 4; i++) { roll(6); play(red, 1); } // red on 19
        roll(6); play(green, 1); // green on its entry, 14
        // Green, on 14, rolls a 5 and lands on 19, capturing red.
        game.applyRoll(game.indexOfPlayer(Player.PlayerColor.GREEN));
        roll(5);
        assertEquals(Move.MoveType.KILL, play(green, 1).getType());
        assertEquals(19, cell(green, 1));
    }

    @Test
    public void theRollOfAPlayerWithNoTokenOutFavoursTheSpawnValueTwoToOne() {
        newGame(player(Player.PlayerColor.RED), player(Player.PlayerColor.GREEN));
        // Size 7 so that the index equals the face; slot 0 is never counted.
        int[] faces = new int[7];
        // All tokens stay in base, because these rolls are never played.
        for (int i = 0; i < 3500; i++) {
            game.playTurn();
            faces[game.getDiceValue()]++;
        }
        // With a six weighted two to one against each other face, 3500 rolls split into sevenths
        // of 500: 1000 sixes and 500 of each other face. The bounds are more than 850 for sixes
        // and 400 to 600 for the rest.
        assertTrue("sixes " + faces[6], faces[6] > 850); // 1000 expected
        for (int face = 1; face < 6; face++) assertTrue(face + ": " + faces[face], faces[face] > 400 && faces[face] < 600);
    }
}
