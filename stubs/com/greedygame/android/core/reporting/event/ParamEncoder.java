package com.greedygame.android.core.reporting.event;

import android.net.Uri;

/** Stands in for the GreedyGame SDK's ParamEncoder in this app's build: URL-encodes a value. */
public class ParamEncoder {
    public static String encode(String value) {
        return Uri.encode(value);
    }
}
