/*
 * Holds a level that starts at 1 and a long xp that starts at 0, exposed as l and xp.
 */
package com.nortavo.others.model;

public class Progress {

    private int level = 1;
    private long xp = 0;

    public int getL() {
        return level;
    }

    public void setL(int level) {
        this.level = level;
    }

    public long getXp() {
        return xp;
    }

    public void setXp(long xp) {
        this.xp = xp;
    }


}
