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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Online play between two clients on the database stand-in: the app (LudoMenu) and a Peer. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {

    /** Home → multiplayer → a 500 fee: the lobby searches; the peer's request pairs them. */
    private MultiplayerGameFragment quickMatch(LudoMenu menu, Peer peer) {
        click(menu.findViewById(R.id.screenHolder), R.id.multiPlayer_mode);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.point_500);
        Fragment lobby = screen(menu).getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        assertTrue(lobby instanceof QuickMatchFragment);
        assertEquals(menu.getString(R.string.searching), ((TextView) lobby.getView().findViewById(R.id.opponent_1_Name_quickGame)).getText().toString());
        peer.rtm.startTwoPlayer(1);
        idle(1000);
        return (MultiplayerGameFragment) screen(menu).getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
    }

    @Test
    public void quickMatchPairsTheTwoClientsAndSpendsTheFeeOnce() {
        LudoMenu menu = Peer.startMenu();
        GamePreferences.getInstance().addRewardPoints(900);
        Peer peer = new Peer(menu);
        MultiplayerGameFragment game = quickMatch(menu, peer);
        assertNotNull(game);
        assertEquals(Integer.valueOf(2), peer.status);
        assertEquals("p2", peer.rtm.getMySeat());
        assertEquals(2L, Peer.read("G/" + peer.rtm.getStatus().getId() + "/s"));
        assertEquals("p1", peer.board.getU());
        peer.play(3);
        idle(1000);
        assertEquals(500, GamePreferences.getInstance().getRewardPoints());
    }

    @Test
    public void aFeeAboveTheCoinsOpensTheLowCoinsDialog() {
        LudoMenu menu = Peer.startMenu();
        click(menu.findViewById(R.id.screenHolder), R.id.multiPlayer_mode);
        Dialog bet = ShadowDialog.getLatestDialog();
        click(bet.getWindow().getDecorView(), R.id.point_500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LowPointDialog);
        assertTrue(screen(menu) instanceof HomeFragment);
        assertEquals(100, GamePreferences.getInstance().getRewardPoints());
    }
}
