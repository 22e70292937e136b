/*
 * Holds data for four numbered seats plus three shared values: coins, bet and score. Each seat N
 * has a MatchInfo under getMN, a second MatchInfo under getCMN, an int under getCN and a level
 * under getLN. There is no logic beyond the getters and setters.
 */
package com.nortavo.others.model;

public class Seats {
    /**
     * The matchN and currentMatchN MatchInfo references are null until set. The M accessors reach
     * matchN and the CM accessors reach currentMatchN.
     */
    private MatchInfo match1, match2, match3, match4, currentMatch1, currentMatch2, currentMatch3, currentMatch4;
    /**
     * All int fields default to 0. The unnumbered coins field is separate from coins1 to coins4:
     * it is reached through getC and setC, while getC1 to getC4 reach the numbered fields. bet
     * uses getB and score uses getS.
     */
    private int coins1, coins2, coins3, coins4, coins, bet, score, level1, level2, level3, level4;

    public int getB() {
        return bet;
    }
    public void setB(int bet) {
        this.bet = bet;
    }
    public int getC() {
        return coins;
    }
    public void setC(int coins) {
        this.coins = coins;
    }

    public int getC1() {
        return coins1;
    }

    public void setC1(int coins1) {
        this.coins1 = coins1;
    }

    public int getC2() {
        return coins2;
    }

    public void setC2(int coins2) {
        this.coins2 = coins2;
    }

    public int getC3() {
        return coins3;
    }

    public void setC3(int coins3) {
        this.coins3 = coins3;
    }

    public int getC4() {
        return coins4;
    }

    public void setC4(int coins4) {
        this.coins4 = coins4;
    }

    public int getS() {
        return score;
    }

    public void setS(int score) {
        this.score = score;
    }

    public MatchInfo getM1() {
        return match1;
    }

    public void setM1(MatchInfo match1) {
        this.match1 = match1;
    }

    public MatchInfo getCM1() {
        return currentMatch1;
    }

    public void setCM1(MatchInfo currentMatch1) {
        this.currentMatch1 = currentMatch1;
    }

    public int getL1() {
        return level1;
    }

    public void setL1(int level1) {
        this.level1 = level1;
    }

    public MatchInfo getM2() {
        return match2;
    }

    public void setM2(MatchInfo match2) {
        this.match2 = match2;
    }

    public MatchInfo getCM2() {
        return currentMatch2;
    }

    public void setCM2(MatchInfo currentMatch2) {
        this.currentMatch2 = currentMatch2;
    }

    public int getL2() {
        return level2;
    }

    public void setL2(int level2) {
        this.level2 = level2;
    }

    public MatchInfo getM3() {
        return match3;
    }

    public void setM3(MatchInfo match3) {
        this.match3 = match3;
    }

    public MatchInfo getCM3() {
        return currentMatch3;
    }

    public void setCM3(MatchInfo currentMatch3) {
        this.currentMatch3 = currentMatch3;
    }

    public int getL3() {
        return level3;
    }

    public void setL3(int level3) {
        this.level3 = level3;
    }

    public MatchInfo getM4() {
        return match4;
    }

    public void setM4(MatchInfo match4) {
        this.match4 = match4;
    }

    public MatchInfo getCM4() {
        return currentMatch4;
    }

    public void setCM4(MatchInfo currentMatch4) {
        this.currentMatch4 = currentMatch4;
    }

    public int getL4() {
        return level4;
    }

    public void setL4(int level4) {
        this.level4 = level4;
    }
}
