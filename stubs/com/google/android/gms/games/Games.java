package com.google.android.gms.games;

import android.app.Activity;

/**
 * Stands in for Google Play Games in this app's build: there is no Play Games service here, so
 * the clients only keep what they are given (scores, unlocked achievements) and hand back an
 * intent for the built-in screens.
 */
public final class Games {
    private Games() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return LeaderboardsClient.INSTANCE;
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return AchievementsClient.INSTANCE;
    }
}
