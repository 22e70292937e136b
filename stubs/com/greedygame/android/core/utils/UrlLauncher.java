package com.greedygame.android.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** Stands in for the GreedyGame SDK's UrlLauncher in this app's build: it opens the URL in a viewer. */
public class UrlLauncher {
    public static void launch(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            Log.d("GGUrlLauncher", "Cannot open " + url, e);
        }
    }
}
