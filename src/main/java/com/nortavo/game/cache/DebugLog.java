/*
 * A static log hook that takes a Context and a message. Its body is empty, so calls have no
 * effect.
 */
package com.nortavo.game.cache;

import android.content.Context;

public class DebugLog {

    public static void log(final Context context, final String message) {
    }
}
