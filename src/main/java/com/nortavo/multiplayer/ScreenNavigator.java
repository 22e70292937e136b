/*
 * Maps numeric screen ids to fragments and swaps the chosen one into the activity's screen holder,
 * through one shared navigator. Before the swap it applies a visibility to the hosting LudoMenu,
 * attaches an optional data string as the fragment's "data" argument, and can add the change to
 * the back stack under the given tag.
 */
package com.nortavo.multiplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.nortavo.game.LudoMenu;
import com.nortavo.queen.game.R;

public class ScreenNavigator {

    private static ScreenNavigator instance;

    private int currentScreen;

    private ScreenNavigator() {

    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static ScreenNavigator getInstance() {
        if (instance != null) return instance;
        return (instance = new ScreenNavigator());
    }

    /**
     * Any id with no screen, whether not listed, such as 11 or 14, or listed without a fragment,
     * such as 0 or 6, falls back to the home fragment and is recorded as id 1.
     */
    public void showScreen(FragmentActivity activity, int screenId, boolean addToBackStack, String tag,String data) {
        Fragment fragment = null;
        switch (screenId) {
            case 0:
                break;
            case 1:
                fragment = new HomeFragment();
                break;
            case 2:
                fragment = new MultiplayerFragment();
                break;
            case 3:
                fragment = new ColorSelectorFragment();
                break;
            case 4:
                fragment = new ChallengeFragment();
                break;
            case 5:
                fragment = new GameFragment();
                break;
            case 6:
                break;
            case 7:
                fragment = new GameOverFragment();
                break;
            case 8:
                fragment = new MultiplayerGameOverFragment();
                break;
            case 9:
                break;
            case 10:
                break;
            case 12:
                break;
            case 13:
                fragment =new ExitFragment();
                break;
            case 15:
                fragment= new com.telranix.game.HomeFragment();
                break;
            case 16:
                fragment= new com.telranix.game.SnakeGameFragment();
                break;
            case 17:
                fragment= new com.telranix.game.ColorSelectorFragment();
                break;
            default:
                screenId = 1;
                fragment = new HomeFragment();
                break;
        }
        if (fragment == null) {
            screenId = 1;
            fragment = new HomeFragment();
        }

      // Visible only for ids 1 and 11, checked after the fallback has turned any unmatched id into
      // 1.
      int visibility  =   (screenId == 1 || screenId == 11) ?  View.VISIBLE : View.GONE;

        if (activity != null) {
            ((LudoMenu) activity).applyVisibility(visibility);
        }

        // A null or empty string leaves the fragment without arguments.
        if(data != null && !data.isEmpty()){
            Bundle bundle=new Bundle();
            bundle.putString("data",data);
            fragment.setArguments(bundle);
        }

        FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            fm.addToBackStack(tag);
        }
        // replace removes whatever fragment is in screenHolder; the tag names both the fragment
        // and the back stack entry.
        fm.replace(R.id.screenHolder, fragment, tag).commit();
        currentScreen = screenId;
    }
}
