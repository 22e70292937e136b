/*
 * Carries one seat's status and skip count as plain ints with no range check; @Exclude on the
 * alias getters keeps Firebase from serializing them as extra properties beside s and k.
 */
package com.nortavo.others.board2;

import com.google.firebase.database.Exclude;

/**
 * One seat under O/P. s is the seat status (1 playing, 2 or 3 left, 4 finished); k counts the
 * turns skipped in a row. getSTATUS and getSKIP read the same fields as getS and getK.
 */
public class PlayerState {
    private int s, k;

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    @Exclude
    public int getSTATUS() {
        return s;
    }

    @Exclude
    public int getSKIP() {
        return k;
    }
}
