/*
 * Holds lists of Progress and BetRoom entries, a list of id strings and three int settings, all
 * read and written through plain accessors.
 */
package com.nortavo.others.model;

import java.util.List;

public class GameState {

    private List<Progress> lM;
    /**
     * The two BetRoom lists are kept separately under the _2 and _4 names. All lists stay null
     * until set.
     */
    private List<BetRoom> BRm_2, BRm_4;

    private List<String> ids;

    private int rAd;
    /**
     * adc starts at 10 and db at 500, while rAd defaults to 0.
     */
    private int adc = 10;
    private int db = 500;

    public int getDb() {
        return db;
    }
    public void setDb(int v) {
        this.db = v;
    }

    public List<Progress> getlM() {
        return lM;
    }

    public void setlM(List<Progress> lM) {
        this.lM = lM;
    }


    public List<BetRoom> getBRm_2() {
        return BRm_2;
    }

    public void setBRm_2(List<BetRoom> list) {
        this.BRm_2 = list;
    }

    public List<BetRoom> getBRm_4() {
        return BRm_4;
    }

    public void setBRm_4(List<BetRoom> list) {
        this.BRm_4 = list;
    }

    public void setAdc(int v) {
        this.adc = v;
    }

    public int getAdc() {
        return this.adc;
    }

    public int getrAd() {
        return this.rAd;
    }

    public void setrAd(int v) {
        this.rAd = v;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}
