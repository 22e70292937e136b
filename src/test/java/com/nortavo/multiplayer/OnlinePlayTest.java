/*
 * Runs two online clients in one Robolectric process: the LudoMenu activity under test and a Peer
 * that plays the other seat through its rtm field. The Peer also exposes what it received in
 * fields such as status, joined, board, chat and finished. Peer's static helpers start the menu,
 * click views, advance the main looper and read stored values by path. Peer.started holds the
 * running activity controller, which closeTheApp tears down after every test. quickMatch and
 * noOpponent script the path from the home screen through the fee dialog. board and playTurn reach
 * into MultiplayerGameFragment's private gameState by reflection to read and play the positions.
 * The tests cover pairing, private rooms, moves, chat, prizes, restoring from saved state,
 * timed-out turns and refused joins.
 */
package com.nortavo.multiplayer;

import static com.nortavo.multiplayer.Peer.click;
import static com.nortavo.multiplayer.Peer.idle;
import static com.nortavo.multiplayer.Peer.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.nortavo.game.LudoMenu;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.customViews.LowPointDialog;
import com.nortavo.queen.game.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Online play between two clients on the database stand-in: the app (LudoMenu) and a Peer. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {

    /** A game left running would tick on (its java.util.Timer posts to the shared main looper) into later tests. */
    @After
    public void closeTheApp() {
        // pause, stop and destroy take the activity down in lifecycle order. Clearing started
        // keeps a later test that never sets it from tearing the same controller down again.
        if (Peer.started != null) Peer.started.pause().stop().destroy();
        Peer.started = null;
    }

    /** Home → multiplayer → a 500 fee: the lobby searches; the peer's request pairs them. */
    private MultiplayerGameFragment quickMatch(LudoMenu menu, Peer peer) {
        click(menu.findViewById(R.id.screenHolder), R.id.multiPlayer_mode);
        // The fee dialog is the latest one shown. Tapping point_500 puts the lobby in
        // gameViewHolder as a child fragment of the current screen rather than as a new screen.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.point_500);
        Fragment lobby = screen(menu).getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        assertTrue(lobby instanceof QuickMatchFragment);
        assertEquals(menu.getString(R.string.searching), ((TextView) lobby.getView().findViewById(R.id.opponent_1_Name_quickGame)).getText().toString());
        // The peer's request completes the pairing. The one-second idle lets the lobby swap itself
        // for the game, and the cast fails if any other child fragment is there.
        peer.rtm.startTwoPlayer(1);
        idle(1000);
        return (MultiplayerGameFragment) screen(menu).getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
    }

    @Test
    public void quickMatchPairsTheTwoClientsAndSpendsTheFeeOnce() {
        LudoMenu menu = Peer.startMenu();
        // Trace of the balance: the start of 100 plus 900 gives 1000, and the 500 fee leaves the
        // 500 asserted at the end.
        GamePreferences.getInstance().addRewardPoints(900);
        Peer peer = new Peer(menu);
        MultiplayerGameFragment game = quickMatch(menu, peer);
        assertNotNull(game);
        // Once paired, the peer's status is 2, its seat is p2, and the value stored at G/<id>/s
        // reads 2.
        assertEquals(Integer.valueOf(2), peer.status);
        assertEquals("p2", peer.rtm.getMySeat());
        assertEquals(2L, Peer.read("G/" + peer.rtm.getStatus().getId() + "/s"));
        assertEquals("p1", peer.board.getU());
        // The balance still reads 500 after the peer has played, so the fee is taken once at
        // pairing and not again on later turns.
        peer.play(3);
        idle(1000);
        assertEquals(500, GamePreferences.getInstance().getRewardPoints());
    }

    @Test
    public void fourPlayersChosenSearchInTheFourPlayerLobby() {
        LudoMenu menu = Peer.startMenu();
        GamePreferences.getInstance().addRewardPoints(900);
        // The four-player option is switched on so that the count dialog offers selector_4p,
        // followed by its own play button before the fee dialog.
        GamePreferences.getInstance().setShow4POption(true);
        click(menu.findViewById(R.id.screenHolder), R.id.multiPlayer_mode);
        Dialog count = ShadowDialog.getLatestDialog();
        click(count.getWindow().getDecorView(), R.id.selector_4p);
        click(count.getWindow().getDecorView(), R.id.play_playerCountSelector);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.point_500);
        Fragment lobby = screen(menu).getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        assertTrue(lobby instanceof QuickMatchFragment);
        // The lobby shows "searching" in the third opponent slot, which shows that the four-player
        // lobby was chosen.
        assertEquals(menu.getString(R.string.searching), ((TextView) lobby.getView().findViewById(R.id.opponent_3_Name_quickGame)).getText().toString());
    }

    @Test
    public void createAsksForTheLobbyTheChallengeScreenWasOpenedWith() throws Exception {
        LudoMenu menu = Peer.startMenu();
        // Screen 4 is opened with lobbyName lobby2. Create then passes that name on unchanged in
        // MultiplayerFragment's arguments.
        ScreenNavigator.getInstance().showScreen(menu, 4, true, "challengeModeScreen", "{\"lobbyName\":\"lobby2\",\"challenge_mode\":true,\"bettingcoins\":100}");
        idle(200);
        click(screen(menu).getView(), R.id.createRoom_challengeFragment);
        assertTrue(screen(menu) instanceof MultiplayerFragment);
        assertEquals("lobby2", new org.json.JSONObject(screen(menu).getArguments().getString("data")).getString("lobbyName"));
    }

    @Test
    public void aPrivateRoomIsCreatedJoinedByCodeAndStartedByTheHost() {
        LudoMenu menu = Peer.startMenu();
        GamePreferences.getInstance().addRewardPoints(900);
        click(menu.findViewById(R.id.screenHolder), R.id.challenge_mode);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.point_500);
        assertTrue(screen(menu) instanceof ChallengeFragment);
        click(screen(menu).getView(), R.id.createRoom_challengeFragment);
        Dialog host = ShadowDialog.getLatestDialog();
        String code = ((TextView) host.findViewById(R.id.roomId_hostDialog)).getText().toString();
        // The room code is exactly eight digits. Its stored record at R/<code> starts with s at 0
        // and n at 4, and the start button stays hidden while the host is alone.
        assertTrue(code, code.matches("[0-9]{8}"));
        java.util.Map<?, ?> room = (java.util.Map<?, ?>) Peer.read("R/" + code);
        assertEquals(0L, room.get("s"));
        assertEquals(4L, room.get("n"));
        assertEquals(android.view.View.GONE, host.findViewById(R.id.startGame_hostDialog).getVisibility());

        Peer peer = new Peer(menu);
        // The peer joins by code. joined echoes the code, while status stays null until the host
        // starts the game.
        peer.rtm.setRoomId(code);
        peer.rtm.joinRoom(code);
        idle(500);
        assertEquals(code, peer.joined);
        assertEquals(null, peer.status);
        // Copy puts the code on the clipboard. Share starts a chooser whose wrapped intent carries
        // the invite text.
        click(host.getWindow().getDecorView(), R.id.copy_hostDialog);
        assertEquals(code, ((android.content.ClipboardManager) menu.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        click(host.getWindow().getDecorView(), R.id.share_hostDialog);
        android.content.Intent share = org.robolectric.Shadows.shadowOf(menu).getNextStartedActivity();
        String text = ((android.content.Intent) share.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getStringExtra(android.content.Intent.EXTRA_TEXT);
        // The link is the third line of the shared text, and its query carries roomId and roomFee.
        android.net.Uri link = android.net.Uri.parse(text.split("\n")[2]);
        assertEquals(code, link.getQueryParameter("roomId"));
        assertEquals("500", link.getQueryParameter("roomFee"));
        // Starting sets the record's s to 2 and gives the peer status 2 with the room code as its
        // match key. The fee is charged once: 1000 − 500 = 500.
        click(host.getWindow().getDecorView(), R.id.startGame_hostDialog);
        idle(1000);
        assertEquals(2L, ((java.util.Map<?, ?>) Peer.read("R/" + code)).get("s"));
        assertEquals(Integer.valueOf(2), peer.status);
        assertEquals(code, peer.rtm.getMatchKey());
        assertEquals("p1", peer.board.getU());
        assertNotNull(screen(menu).getChildFragmentManager().findFragmentById(R.id.gameViewHolder));
        assertEquals(500, GamePreferences.getInstance().getRewardPoints());

        // A second activity opened from the invite link with ACTION_VIEW shows ChallengeDialog
        // naming the 500 fee. It is torn down here because closeTheApp only knows Peer.started.
        org.robolectric.android.controller.ActivityController<LudoMenu> invited = org.robolectric.Robolectric.buildActivity(LudoMenu.class, new android.content.Intent(android.content.Intent.ACTION_VIEW, link)).setup();
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite instanceof com.nortavo.game.customViews.ChallengeDialog && invite.isShowing());
        assertTrue(((TextView) invite.findViewById(R.id.challengeMsg_challengedDialog)).getText().toString().contains("500"));
        invited.pause().stop().destroy();
    }

    private static com.nortavo.others.board2.Stats board(MultiplayerGameFragment game) throws Exception {
        // Reads the private field gameState by name, so renaming that field makes every test using
        // board() fail with NoSuchFieldException.
        java.lang.reflect.Field f = MultiplayerGameFragment.class.getDeclaredField("gameState");
        f.setAccessible(true);
        return ((com.nortavo.others.board3.PlayerPieces) f.get(game)).getPositions();
    }

    private static String pieces(com.nortavo.others.board2.Stats b) {
        // Joins the eight getters into one string so that two boards compare in a single
        // assertEquals; a difference in any getter shows up as unequal strings.
        return b.getU() + " " + b.getE() + "," + b.getF() + "," + b.getG() + "," + b.getH() + " " + b.getI() + "," + b.getJ() + "," + b.getK() + "," + b.getL();
    }

    /** The app's player takes its turn by taps: the dice, then its first token (a choice waits for it, as with two tokens on one cell). */
    private static void playTurn(MultiplayerGameFragment game) throws Exception {
        // Plays at most six rounds and stops as soon as getU() is no longer "p1". The cap keeps a
        // turn that never passes from hanging the test.
        for (int i = 0; i < 6 && "p1".equals(board(game).getU()); i++) {
            click(game.getView(), R.id.dice_bottom_left_parent);
            idle(600);
            // cellLocations gives window coordinates for getE()'s value. Subtracting the board
            // view's own window position turns them into view-local coordinates, and +2 keeps the
            // tap inside the cell.
            int[] at = MultiplayerGameFragment.cellLocations.get(board(game).getE());
            android.view.View boardView = (android.view.View) game.getView().findViewById(R.id.drawingArea);
            // The touch goes to the last child of drawingArea, the top-most view on the board.
            boardView = ((android.view.ViewGroup) boardView).getChildAt(((android.view.ViewGroup) boardView).getChildCount() - 1);
            int[] origin = new int[2];
            boardView.getLocationInWindow(origin);
            float x = at[0] - origin[0] + 2, y = at[1] - origin[1] + 2;
            // A DOWN and UP pair at the same point with time 0 forms the tap. The 1500 ms idle
            // then lets the move play out before the loop checks the turn.
            boardView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            boardView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
            idle(1500);
        }
    }

    @Test
    public void theMatchCarriesDiceMovesChatAndProfilesAndPaysTheWinner() throws Exception {
        LudoMenu menu = Peer.startMenu();
        GamePreferences.getInstance().addRewardPoints(900);
        Peer peer = new Peer(menu);
        MultiplayerGameFragment game = quickMatch(menu, peer);
        idle(1000);
        playTurn(game);
        // After the app's turn, getU() reads p2 on both sides and both boards print the same, so
        // the move reached the peer.
        assertEquals("p2", peer.board.getU());
        assertEquals(pieces(peer.board), pieces(board(game)));
        // The peer's 6 keeps getU() at p2 and its 4 hands it back to p1. After each move the two
        // boards still print the same.
        peer.play(6);
        idle(500);
        assertEquals(pieces(peer.board), pieces(board(game)));
        assertEquals("p2", board(game).getU());
        assertTrue(board(game).getI() < 77);
        peer.play(4);
        idle(500);
        assertEquals(pieces(peer.board), pieces(board(game)));
        assertEquals("p1", board(game).getU());

        click(game.getView(), R.id.chatMenuIcon_game);
        android.support.v7.widget.RecyclerView messages = (android.support.v7.widget.RecyclerView) game.getView().findViewById(R.id.messageGrid_game);
        // Tapping the first preset message sends slot m1 with text "1". Incoming keys count from
        // one, so the peer's "3" shows messages[2], and "22" shows in the emoji view.
        messages.getLayoutManager().findViewByPosition(0).performClick();
        idle(200);
        assertEquals("m1", peer.chatSlot);
        assertEquals("1", peer.chat);
        peer.rtm.sendChat("3");
        idle(200);
        assertEquals(android.view.View.VISIBLE, game.getView().findViewById(R.id.topRightChatParent_game).getVisibility());
        assertEquals(menu.getResources().getStringArray(R.array.messages)[2], ((TextView) game.getView().findViewById(R.id.textMessage_topRight)).getText().toString());
        peer.rtm.sendChat("22");
        idle(200);
        assertEquals(android.view.View.VISIBLE, game.getView().findViewById(R.id.emojiMessage_topRight).getVisibility());

        click(game.getView(), R.id.coinPile_game);
        Dialog coins = ShadowDialog.getLatestDialog();
        assertTrue(coins instanceof com.nortavo.game.customViews.CoinDistributionDialog);
        // The coin pile opens CoinDistributionDialog with the first-rank share of 200 for this
        // match.
        assertEquals("1st Rank : 200", ((TextView) coins.findViewById(R.id.winner1Text__coinDistributionDialog)).getText().toString());
        coins.dismiss();

        click(game.getView(), R.id.playerDp_top_right);
        Dialog profile = ShadowDialog.getLatestDialog();
        assertTrue(profile.isShowing());
        // Tapping the opponent's avatar opens a profile titled with the name from
        // loadUserData().getN(). The dialog manager's dismissDialog then closes it.
        assertEquals(GamePreferences.getInstance().loadUserData().getN(), org.robolectric.Shadows.shadowOf((android.app.AlertDialog) profile).getTitle().toString());
        menu.getDialogManager().dismissDialog();
        assertTrue(!profile.isShowing());

        // The peer leaving the match records w1 as p1 under G/<id>/O/W. The app then shows its
        // game-over screen with isCurrentPlayerWinner true.
        peer.rtm.exitMatch();
        idle(2000);
        assertEquals("p1", ((java.util.Map<?, ?>) Peer.read("G/" + peer.rtm.getStatus().getId() + "/O/W")).get("w1"));
        assertTrue(screen(menu) instanceof MultiplayerGameOverFragment);
        assertTrue(screen(menu).getArguments().getString("data").contains("\"isCurrentPlayerWinner\":true"));
        Dialog prize = ShadowDialog.getLatestDialog();
        // Collecting the prize adds 1000: 500 + 1000 = 1500.
        click(prize.getWindow().getDecorView(), R.id.getCoins);
        assertEquals(1500, GamePreferences.getInstance().getRewardPoints());
        android.os.Bundle state = new android.os.Bundle(); // the app restored: the result is read again, the prize is not offered again
        // The activity is saved and rebuilt. The same prize dialog is still the latest one
        // afterwards, so the rebuilt screen offered no second prize.
        Peer.started.pause().stop().saveInstanceState(state).destroy();
        Peer.started = org.robolectric.Robolectric.buildActivity(LudoMenu.class).setup(state);
        menu = Peer.started.get();
        idle(1000);
        assertTrue(screen(menu) instanceof MultiplayerGameOverFragment);
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), ShadowDialog.getLatestDialog() == prize);
        menu.onBackPressed();
        idle(500);
        assertTrue(String.valueOf(screen(menu)), screen(menu) instanceof HomeFragment);
    }

    @Test
    public void aGameScreenRebuiltFromSavedStateGetsItsBoardBack() throws Exception {
        LudoMenu menu = Peer.startMenu();
        GamePreferences.getInstance().addRewardPoints(900);
        Peer peer = new Peer(menu);
        MultiplayerGameFragment game = quickMatch(menu, peer);
        idle(1000);
        String before = pieces(board(game));
        android.os.Bundle saved = new android.os.Bundle();
        // State is saved before the teardown, so the bundle holds the game fragment and its board
        // for setup(saved) to restore.
        Peer.started.saveInstanceState(saved).pause().stop().destroy();
        menu = (Peer.started = org.robolectric.Robolectric.buildActivity(LudoMenu.class).setup(saved)).get();
        game = (MultiplayerGameFragment) screen(menu).getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        assertEquals(before, pieces(board(game)));
        idle(1000);
        assertEquals(500, GamePreferences.getInstance().getRewardPoints()); // the fee is not taken again
        idle(32000); // the turn runs out on the rebuilt screen: the skip is counted on the players' record and the turn passes
        game = (MultiplayerGameFragment) screen(menu).getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        assertEquals("p2", board(game).getU());
        // The skip count under G/<id>/O/P/p1 reaches 1 after the timed-out turn.
        assertEquals(1L, ((java.util.Map<?, ?>) Peer.read("G/" + peer.rtm.getStatus().getId() + "/O/P/p1")).get("k"));
    }

    @Test
    public void threeTurnsLetRunOutLoseTheMatch() throws Exception {
        LudoMenu menu = Peer.startMenu();
        GamePreferences.getInstance().addRewardPoints(900);
        Peer peer = new Peer(menu);
        MultiplayerGameFragment game = quickMatch(menu, peer);
        String key = peer.rtm.getStatus().getId();
        // Each round idles 33 s so that p1's turn runs out. The peer sees getSk() as p1, and the
        // stored skip count rises 1, 2, 3. After the first two skips, the peer plays 1 to hand the
        // turn back.
        for (int skip = 1; skip <= 3; skip++) {
            idle(33000);
            assertEquals("p1", peer.board.getSk());
            assertEquals((long) skip, ((java.util.Map<?, ?>) Peer.read("G/" + key + "/O/P/p1")).get("k"));
            if (skip < 3) {
                assertEquals("p2", board(game).getU());
                peer.play(1);
                idle(500);
                assertEquals("p1", board(game).getU());
            }
        }
        idle(1000);
        // The third skip ends the match with p2 as w1 and the app on the losing side. The balance
        // stays at 500, so nothing is refunded.
        assertEquals("p2", peer.finished.getW1());
        assertTrue(screen(menu) instanceof MultiplayerGameOverFragment);
        assertTrue(screen(menu).getArguments().getString("data").contains("\"isCurrentPlayerWinner\":false"));
        assertEquals(500, GamePreferences.getInstance().getRewardPoints());
    }

    @Test
    public void anOnlineGameOverWithoutTheSeatMapOpens() throws Exception {
        LudoMenu menu = Peer.startMenu();
        // The game-over arguments carry only gameMode, mathId and playerId, with no player list,
        // and the screen still opens.
        ScreenNavigator.getInstance().showScreen(menu, 8, true, "multiplayergameoverfragment",
                new org.json.JSONObject().put("gameMode", 1).put("mathId", "m1").put("playerId", "p1").toString());
        idle(500);
        assertTrue(screen(menu) instanceof MultiplayerGameOverFragment);
    }

    /** Home → multiplayer → 500 with nobody else searching: the retry dialog after 45 s. */
    private Dialog noOpponent(LudoMenu menu) {
        GamePreferences.getInstance().addRewardPoints(900);
        click(menu.findViewById(R.id.screenHolder), R.id.multiPlayer_mode);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.point_500);
        // Idling 45.5 s passes the 45 s search with nobody pairing, so the retry dialog appears.
        idle(45500);
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(retry) + screen(menu), retry instanceof com.nortavo.game.customViews.QuickMatchRetryDialog);
        return retry;
    }

    @Test
    public void noOpponentYesPlaysABot() {
        LudoMenu menu = Peer.startMenu();
        click(noOpponent(menu).getWindow().getDecorView(), R.id.yes_quickMatchRetryDialog);
        idle(3000);
        Fragment game = screen(menu).getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        assertTrue(String.valueOf(game), game instanceof GameFragment);
        String players = game.getArguments().getString("data");
        // The players JSON sits as a string inside the data JSON, so its quotes appear escaped.
        // The bot game has one AI and one NORMAL player, and no cmd/<uid> entry remains.
        assertTrue(players, players.contains("\\\"playerType\\\":\\\"AI\\\"") && players.contains("\\\"playerType\\\":\\\"NORMAL\\\""));
        assertEquals(null, Peer.read("cmd/" + menu.getUid()));
    }

    @Test
    public void noOpponentNoCancels() {
        LudoMenu menu = Peer.startMenu();
        click(noOpponent(menu).getWindow().getDecorView(), R.id.no_quickMatchRetryDialog);
        idle(1000);
        assertTrue(String.valueOf(screen(menu)), screen(menu) instanceof HomeFragment);
        assertEquals(null, Peer.read("cmd/" + menu.getUid()));
        // Declining returns home with the full 1000, so the fee is never spent on a search that
        // found no one.
        assertEquals(1000, GamePreferences.getInstance().getRewardPoints());
    }

    @Test
    public void joiningByCodeRefusesABadCodeAndAMissingRoom() {
        LudoMenu menu = Peer.startMenu();
        GamePreferences.getInstance().addRewardPoints(900);
        click(menu.findViewById(R.id.screenHolder), R.id.challenge_mode);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.point_500);
        Fragment challenge = screen(menu);
        click(challenge.getView(), R.id.joinMenu_challengeFragment);
        TextView code = (TextView) challenge.getView().findViewById(R.id.enterRoomId_challengeFragment);
        // "1234" fails the eight-digit check, shows the toast and stays on the challenge screen.
        code.setText("1234");
        click(challenge.getView(), R.id.joinRoom_challengeFragment);
        assertEquals("Please enter a valid room id", toast());
        assertTrue(screen(menu) instanceof ChallengeFragment);
        // "#12345678" gets past the check that refused "1234" and reaches the room lookup. No room
        // with that code exists, so the second toast shows and the coins stay at 1000.
        code.setText("#12345678");
        click(challenge.getView(), R.id.joinRoom_challengeFragment);
        idle(500);
        assertEquals("Game Already started", toast());
        assertTrue(screen(menu) instanceof ChallengeFragment);
        assertEquals(1000, GamePreferences.getInstance().getRewardPoints());
    }

    private static String toast() {
        // Reads the text from the latest toast's custom view. A toast without the text_toast view
        // makes this throw.
        return ((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast)).getText().toString();
    }

    @Test
    public void aFeeAboveTheCoinsOpensTheLowCoinsDialog() {
        LudoMenu menu = Peer.startMenu();
        click(menu.findViewById(R.id.screenHolder), R.id.multiPlayer_mode);
        Dialog bet = ShadowDialog.getLatestDialog();
        click(bet.getWindow().getDecorView(), R.id.point_500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LowPointDialog);
        assertTrue(screen(menu) instanceof HomeFragment);
        // With nothing added, the balance is 100, below the 500 fee, so LowPointDialog opens, the
        // home screen stays and nothing is charged.
        assertEquals(100, GamePreferences.getInstance().getRewardPoints());
    }
}
