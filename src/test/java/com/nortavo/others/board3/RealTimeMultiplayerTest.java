/*
 * Tests online play through the Firebase Realtime Database. Several Peer clients share one menu
 * activity, create, join, start and leave rooms, and Peer.read checks the stored room and game
 * nodes directly. Other tests drive PlayerPieces alone from an all-in-base board to check
 * captures, the home step and the dice weighting. Each action is followed by idle so that database
 * listeners and delayed work run before the asserts. In paired tests, the second client to call
 * startTwoPlayer is asserted to hold seat p2.
 */
package com.nortavo.others.board3;

import static com.nortavo.multiplayer.Peer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.nortavo.game.LudoMenu;
import com.nortavo.multiplayer.Peer;
import com.nortavo.others.board2.Stats;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules online play rests on, between clients of the database stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeMultiplayerTest {

    private static String toast() {
        // Assumes a toast with a custom view holding text_toast has already been shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast)).getText().toString();
    }

    private static Peer join(LudoMenu menu, String code) {
        Peer peer = new Peer(menu);
        // The room id is set to the same code before joinRoom; the 100 ms idle lets the join's
        // database reads and writes and the callbacks finish.
        peer.rtm.setRoomId(code);
        peer.rtm.joinRoom(code);
        idle(100);
        return peer;
    }

    @Test
    public void roomsTakeAnEightDigitCodeAndRefuseMissingStartedAndFullRooms() {
        LudoMenu menu = Peer.startMenu();
        Peer host = new Peer(menu);
        host.rtm.createRoom(1);
        idle(100);
        String code = host.rtm.getRoomId();
        // The id produced by createRoom must be exactly eight decimal digits.
        assertTrue(code, code.matches("[0-9]{8}"));
        // The room node R/<code> holds the creator's uid under p1.
        assertEquals(host.auth.getCurrentUser().getUid(), ((Map<?, ?>) Peer.read("R/" + code)).get("p1"));

        // No room exists under this code. The join is refused with the same toast a started room
        // gives, and no node is created.
        Peer missing = join(menu, "00000000");
        assertTrue(missing.refused);
        assertEquals("Game Already started", toast());
        assertNull(Peer.read("R/00000000"));

        // Seats fill in join order: second gets p2 and fourth gets p4, and fourth's onRoomJoined
        // receives the code.
        Peer second = join(menu, code), third = join(menu, code), fourth = join(menu, code);
        assertEquals(code, fourth.joined);
        Map<?, ?> room = (Map<?, ?>) Peer.read("R/" + code);
        assertEquals(second.auth.getCurrentUser().getUid(), room.get("p2"));
        assertEquals(fourth.auth.getCurrentUser().getUid(), room.get("p4"));
        // A fifth join is refused and the stored room map is left exactly as it was.
        Peer fifth = join(menu, code);
        assertTrue(fifth.refused);
        assertEquals("Room has now been full", toast());
        assertEquals(room, Peer.read("R/" + code));

        // startRoom from a joiner leaves s at 0. After fourth leaves, the creator's startRoom
        // changes s to 2.
        second.rtm.startRoom();
        idle(100);
        assertEquals(0L, ((Map<?, ?>) Peer.read("R/" + code)).get("s"));
        fourth.rtm.leaveRoom();
        idle(100);
        host.rtm.startRoom();
        idle(100);
        assertEquals(2L, ((Map<?, ?>) Peer.read("R/" + code)).get("s"));
        // A join after the start is refused and doesn't take the p4 seat that fourth freed.
        Peer late = join(menu, code);
        assertTrue(late.refused);
        assertFalse(late.auth.getCurrentUser().getUid().equals(((Map<?, ?>) Peer.read("R/" + code)).get("p4")));
    }

    private static Stats inBase() {
        Stats s = new Stats();
        s.setE(77); s.setF(78); s.setG(79); s.setH(80);
        s.setI(85); s.setJ(86); s.setK(87); s.setL(88);
        s.setU("p2"); s.setM("");
        return s;
    }

    /** The engine's move for the piece when it stands on cell at and rolls roll. */
    private static PathStep move(PlayerPieces pieces, int id, int roll) {
        pieces.setDiceRoll(roll);
        // Piece ids start at 5, so id 5 takes the first entry of buildMoves and id 8 the fourth;
        // this relies on the list following piece order.
        return pieces.buildMoves(pieces.getPieces()).get(id - 5);
    }

    @Test
    public void aCaptureSendsThePieceBackToItsBaseAndGivesAnotherTurn() {
        PlayerPieces p2 = new PlayerPieces(2, Player.PlayerColor.GREEN, "p2", 2);
        p2.setPositions(inBase(), true);
        // A 6 from base gives piece 5's entry cell, which is written into I, the field piece 5 is
        // read from.
        int start = move(p2, 5, 6).toCell;
        p2.getPositions().setI(start);
        // From that entry a 3 is a NORMAL step; E, one of the pieces based on 77 to 80, is then
        // placed on its target, and the edited board is loaded again.
        PathStep ahead = move(p2, 5, 3);
        assertEquals(PathStep.StepType.NORMAL, ahead.stepType);
        Stats board = p2.getPositions();
        board.setE(ahead.toCell);
        p2.setPositions(board, false);
        PathStep capture = move(p2, 5, 3);
        assertEquals(PathStep.StepType.KILL, capture.stepType);
        p2.recordMove(capture);
        assertEquals(Integer.valueOf(ahead.toCell), p2.getPositions().getI());
        assertTrue(String.valueOf(p2.getPositions().getE()), p2.getPositions().getE() >= 77 && p2.getPositions().getE() <= 80);
        assertTrue(p2.tryRelease());
    }

    @Test
    public void theSeatThatBringsItsFourTokensHomeWins() {
        LudoMenu menu = Peer.startMenu();
        Peer first = new Peer(menu), second = new Peer(menu);
        // Both clients request a two-player match; the test asserts that second holds p2.
        first.rtm.startTwoPlayer(1);
        second.rtm.startTwoPlayer(1);
        idle(500);
        assertEquals("p2", second.rtm.getMySeat());
        // After first plays a 1, the board that second receives has U set to p2.
        first.play(1);
        idle(200);
        assertEquals("p2", second.board.getU());
        PlayerPieces probe = new PlayerPieces(2, Player.PlayerColor.GREEN, "p2", 2);
        probe.setPositions(inBase(), true);
        // Moves L forward one cell at a time from 1 until a 1 for piece 8 is a HOME step, so
        // beforeHome ends one cell short of home.
        int beforeHome = 1;
        while (move(probe, 8, 1).stepType != PathStep.StepType.HOME) probe.getPositions().setL(++beforeHome);
        int home = move(probe, 8, 1).toCell;
        // Three of second's pieces go onto home and the fourth one cell before it, so second's
        // roll of 1 brings the last piece home and countAtHome reaches 4.
        second.board.setI(home); second.board.setJ(home); second.board.setK(home); second.board.setL(beforeHome);
        second.play(1);
        idle(500);
        // Both clients get a result with W1 set to p2, and the game node's s becomes 4.
        assertEquals("p2", first.finished.getW1());
        assertEquals("p2", second.finished.getW1());
        assertEquals(4L, Peer.read("G/" + second.rtm.getStatus().getId() + "/s"));
    }

    /** Two clients paired by the matchmaking stand-in; first holds p1, second p2. */
    private static Peer[] pair(LudoMenu menu) {
        Peer first = new Peer(menu), second = new Peer(menu);
        first.rtm.startTwoPlayer(1);
        second.rtm.startTwoPlayer(1);
        idle(500);
        assertEquals("p2", second.rtm.getMySeat());
        return new Peer[]{first, second};
    }

    @Test
    public void theMatchRequestTellsModesAndStakesApart() {
        LudoMenu menu = Peer.startMenu();
        Peer two = new Peer(menu), four = new Peer(menu);
        two.rtm.startTwoPlayer(1);
        // Each request is stored under cmd/<uid>; each client's command listener is removed once
        // its request has been read.
        String twoRequest = (String) Peer.read("cmd/" + two.auth.getCurrentUser().getUid());
        two.rtm.removeCommandListener();
        four.rtm.startFourPlayer(3);
        String fourRequest = (String) Peer.read("cmd/" + four.auth.getCurrentUser().getUid());
        four.rtm.removeCommandListener();
        // The request ends with the player count and the method's argument: ~2~1 for
        // startTwoPlayer(1) and ~4~3 for startFourPlayer(3).
        assertTrue(twoRequest, twoRequest.endsWith("~2~1"));
        assertTrue(fourRequest, fourRequest.endsWith("~4~3"));
    }

    @Test
    public void aSeatThatTakesUpTheMatchLateKeepsTheMoveAlreadyMade() {
        LudoMenu menu = Peer.startMenu();
        Peer[] peers = pair(menu);
        peers[0].play(1);
        idle(200);
        String move = "G/" + peers[1].rtm.getStatus().getId() + "/M/";
        // After first's move, M/c under the game node is 1.
        assertEquals(1L, Peer.read(move + "c"));
        // the second seat's match screen is made again and takes the match up from its ticket
        RealTimeMultiplayer resumed = new RealTimeMultiplayer(menu, FirebaseDatabase.getInstance().getReference(), peers[1].auth);
        resumed.setCallback(peers[1]);
        resumed.listenPlayerStatus();
        idle(500);
        assertEquals(1L, Peer.read(move + "c"));
        assertEquals("p2", Peer.read(move + "u"));
        assertEquals("p2", peers[1].board.getU());
    }

    @Test
    public void theMatchGoesOnWhenTheConnectionComesBack() {
        LudoMenu menu = Peer.startMenu();
        Peer[] peers = pair(menu);
        DatabaseReference connected = FirebaseDatabase.getInstance().getReference(".info/connected");
        // .info/connected is set to false and then back to true; after that a move from first must
        // still reach second.
        connected.setValue(false);
        idle(100);
        connected.setValue(true);
        idle(500);
        peers[0].play(1);
        idle(200);
        assertEquals("p2", peers[1].board.getU());
    }

    @Test
    public void theOpeningRollsFavourTheSixByItsWeight() {
        int sixes = 0;
        // 7000 fresh engines from an all-in-base board each roll once. A six weighted two to one
        // against each other face gives 7000 × 2/7 = 2000 expected sixes, and the assert allows
        // 150 either way.
        for (int i = 0; i < 7000; i++) {
            PlayerPieces pieces = new PlayerPieces(0, Player.PlayerColor.RED, "p1", 2);
            pieces.setPositions(inBase(), false);
            pieces.playTurn();
            if (pieces.getDiceRoll() == 6) sixes++;
        }
        assertEquals(2000, sixes, 150);
    }
}
