package com.nortavo.game.cache;

import com.nortavo.others.localmo.Player;

import java.util.List;
import java.util.Map;

/**
 * Callbacks the game logic uses to drive the board screen. It pushes dice, moves, chat, state and
 * lifecycle events, and reads back the bet room, player info, stats, its own seat and the room id.
 */
public interface GameView {

    void sendDice(int dice);

    com.nortavo.others.model.BetRoom getBetRoom();

    void startMatch(com.nortavo.others.board.LocalGame game);

    void sendMove(com.nortavo.others.board2.Stats move, boolean hadCaptured, boolean allFinished);

    void onGameOver(List<Player> players);

    void updateState(Map<String, Object> map,boolean isFetched);

    String[] getPlayerInfo(String userID);

    com.nortavo.others.model.PlayerStats loadStats(String userID);

    String getMySeat();

    String getRoomId();

    void sendChat(String message);

    com.nortavo.others.board2.CoinDistributionResult getOutcome();

    void leaveGame();

    void onGameEnd();

    void showWinner();

    void hideBoard();
}
