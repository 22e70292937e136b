package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Play Games' AchievementsClient in this app's build; see Games. Unlocked
 * achievement ids are kept.
 */
public class AchievementsClient {
    static final AchievementsClient INSTANCE = new AchievementsClient();
    public final List<String> unlocked = new ArrayList<>();

    public void unlock(String achievementId) {
        // Kept in memory with repeats and no signed-in player needed, unlike Play Games.
        unlocked.add(achievementId);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
