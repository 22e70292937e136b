/*
 * Shows a Unity ad over the given menu only when UnityAds reports one ready; otherwise the call
 * does nothing.
 */
package com.nortavo.game.ads;

import com.nortavo.game.LudoMenu;
import com.unity3d.ads.UnityAds;

public class UnityAdHelper  {

    private static boolean initialized = false;
    private static int requestCount = 0;

    public static void showUnityAd(LudoMenu menu) {
        if (UnityAds.isReady()) UnityAds.show(menu);
    }
}
