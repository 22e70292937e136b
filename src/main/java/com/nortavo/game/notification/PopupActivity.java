/*
 * A pass-through activity: it acts on its launch extras and finishes within the same onCreate.
 */
package com.nortavo.game.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nortavo.game.cache.PlayStoreOpener;

/**
 * Opened by the cross-promo popup's Yes: opens the "url" extra through PlayStoreOpener, or else
 * starts the activity class named by "cn", then finishes.
 */
public class PopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String className = getIntent().getStringExtra("cn");
        // url wins when both extras are set; an empty string counts as absent.
        if (url != null && url.length() > 0) {
            new PlayStoreOpener(this).execute(url);
        } else if (className != null && className.length() > 0) {
            // setClassName with this context looks the class up in this app's own package;
            // NEW_TASK is added to the launch.
            startActivity(new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Finishes even when neither extra is present.
        finish();
    }
}
