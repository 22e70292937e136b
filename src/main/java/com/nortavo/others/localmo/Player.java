/*
 * Holds one participant's fixed type, colour, avatar resource and token array, plus turn state
 * that the game updates through setters: player state, round standing, dice rolls, missed moves,
 * stuck turns and several flags. generateNewPlayer builds the tokens, numbering them and marking
 * them occupied, before the private constructor stores them. getBaseTokens, getFieldTokens and
 * getHomeTokens each filter that same array with a different BoardField test.
 */
package com.nortavo.others.localmo;

import com.nortavo.others.board.BoardField;

import java.util.ArrayList;
import java.util.List;

public class Player {

    public enum PlayerType {
        AI, NORMAL
    }

    public enum PlayerState {
        ACTIVE, IDLE, INACTIVE, COMPLETED, LEFT
    }

    public enum PlayerColor {
        RED, GREEN, YELLOW, BLUE
    }

    private final PlayerType playerType;
    private final PlayerColor playerColor;
    private PlayerState playerState;
    private String name;
    private final String imageResource;
    private int roundStanding;
    private final BoardField[] tokens;
    private boolean isGameOver;
    private boolean isTurn;
    private boolean isEnemyKill;
    private int diceRolls;
    private boolean isTokenHome;
    private int missedMoves;
    private boolean skipNextTurn;
    private boolean lastMoveWasUnmovable;
    private int stuckForTurns;
    private boolean syncing;

    /**
     * Stores the given array itself, not a copy; a new player starts ACTIVE with a round standing
     * of 10 and every counter and flag at its default of zero or false.
     */
    private Player(PlayerType playerType, PlayerColor color, BoardField[] tokens, String name, String imageResource) {
        this.playerType = playerType;
        this.playerColor = color;
        this.tokens = tokens;
        this.name = name;
        this.imageResource = imageResource;
        this.playerState = PlayerState.ACTIVE;
        this.roundStanding = 10;
    }

    private Player() {
        this.playerType = PlayerType.AI;
        this.playerColor = PlayerColor.RED;
        this.playerState = PlayerState.ACTIVE;
        this.name = "error";
        this.imageResource = "default_avtar";
        this.roundStanding = 10;
        List<BoardField> listTokens = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            BoardField token = new BoardField(i + 1, playerColor);
            token.setOccupied(true);
            listTokens.add(token);
        }
        this.tokens = listTokens.toArray(new BoardField[listTokens.size()]);
    }

    /**
     * Only 0 maps to AI; 1, any other value and negatives give NORMAL, which matches the enum
     * order AI, NORMAL for valid ordinals.
     */
    public static PlayerType getPlayerTypeViaOrdinal(int ordinal) {
        switch (ordinal) {
            case 0:
                return PlayerType.AI;
            default:
                return PlayerType.NORMAL;
        }
    }

    /**
     * For example, a tokenCount of 4 gives tokens 1, 2, 3 and 4, all marked occupied. Zero or a
     * negative count gives an empty array.
     */
    public static Player generateNewPlayer(int tokenCount, PlayerType playerType, PlayerColor playerColor,
                                           String name, String imageResource) {
        // A tokenCount of 0 still yields a player, just one with no tokens, so every filter method
        // below then returns an empty array.
        List<BoardField> listTokens = new ArrayList<>();
        for (int i = 0; i < tokenCount; i++) {
            // Ids start at 1, so a token's place in the array is its id minus one.
            BoardField token = new BoardField(i + 1, playerColor);
            token.setOccupied(true);
            listTokens.add(token);
        }

        return new Player(playerType, playerColor, listTokens.toArray(new BoardField[listTokens.size()]),
                name, imageResource);
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageResource() {
        return imageResource;
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    public PlayerColor getPlayerColor() {
        return playerColor;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * Returns the internal array, so changes made through it affect this player.
     */
    public BoardField[] getTokens() {
        return tokens;
    }

    public boolean isGameOver() {
        return isGameOver;
    }

    public void setGameOver(boolean gameOver) {
        isGameOver = gameOver;
    }

    public boolean isTurn() {
        return isTurn;
    }

    public void setTurn(boolean turn) {
        isTurn = turn;
    }

    public boolean isEnemyKill() {
        return isEnemyKill;
    }

    public void setEnemyKill(boolean enemyKill) {
        isEnemyKill = enemyKill;
    }

    public int getDiceRolls() {
        return diceRolls;
    }

    public void setDiceRolls(int diceRolls) {
        this.diceRolls = diceRolls;
    }

    public boolean isTokenHome() {
        return isTokenHome;
    }

    public void setTokenHome(boolean tokenHome) {
        isTokenHome = tokenHome;
    }

    public int getRoundStanding() {
        return roundStanding;
    }

    /**
     * These setters store the value as given with no range check, so counts such as missedMoves or
     * diceRolls take whatever a caller passes, negatives included.
     */
    public void setMissedMoves(int missedMoves) {
        this.missedMoves = missedMoves;
    }

    public int getMissedMoves() {
        return missedMoves;
    }

    public void setRoundStanding(int roundStanding) {
        this.roundStanding = roundStanding;
    }

    /**
     * Compares with equals, so a null state set through setPlayerState makes this throw
     * NullPointerException.
     */
    public boolean isActive() {
        return playerState.equals(PlayerState.ACTIVE);
    }

    public boolean isSkipNextTurn() {
        return skipNextTurn;
    }

    public void setSkipNextTurn(boolean skipNextTurn) {
        this.skipNextTurn = skipNextTurn;
    }

    public void setLastMoveWasUnmovable(boolean lastMoveWasUnmovable) {
        this.lastMoveWasUnmovable = lastMoveWasUnmovable;
    }

    public boolean isLastMoveWasUnmovable() {
        return lastMoveWasUnmovable;
    }

    public int getStuckForTurns() {
        return stuckForTurns;
    }

    public void setStuckForTurns(int stuckForTurns) {
        this.stuckForTurns = stuckForTurns;
    }

    /**
     * Keeps tokens whose isOccupied is true; since generateNewPlayer marks every token occupied, a
     * new four-token player returns all four here.
     */
    public BoardField[] getBaseTokens() {
        List<BoardField> baseTokens = new ArrayList<>();
        for (BoardField token : tokens) {
            if (token.isOccupied()) {
                baseTokens.add(token);
            }
        }

        // Each filter returns a new array, empty when no token matches, whose elements are the
        // same BoardField objects held in tokens.
        return baseTokens.toArray(new BoardField[baseTokens.size()]);
    }

    /**
     * Tests isSafe on each token; nothing here stops a token from matching more than one of the
     * three filters, or none of them.
     */
    public BoardField[] getFieldTokens() {
        List<BoardField> fieldTokens = new ArrayList<>();
        for (BoardField token : tokens) {
            if (token.isSafe()) {
                fieldTokens.add(token);
            }
        }

        return fieldTokens.toArray(new BoardField[fieldTokens.size()]);
    }

    public BoardField[] getHomeTokens() {
        List<BoardField> homeTokens = new ArrayList<>();
        for (BoardField token : tokens) {
            if (token.isEntry()) {
                homeTokens.add(token);
            }
        }

        return homeTokens.toArray(new BoardField[homeTokens.size()]);
    }
}
