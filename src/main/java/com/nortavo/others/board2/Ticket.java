/*
 * Holds one record with an id, a winner string, a name and an avatar for each of four positions, a
 * boolean flag and a long sentAt. All of it is exposed through short accessors.
 */
package com.nortavo.others.board2;

public class Ticket {
    /**
     * id is set to null explicitly; the other strings also start null until their setters run.
     */
    private String id = null, winner, name1, avatar1, name2, avatar2, name3, avatar3, name4, avatar4;
    /**
     * ready is reached through isM and setM, so bean-style mapping treats it as a boolean property
     * named m. It starts false.
     */
    private boolean ready = false;
    /**
     * Primitive, so it reads 0 until setS is called.
     */
    private long sentAt;

    public boolean isM() {
        return ready;
    }
    public void setM(boolean ready) {
        this.ready = ready;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getW() {
        return winner;
    }

    public void setW(String winner) {
        this.winner = winner;
    }

    public String getN1() {
        return name1;
    }

    public void setN1(String name1) {
        this.name1 = name1;
    }

    public String getAv1() {
        return avatar1;
    }

    public void setAv1(String avatar1) {
        this.avatar1 = avatar1;
    }

    public String getN2() {
        return name2;
    }

    public void setN2(String name2) {
        this.name2 = name2;
    }

    public String getAv2() {
        return avatar2;
    }

    public void setAv2(String avatar2) {
        this.avatar2 = avatar2;
    }

    public String getN3() {
        return name3;
    }

    public void setN3(String name3) {
        this.name3 = name3;
    }

    public String getAv3() {
        return avatar3;
    }

    public void setAv3(String avatar3) {
        this.avatar3 = avatar3;
    }

    public String getN4() {
        return name4;
    }

    public void setN4(String name4) {
        this.name4 = name4;
    }

    public String getAv4() {
        return avatar4;
    }

    public void setAv4(String avatar4) {
        this.avatar4 = avatar4;
    }

    public long getS() {
        return sentAt;
    }

    public void setS(long sentAt) {
        this.sentAt = sentAt;
    }
}
