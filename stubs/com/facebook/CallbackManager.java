package com.facebook;

import android.content.Intent;

/**
 * Stands in for the Facebook SDK's CallbackManager in this app's build. No Facebook activity runs
 * here, so no result is ever one of its own.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
