/*
 * Shared helpers for the game's Robolectric tests. reset clears static state, start builds and
 * sets up the menu activity, and idle advances the main looper by a given time so posted work
 * runs. read and shown both wait on asynchronous work: read issues a single-value database listen
 * and runs the looper briefly, and shown polls until Glide gives a view a drawable. avatar loads
 * an avatar into a fresh 40 by 40 view, so its pixel can be compared with what a real view shows.
 */
package com.nortavo.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nortavo.game.cache.GameImages;
import com.nortavo.game.cache.GamePreferences;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Test helpers: a fresh start of the app, a database read, what an image view shows. */
final class Apps {
    private Apps() {
    }

    /** Forgets what earlier tests in this sandbox left in the static state. */
    static void reset() {
        // Preferences, Firebase sign-in and the Facebook token are process-wide, so each is
        // cleared or the next test would start as the previous test's user.
        GamePreferences.getInstance().clearInstance();
        FirebaseAuth.getInstance().signOut();
        AccessToken.setCurrentAccessToken(null);
    }

    static LudoMenu start(Intent intent) {
        LudoMenu menu = Robolectric.buildActivity(LudoMenu.class, intent).setup().get();
        // Running 200 ms of looper time lets work posted during setup run before the menu is
        // returned; this includes the dialogs the tests read.
        idle(200);
        return menu;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Object read(String path) {
        // A one-element array lets the anonymous listener store a result that the method can then
        // return.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Firebase delivers the listener callback on the main thread, so the looper must be
        // advanced. If no answer arrives within that time, null is returned.
        idle(10);
        return value[0];
    }

    /** The centre pixel of what the view shows once Glide has loaded it (0 if nothing). */
    static int shown(ImageView view) throws InterruptedException {
        // The loop runs at least 30 rounds even after a drawable appears, so a later load can
        // replace an earlier one. It stops after 300 rounds, about 3 s of sleep. Each round sleeps
        // to give Glide's threads time, then idles the looper so their result is posted.
        for (int i = 0; i < 300 && (i < 30 || view.getDrawable() == null); i++) {
            Thread.sleep(10);
            idle(10);
        }
        Drawable d = view.getDrawable();
        // Pixel (20, 20) is the centre of the 40 by 40 views that avatar makes. A rounded drawable
        // is not a BitmapDrawable, so it is unwrapped separately; any other drawable, or none,
        // gives 0.
        if (d instanceof RoundedBitmapDrawable) return ((RoundedBitmapDrawable) d).getBitmap().getPixel(20, 20);
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(20, 20) : 0;
    }

    /** The centre pixel of the avatar the key names, as GameImages shows it. */
    static int avatar(LudoMenu menu, String key) throws InterruptedException {
        ImageView view = new ImageView(menu);
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        GameImages.loadAvatar(menu, view, key);
        return shown(view);
    }
}
