/*
 * Keeps one player's coins, level, xp, score and order, plus two MatchInfo entries held under CM
 * and M, as plain fields behind short-named accessors with no validation.
 */
package com.nortavo.others.model;

/**
 * getC and setC read and write the same coins field as getCoins and setCoins. New instances start
 * at level 1 with 0 coins.
 */
public class PlayerStats {
    private Object data = 0L;
    private int coins = 0, level = 1;
    /**
     * Both stay null until setCM or setM assigns them.
     */
    private MatchInfo currentMatch, match;

    /**
     * Start at 0 and accept any int, negative values included.
     */
    private int xp, score, order;
    public int getCoins() {
        return coins;
    }
    public void setCoins(int coins) {
        this.coins = coins;
    }

    public void setCM(MatchInfo currentMatch) {
        this.currentMatch = currentMatch;
    }

    public MatchInfo getCM() {
        return currentMatch;
    }

    public void setM(MatchInfo match) {
        this.match = match;
    }

    public MatchInfo getM() {
        return match;
    }

    public int getC() {
        return coins;
    }

    public int getXp() {
        return xp;
    }
    public void setXp(int xp) {
        this.xp = xp;
    }
    public int getL() {
        return level;
    }
    public void setL(int level) {
        this.level = level;
    }
    /**
     * Writes the same field as setCoins, so whichever of the two runs last decides the value.
     */
    public void setC(int coins) {
        this.coins = coins;
    }
    /**
     * Accepts any type; the field starts as the Long 0.
     */
    public void setD(Object data) {
        this.data = data;
    }

    public int getS() {
        return score;
    }

    public void setS(int score) {
        this.score = score;
    }

    public int getO() {
        return order;
    }

    public void setO(int order) {
        this.order = order;
    }
}
