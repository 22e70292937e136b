/*
 * Plain holder for the payout of a finished game: four place slots, each paired with a coin
 * amount, written and read only through the setters and getters, with no check that places are
 * distinct or that amounts add up.
 */
package com.nortavo.others.board2;

/**
 * The outcome under O/W: wN is the seat ("p1".."p4") that finished in place N, null while not
 * decided; cN is the coins paid for place N.
 */
public class CoinDistributionResult {
    private String w1, w2, w3, w4;
    /**
     * Ints default to 0, so a place whose coins were never set reads as paying nothing.
     */
    private int c1, c2, c3, c4;

    public String getW1() {
        return w1;
    }

    public void setW1(String w1) {
        this.w1 = w1;
    }

    public String getW2() {
        return w2;
    }

    public void setW2(String w2) {
        this.w2 = w2;
    }

    public String getW3() {
        return w3;
    }

    public void setW3(String w3) {
        this.w3 = w3;
    }

    public String getW4() {
        return w4;
    }

    public void setW4(String w4) {
        this.w4 = w4;
    }

    public int getC1() {
        return c1;
    }

    public void setC1(int c1) {
        this.c1 = c1;
    }

    public int getC2() {
        return c2;
    }

    public void setC2(int c2) {
        this.c2 = c2;
    }

    public int getC3() {
        return c3;
    }

    public void setC3(int c3) {
        this.c3 = c3;
    }

    public int getC4() {
        return c4;
    }

    public void setC4(int c4) {
        this.c4 = c4;
    }
}
