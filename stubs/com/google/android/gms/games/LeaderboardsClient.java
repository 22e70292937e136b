package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Play Games' LeaderboardsClient in this app's build; see Games. Submitted scores
 * are kept as "leaderboardId=score".
 */
public class LeaderboardsClient {
    static final LeaderboardsClient INSTANCE = new LeaderboardsClient();
    public final List<String> submitted = new ArrayList<>();

    public void submitScore(String leaderboardId, long score) {
        // Every score is kept, lower ones too, whereas Play Games keeps only each player's best.
        submitted.add(leaderboardId + "=" + score);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}
