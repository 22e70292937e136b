package com.nortavo.others.board3;

import android.app.Activity;
import com.nortavo.others.board2.CoinDistributionResult;
import com.nortavo.others.board2.Report;
import com.nortavo.others.board2.Slots;
import com.nortavo.others.board2.Stats;

/**
 * Link from the game logic to the screen. Only getActivity and getPlayerCount return values; every
 * other method is a one-way notification.
 */
public interface GameViewCallback {

    Activity getActivity();

    int getPlayerCount();

    void showToken(Report report);

    void showTurnState(Slots stats);

    void showDiceValue(int value);

    void showToast(String message);

    void showTokenMessage(Stats stats, String message);

    void showMoveResult(CoinDistributionResult result);

    void clearMoveResult(CoinDistributionResult result);

    void showNotification(String title, String message);

    void showDialog(String title, String message);

    void showError(String message);

    void setInputEnabled(boolean canUserRollDice);

    void setProgressVisible(boolean show);

    void onGameFinished();

    void hideDialog();
}
