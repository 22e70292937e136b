/*
 * Checks how the coin balance moves through the menu's dialogs: the install bonus on first start,
 * the bet selection that either passes a fee to its listener or opens the low-coins dialog, and
 * the rewarded ad offered from that dialog. Every test resets static state and starts the menu
 * fresh, so the balance begins at 100, the value shown in the header and the bet dialog.
 */
package com.nortavo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.customViews.BetSelectionDialog;
import com.nortavo.game.customViews.DailyBonusDialog;
import com.nortavo.game.customViews.LowPointDialog;
import com.nortavo.queen.game.R;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoinsTest {

    private LudoMenu menu;

    @Before
    public void setUp() {
        Apps.reset();
        menu = Apps.start(null);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theFirstStartOffersTheInstallBonusCreditedOnceADay() {
        // The bonus dialog is already showing once start returns, before any interaction.
        Dialog bonus = ShadowDialog.getLatestDialog();
        assertTrue(bonus instanceof DailyBonusDialog && bonus.isShowing());
        assertEquals("Install Bonus Coins", text(bonus, R.id.install));
        assertEquals("500 \nCoins", text(bonus, R.id.c500_coins));
        assertEquals("100", ((TextView) menu.findViewById(R.id.profileCoins)).getText().toString());
        bonus.findViewById(R.id.getCoins).performClick();
        // The looper is run for 1100 ms before reading, long enough for both the credit and the
        // header update: 100 plus the 500 bonus gives 600.
        Apps.idle(1100);
        assertEquals(600, GamePreferences.getInstance().getRewardPoints());
        assertEquals("600", ((TextView) menu.findViewById(R.id.profileCoins)).getText().toString());
        // A second start shows no new bonus dialog, so the latest dialog is still the first one
        // and the balance stays at 600.
        Apps.start(null);
        assertSame(bonus, ShadowDialog.getLatestDialog());
        assertEquals(600, GamePreferences.getInstance().getRewardPoints());
    }

    @Test
    public void aFeeAboveTheBalanceOpensLowCoinsWhoseGetMoreShowsTheRewardedAd() {
        menu.getSupportFragmentManager().findFragmentById(R.id.screenHolder).getView().findViewById(R.id.multiPlayer_mode).performClick();
        Apps.idle(300);
        Dialog bets = ShadowDialog.getLatestDialog();
        assertTrue(bets instanceof BetSelectionDialog);
        assertEquals("100", text(bets, R.id.coin_total));
        // A 500 fee against a balance of 100 opens LowPointDialog instead of starting a game.
        bets.findViewById(R.id.point_500).performClick();
        Dialog low = ShadowDialog.getLatestDialog();
        assertTrue(low instanceof LowPointDialog && low.isShowing());
        // UnityAds.ready is a static switch. It is reset in finally so a failed click cannot leave
        // an ad ready for later tests.
        UnityAds.ready = true;
        try {
            low.findViewById(R.id.getmore_coin).performClick();
        } finally {
            UnityAds.ready = false;
        }
        // The ad is shown in the menu and the low-coins dialog is dismissed, but showing the ad
        // does not by itself credit any coins.
        assertSame(menu, UnityAds.shownIn);
        assertFalse(low.isShowing());
        assertEquals(100, GamePreferences.getInstance().getRewardPoints());
    }

    @Test
    public void aFeeIsTakenWhenTheBalanceCoversItExactly() {
        // 100 starting coins plus 900 makes 1000, exactly the second fee tried below.
        GamePreferences.getInstance().addRewardPoints(900);
        BetSelectionDialog bets = new BetSelectionDialog(menu, R.style.FullDialogTheme);
        final List<Integer> chosen = new ArrayList<>();
        bets.setListener(fee -> chosen.add(fee));
        bets.show();
        // 5000 is more than the 1000 balance, so the low-coins dialog opens and the listener
        // receives nothing.
        bets.findViewById(R.id.point_5000).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LowPointDialog);
        assertTrue(chosen.isEmpty());
        // 1000 equals the balance, so the fee is accepted: the listener gets it once and the
        // dialog closes.
        bets.findViewById(R.id.point_1000).performClick();
        assertEquals(Arrays.asList(1000), chosen);
        assertFalse(bets.isShowing());
    }
}
