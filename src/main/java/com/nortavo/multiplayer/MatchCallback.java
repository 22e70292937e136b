/*
 * Callback for reporting that a match was found or that matchmaking was cancelled.
 */
package com.nortavo.multiplayer;

public interface MatchCallback {

    void onMatchFound();

    void onMatchCancelled();
}
