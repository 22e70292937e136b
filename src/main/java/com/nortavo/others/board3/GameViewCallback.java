package com.nortavo.others.board3;

import android.app.Activity;
import com.nortavo.others.board2.CoinDistributionResult;
import com.nortavo.others.board2.Report;
import com.nortavo.others.board2.Slots;
import com.nortavo.others.board2.Stats;

/**
 * Link from the game logic to the screen. Only getActivity and getEntryFee return values; every
 * other method is a one-way notification.
 */
public interface GameViewCallback {

    Activity getActivity();

    int getEntryFee();

    void onRoomChanged(Report room);

    void onPlayersChanged(Slots players);

    void onMatchStatusChanged(int status);

    void onRoomCreated(String roomId);

    void onMoveReceived(Stats move, String timing);

    void onMatchFinished(CoinDistributionResult result);

    void onOutcomeChanged(CoinDistributionResult result);

    void onDiceRolled(String dice, String timing);

    void onChatMessage(String message, String slot);

    void onRoomJoined(String roomId);

    void onConnectionChanged(boolean connected);

    void showReconnecting(boolean show);

    void onRoomError();

    void onLeaveComplete();
}
