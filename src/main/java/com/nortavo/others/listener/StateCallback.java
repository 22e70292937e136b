/*
 * Single-method listener: implementers receive a GameState through onStateChanged.
 */
package com.nortavo.others.listener;

import com.nortavo.others.model.GameState;

public interface StateCallback {
    void onStateChanged(GameState state);
}
