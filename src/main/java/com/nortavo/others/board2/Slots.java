/*
 * Holds four PlayerState references, one per slot, each null until set. Field slotN is read and
 * written through getPN and setPN, so accessor-based mapping sees p1 to p4.
 */
package com.nortavo.others.board2;

public class Slots {
    private PlayerState slot1, slot2, slot3, slot4;

    public void setP1(PlayerState slot1) {
        this.slot1 = slot1;
    }

    public void setP2(PlayerState slot2) {
        this.slot2 = slot2;
    }

    public void setP3(PlayerState slot3) {
        this.slot3 = slot3;
    }

    public void setP4(PlayerState slot4) {
        this.slot4 = slot4;
    }

    public PlayerState getP1() {
        return slot1;
    }

    public PlayerState getP2() {
        return slot2;
    }

    public PlayerState getP3() {
        return slot3;
    }

    public PlayerState getP4() {
        return slot4;
    }
}
