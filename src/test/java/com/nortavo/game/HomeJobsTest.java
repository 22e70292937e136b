/*
 * Drives the home screen's jobs through the menu activity. These are editing the profile and
 * seeing it in the header, the database and the colour selector; the sound toggle; the rate,
 * share, remove-ads, achievement, leaderboard and exit actions; and the colour selector dialog.
 * screen returns the fragment in screenHolder, tap clicks a view in it and runs queued work, and
 * started polls for the next activity the menu starts, since some starts are not immediate. Native
 * graphics mode gives real bitmaps, which the avatar pixel comparisons depend on.
 */
package com.nortavo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.SoundManager;
import com.nortavo.game.cache.TypefaceCache;
import com.nortavo.game.customViews.ColorSelectorDialog;
import com.nortavo.game.customViews.ExitScreenDialog;
import com.nortavo.multiplayer.ExitFragment;
import com.nortavo.multiplayer.HomeFragment;
import com.nortavo.multiplayer.ScreenNavigator;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

    private LudoMenu menu;

    @Before
    public void setUp() {
        Apps.reset();
        menu = Apps.start(null);
    }

    private Fragment screen() {
        return menu.getSupportFragmentManager().findFragmentById(R.id.screenHolder);
    }

    /**
     * Runs 10 ms of looper time after the click, so work the click posts is done before the test
     * reads the result.
     */
    private void tap(int id) {
        screen().getView().findViewById(id).performClick();
        Apps.idle(10);
    }

    /**
     * Polls up to 300 rounds, sleeping 10 ms and idling 10 ms in each, and returns null if no
     * activity was started in that time.
     */
    private Intent started() throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            Thread.sleep(10);
            Apps.idle(10);
            intent = shadowOf(menu).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void profileFromTheHeaderKeepsNameAndAvatarForTheColourSelector() throws Exception {
        menu.findViewById(R.id.profileHeader).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        // The header click opens the profile dialog with the stored name already filled in.
        assertEquals(GamePreferences.getInstance().loadUserData().getN(), ((EditText) profile.findViewById(R.id.userNameEdit)).getText().toString());
        // assertSame checks that TypefaceCache hands out one shared Typeface per font path and
        // that both dialog fields use that instance.
        Typeface font = TypefaceCache.getInstance().getTypeface("fonts/NotoSans-Regular.ttf");
        assertSame(font, ((TextView) profile.findViewById(R.id.userNameEdit)).getTypeface());
        assertSame(font, ((TextView) profile.findViewById(R.id.okk)).getTypeface());
        ((EditText) profile.findViewById(R.id.userNameEdit)).setText("Ana 2");
        ((GridView) profile.findViewById(R.id.gridView)).performItemClick(null, 10, 0);
        // OK saves the typed name and the avatar picked at grid position 10, which the next
        // assertions expect to be car1.
        profile.findViewById(R.id.okk).performClick();
        Apps.idle(10);
        assertEquals("Ana 2", GamePreferences.getInstance().getName(menu));
        assertEquals("car1", GamePreferences.getInstance().getAvatar(menu));
        assertEquals("Ana 2", ((TextView) menu.findViewById(R.id.profileName)).getText().toString());
        // Comparing the centre pixel with a fresh load of car1 shows the header displays that
        // avatar, not just some image.
        assertEquals(Apps.avatar(menu, "car1"), Apps.shown((ImageView) menu.findViewById(R.id.profileAvatar)));

        // Opening the colour selector right after saving checks that the new name reaches player
        // one's label in the same session.
        ScreenNavigator.getInstance().showScreen(menu, 3, true, "colorSelectorScreen", "{\"opponentType\":1}");
        Apps.idle(100);
        assertEquals("Ana 2", ((TextView) screen().getView().findViewById(R.id.p1SelectorName)).getText().toString());

        // After a fresh start the profile must be read back. The database record under U/ plus the
        // user id holds the name under n and the avatar under a.
        menu = Apps.start(null);
        java.util.Map<?, ?> user = (java.util.Map<?, ?>) Apps.read("U/" + menu.getUid());
        assertEquals("Ana 2", user.get("n"));
        assertEquals("car1", user.get("a"));
        assertEquals("Ana 2", ((TextView) menu.findViewById(R.id.profileName)).getText().toString());
        assertEquals(Apps.avatar(menu, "car1"), Apps.shown((ImageView) menu.findViewById(R.id.profileAvatar)));
        ScreenNavigator.getInstance().showScreen(menu, 3, true, "colorSelectorScreen", "{\"opponentType\":1}");
        Apps.idle(100);
        assertEquals("Ana 2", ((TextView) screen().getView().findViewById(R.id.p1SelectorName)).getText().toString());

        // Popping the selector returns to home, where the profile header can be clicked again.
        menu.getSupportFragmentManager().popBackStackImmediate();
        Apps.idle(100);
        menu.findViewById(R.id.profileHeader).performClick();
        assertEquals("Ana 2", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.userNameEdit)).getText().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.userNameEdit)).setText("");
        // Saving an empty name leaves the stored and database name unchanged. The colour selector
        // then shows Player 1 instead of the saved name.
        ShadowDialog.getLatestDialog().findViewById(R.id.okk).performClick();
        ScreenNavigator.getInstance().showScreen(menu, 3, true, "colorSelectorScreen", "{\"opponentType\":1}");
        Apps.idle(100);
        assertEquals("Ana 2", ((java.util.Map<?, ?>) Apps.read("U/" + menu.getUid())).get("n"));
        assertEquals("Player 1", ((TextView) screen().getView().findViewById(R.id.p1SelectorName)).getText().toString());
    }

    @Test
    public void soundToggleFlipsIconAndPreferenceAndSoundsObeyIt() throws Exception {
        // soundPool is private in SoundManager, so reflection reaches it and its shadow reports
        // which sounds were played.
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ImageView toggle = screen().getView().findViewById(R.id.soundonoff);
        // Turning sound off also swaps the icon to sound_off; this is checked through the resource
        // the drawable was created from.
        tap(R.id.soundonoff);
        assertFalse(GamePreferences.getInstance().isSoundOn());
        assertEquals(R.drawable.sound_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // A reward of 1 coin must not play coin_drop while sound is off. Once sound is back on,
        // the same reward plays it.
        menu.animateCoinReward(1);
        assertFalse(shadowOf((SoundPool) pool.get(SoundManager.getInstance())).wasResourcePlayed(R.raw.coin_drop));
        tap(R.id.soundonoff);
        assertTrue(GamePreferences.getInstance().isSoundOn());
        assertEquals(R.drawable.sound_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        menu.animateCoinReward(1);
        assertTrue(shadowOf((SoundPool) pool.get(SoundManager.getInstance())).wasResourcePlayed(R.raw.coin_drop));
    }

    @Test
    public void rateOpensTheStoreLink() throws Exception {
        tap(R.id.rate_game);
        // Rate starts an ACTION_VIEW for this app's store page.
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.nortavo.queen.game", store.getDataString());
    }

    @Test
    public void shareSendsAChooserWithTheStoreLink() throws Exception {
        tap(R.id.share_game);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the end of the shared text is checked, so any message placed before the store link
        // may change.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.nortavo.queen.game"));
    }

    @Test
    public void removeAdsAsksTheStoreWhichRefusesAndTheButtonStays() {
        // The billing client refuses the purchase with ITEM_UNAVAILABLE. The menu logs that result
        // and the button stays visible.
        tap(R.id.removeads);
        assertTrue(ShadowLog.getLogsForTag(LudoMenu.TAG).toString().contains("purchase result " + BillingClient.ITEM_UNAVAILABLE));
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.removeads).getVisibility());
        // Marking remove_ads as owned and starting again hides the button. The owned flag is
        // cleared in finally so later tests see the item as not owned.
        BillingClient.setOwnedForTest("remove_ads", true);
        try {
            menu = Apps.start(null);
            assertEquals(View.GONE, screen().getView().findViewById(R.id.removeads).getVisibility());
        } finally {
            BillingClient.setOwnedForTest("remove_ads", false);
        }
    }

    @Test
    public void achievementAndLeaderboardButtonsOpenThePlayGamesScreens() {
        tap(R.id.achievement);
        // The Play Games screens are started for a result, so they are read with
        // getNextStartedActivityForResult.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
        tap(R.id.leaderBoard);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void backOnHomeAsksBeforeExiting() throws Exception {
        // Back on home does not finish the menu but shows the exit dialog, and No only dismisses
        // it.
        menu.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitScreenDialog && exit.isShowing());
        exit.findViewById(R.id.no_exitScreen).performClick();
        assertFalse(exit.isShowing() || menu.isFinishing());
        menu.onBackPressed();
        // Feedback starts a mail intent with the support address as its first recipient, and Exit
        // then finishes the menu.
        exit.findViewById(R.id.feedBack_exitScreen).performClick();
        Intent mail = started();
        assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        menu.onBackPressed();
        exit.findViewById(R.id.exit_exitScreen).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aModeTapPendingWhenTheScreenIsRebuiltDoesNotRunOnTheOldOne() {
        // This test builds its own controller rather than using Apps.start, because it must save,
        // stop and destroy the activity.
        org.robolectric.android.controller.ActivityController<LudoMenu> app = org.robolectric.Robolectric.buildActivity(LudoMenu.class).setup();
        menu = app.get();
        Apps.idle(200);
        // The vs-computer tap is left pending: the looper is not run before the activity is saved
        // and destroyed.
        screen().getView().findViewById(R.id.vs_computer).performClick();
        android.os.Bundle saved = new android.os.Bundle();
        app.saveInstanceState(saved).pause().stop().destroy();
        // Recreating from the saved bundle must land on HomeFragment. This shows the tap left
        // pending on the destroyed activity did not change screens in the new one.
        menu = org.robolectric.Robolectric.buildActivity(LudoMenu.class).setup(saved).get();
        Apps.idle(200);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void exitScreenGoesBackOrFinishes() throws Exception {
        // The exit screen can also be shown as a fragment. Its Feedback, No and Exit buttons are
        // checked the same way as the dialog's.
        ScreenNavigator.getInstance().showScreen(menu, 13, true, "exitScreen", null);
        Apps.idle(100);
        assertTrue(screen() instanceof ExitFragment);
        tap(R.id.feedBack_exitScreen);
        // Feedback here starts an intent typed as message/rfc822, a mail message.
        assertEquals("message/rfc822", started().getType());
        tap(R.id.no_exitScreen);
        Apps.idle(100);
        // No goes back, which leaves HomeFragment in screenHolder.
        assertTrue(screen() instanceof HomeFragment);
        ScreenNavigator.getInstance().showScreen(menu, 13, true, "exitScreen", null);
        Apps.idle(100);
        tap(R.id.exit_exitScreen);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void colourSelectorDialogTakesTheCountThenReportsOneColourPerPlayer() {
        List<Player[]> reported = new ArrayList<>();
        // An empty anonymous subclass is built, with AI as the type given to opponents.
        ColorSelectorDialog dialog = new ColorSelectorDialog(menu, Player.PlayerType.AI) {};
        dialog.setListener(reported::add);
        dialog.show();
        // The dialog first asks for the opponent count and keeps the colour rows hidden until a
        // count is picked.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.opponentSelectionParent).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.colorSelectionParent).getVisibility());
        // Two opponents mean three players, so the row for player 3 is shown and the row for
        // player 4 stays hidden.
        dialog.findViewById(R.id.opponents_2).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.opponentSelectionParent).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.p3SelectorGroupParent).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.p4SelectorGroupParent).getVisibility());
        // Player 2 picks twice, and player 1 then takes the colour player 2 picked first, so the
        // sequence covers re-picking and a colour moving between players.
        for (int id : new int[]{R.id.c1_p1, R.id.c2_p2, R.id.c4_p2, R.id.c2_p1, R.id.c3_p3}) {
            dialog.findViewById(id).performClick();
        }
        // Only one report arrives, after all three players have a colour, and it holds one Player
        // per seat.
        assertEquals(1, reported.size());
        Player[] players = reported.get(0);
        assertEquals(3, players.length);
        assertEquals(Player.PlayerColor.GREEN, players[0].getPlayerColor());
        // Player 1 is the NORMAL player; the other seats take the AI type passed to the
        // constructor.
        assertEquals(Player.PlayerType.NORMAL, players[0].getPlayerType());
        assertEquals(Player.PlayerColor.BLUE, players[1].getPlayerColor());
        assertEquals(Player.PlayerType.AI, players[1].getPlayerType());
        assertEquals(Player.PlayerColor.YELLOW, players[2].getPlayerColor());
        assertEquals(Player.PlayerType.AI, players[2].getPlayerType());
    }
}
