/*
 * Groups three references, a CoinDistributionResult, a Slots and a Seats, each null until set. The
 * one-letter accessors w, p and u, not the field names, are what accessor-based mapping sees.
 */
package com.nortavo.others.board2;

public class Session {
    private CoinDistributionResult way;
    private Slots previous;
    private com.nortavo.others.model.Seats seats;

    public CoinDistributionResult getW() {
        return way;
    }

    public void setW(CoinDistributionResult way) {
        this.way = way;
    }

    public Slots getP() {
        return previous;
    }

    public void setP(Slots previous) {
        this.previous = previous;
    }

    public com.nortavo.others.model.Seats getU() {
        return seats;
    }

    public void setU(com.nortavo.others.model.Seats seats) {
        this.seats = seats;
    }
}
