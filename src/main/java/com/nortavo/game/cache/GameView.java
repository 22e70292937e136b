package com.nortavo.game.cache;

import com.nortavo.others.localmo.Player;

import java.util.List;
import java.util.Map;

/**
 * Callbacks the game logic uses to drive the board screen. It pushes dice, moves, state and
 * lifecycle events, and reads back the board, player options, stats and the current user id.
 */
public interface GameView {

    void showDice(int dice);

    com.nortavo.others.model.BetRoom getBoard();

    void showDialog(com.nortavo.others.board.LocalGame game);

    void animateMove(com.nortavo.others.board2.Stats move, boolean isThunder, boolean isLock);

    void setPlayers(List<Player> players);

    void updateState(Map<String, Object> map,boolean isFetched);

    String[] getPlayerOptions(String userID);

    com.nortavo.others.model.PlayerStats loadStats(String userID);

    String getStatusText();

    String getCurrentUserId();

    void setStatusText(String currentGameStatusText);

    com.nortavo.others.board2.CoinDistributionResult getDiceResult();

    void onGameStart();

    void onGameEnd();

    void showWinner();

    void hideBoard();
}
