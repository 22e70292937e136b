/*
 * Starts LudoMenu as the launcher would and checks that the home screen with its mode buttons and
 * the profile header appears, and that the start is counted once.
 */
package com.nortavo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.nortavo.game.cache.GamePreferences;
import com.nortavo.multiplayer.HomeFragment;
import com.nortavo.queen.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LudoMenuStartTest {

    @Test
    public void launcherStartShowsHomeWithItsButtons() {
        LudoMenu menu = Robolectric.buildActivity(LudoMenu.class).setup().get();
        // Fragment transactions and other posted work from onCreate only run once the main looper
        // idles, so the screen holder is empty until this call.
        ShadowLooper.idleMainLooper();
        Fragment screen = menu.getSupportFragmentManager().findFragmentById(R.id.screenHolder);
        assertTrue(screen instanceof HomeFragment);
        for (int id : new int[]{R.id.vs_computer, R.id.local_mode, R.id.multiPlayer_mode, R.id.challenge_mode, R.id.snakeAndLadder}) {
            assertNotNull(screen.getView().findViewById(id));
        }
        assertEquals(View.VISIBLE, menu.findViewById(R.id.profileHeader).getVisibility());
        // This single launch is the only one in the test, so the counter must read 1 after it.
        assertEquals(1, GamePreferences.getInstance().getAppOpenCount());
    }
}
