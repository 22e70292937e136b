/*
 * Checks which ad shows when the menu's buttons and ad units are used. The StartApp fallback shows
 * when the Facebook interstitial has no fill. A filled interstitial is reloaded after it shows. No
 * Unity ad shows when none is ready. A loaded GreedyGame mediation ad fills the float and native
 * units and opens its activity. The ad libraries expose static flags and counters that the tests
 * set and read, and AdManager is a singleton, so all of them are reset around every test.
 */
package com.nortavo.game.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.facebook.ads.InterstitialAd;
import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.mediation.AdapterHost;
import com.greedygame.android.core.mediation.MediationData;
import com.greedygame.android.core.mediation.greedygame.GGS2SActivity;
import com.greedygame.android.core.mediation.greedygame.S2SAdapter;
import com.greedygame.android.core.request.AdRequest;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.customViews.BetSelectionDialog;
import com.nortavo.queen.game.R;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    @After
    public void clearAds() throws Exception {
        // AdManager keeps its singleton in a private static field; setting it to null makes the
        // next getInstance build a fresh manager, so no loaded ad carries over between tests.
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        InterstitialAd.fill = false;
        InterstitialAd.shown = StartAppAd.shown = 0;
        UnityAds.ready = false;
        UnityAds.shownIn = null;
        // Clearing the mediation ad makes the float and native units start hidden.
        GreedygameManager.getInstance().setMediationAd(null);
    }

    private static LudoMenu startMenu() {
        LudoMenu menu = Robolectric.buildActivity(LudoMenu.class).setup().get();
        // Ad loading started during setup is posted to the main looper, so it runs only after this
        // idle.
        ShadowLooper.idleMainLooper();
        return menu;
    }

    @Test
    public void theSnakeButtonShowsStartAppWhenTheInterstitialFailedToLoad() {
        startMenu().findViewById(R.id.snakeAndLadder).performClick();
        // With fill false the interstitial never loads, so the snake button falls back to
        // StartApp: one StartApp show and no interstitial shows.
        assertEquals(1, StartAppAd.shown);
        assertEquals(0, InterstitialAd.shown);
    }

    @Test
    public void aLoadedInterstitialIsShownAndLoadedAgainOnceClosed() {
        InterstitialAd.fill = true;
        startMenu().findViewById(R.id.snakeAndLadder).performClick();
        assertEquals(1, InterstitialAd.shown);
        // Idling runs the reload that follows the first show, so the next showAd finds a filled ad
        // again: the count goes from 1 to 2, and StartApp stays at 0.
        ShadowLooper.idleMainLooper();
        AdManager.getInstance().showAd();
        assertEquals(2, InterstitialAd.shown);
        assertEquals(0, StartAppAd.shown);
    }

    @Test
    public void getMoreCoinsShowsNoUnityAdWhenNoneIsReady() {
        new BetSelectionDialog(startMenu(), R.style.FullDialogTheme).show();
        // Picking the 500 fee opens a further dialog, now the latest, which holds the
        // get-more-coins button.
        ShadowDialog.getLatestDialog().findViewById(R.id.point_500).performClick();
        Dialog lowPoints = ShadowDialog.getLatestDialog();
        lowPoints.findViewById(R.id.getmore_coin).performClick();
        assertFalse(lowPoints.isShowing());
        // Unity Ads are not ready, so the button only closes the dialog, and no activity is
        // recorded as showing a Unity ad.
        assertNull(UnityAds.shownIn);
    }

    @Test
    public void theFloatAndNativeUnitsShowTheReadyAdAndOpenIt() throws Exception {
        // Before any mediation ad is loaded, the float unit stays hidden.
        assertEquals(View.GONE, startMenu().findViewById(R.id.floatClickableUnit).getVisibility());
        MediationData data = new MediationData(null, null, null);
        // The cover image is 4 pixels wide and the icon 2, so a width of 4 below shows that both
        // units display the cover.
        data.getAdData().setCoverImageUrl(AdapterHost.png(4, 3));
        data.getAdData().setIconUrl(AdapterHost.png(2, 2));
        data.getAdData().setRedirectUrl("https://example.com/game");
        new S2SAdapter(RuntimeEnvironment.getApplication(), new AdRequest(), data, null).loadAd();
        // The adapter loads asynchronously; waiting until the manager holds the ad ensures the
        // menu started next sees it.
        AdapterHost.waitFor(() -> GreedygameManager.getInstance().getMediationAd() != null);

        LudoMenu menu = startMenu();
        for (int id : new int[]{R.id.floatClickableUnit, R.id.nativeNClickableUnit}) {
            ImageView unit = menu.findViewById(id);
            assertEquals(View.VISIBLE, unit.getVisibility());
            assertEquals(4, AdapterHost.imageWidth(menu, id));
            unit.performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(GGS2SActivity.class.getName(), opened.getComponent().getClassName());
            // Only the float unit passes its unit id to the opened activity; the native unit
            // passes none, so its extra is null.
            assertEquals(id == R.id.floatClickableUnit ? FloatTags.floatSlot3319 : null, opened.getStringExtra("unit_id"));
        }
    }
}
