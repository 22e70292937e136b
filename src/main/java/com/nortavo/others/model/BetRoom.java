/*
 * Holds the single value e with no check, so zero or negative values pass through unchanged.
 */
package com.nortavo.others.model;

/**
 * A betting room as Gson and Firebase carry it. The entry fee e stays 0 until set.
 */
public class BetRoom {
    private int e;

    public int getE() {
        return e;
    }

    public void setE(int e) {
        this.e = e;
    }
}
