/*
 * Plain data holder for a four-slot record. For each slot number 1 to 4 it keeps a p value plus a,
 * n and s companion strings, alongside a city string and three ints: status, count and bonus.
 * Callers fill it through setters and read it through getters whose names are shorter than the
 * fields, so accessor-based mapping sees property names such as s, c, n and b. toMap copies part
 * of these values into a String-keyed map.
 */
package com.nortavo.others.board2;

import java.util.HashMap;
import java.util.Map;

public class Report {
    /**
     * Every string field starts null until its setter runs. The 1 to 4 suffix ties each p, a, n
     * and s value to one slot.
     */
    private String p1, p2, p3, p4, p1a, p2a, p3a, p4a, p1n, p2n, p3n, p4n, city, p1s, p2s, p3s, p4s;
    /**
     * status is explicitly 0, and count and bonus default to 0, so an unset int field reads as
     * zero and never as null.
     */
    private int status = 0, count, bonus;

    public void setS(int status) {
        this.status = status;
    }

    public int getS() {
        return status;
    }

    public void setP1(String p1) {
        this.p1 = p1;
    }

    public String getP1() {
        return p1;
    }

    public void setP2(String p2) {
        this.p2 = p2;
    }

    public String getP2() {
        return p2;
    }

    public String getP3() {
        return p3;
    }
    public String getP4() {
        return p4;
    }
    public void setP3(String p3) {
        this.p3 = p3;
    }
    public void setP4(String p4) {
        this.p4 = p4;
    }

    public String getP1n() {
        return p1n;
    }

    public void setP1n(String p1n) {
        this.p1n = p1n;
    }

    public String getP1a() {
        return p1a;
    }

    public void setP1a(String p1a) {
        this.p1a = p1a;
    }

    public String getP2n() {
        return p2n;
    }

    public void setP2n(String p2n) {
        this.p2n = p2n;
    }

    public String getP2a() {
        return p2a;
    }

    public void setP2a(String p2a) {
        this.p2a = p2a;
    }

    public String getP3n() {
        return p3n;
    }

    public void setP3n(String p3n) {
        this.p3n = p3n;
    }

    public String getP3a() {
        return p3a;
    }

    public void setP3a(String p3a) {
        this.p3a = p3a;
    }

    public String getP4n() {
        return p4n;
    }

    public void setP4n(String p4n) {
        this.p4n = p4n;
    }

    public String getP4a() {
        return p4a;
    }

    public void setP4a(String p4a) {
        this.p4a = p4a;
    }

    public String getP1s() {
        return p1s;
    }

    public void setP1s(String p1s) {
        this.p1s = p1s;
    }

    public String getP2s() {
        return p2s;
    }

    public void setP2s(String p2s) {
        this.p2s = p2s;
    }

    public String getP3s() {
        return p3s;
    }

    public void setP3s(String p3s) {
        this.p3s = p3s;
    }

    public String getP4s() {
        return p4s;
    }

    public void setP4s(String p4s) {
        this.p4s = p4s;
    }

    public String getC() {
        return city;
    }

    public void setC(String city) {
        this.city = city;
    }

    public int getN() {
        return count;
    }

    public void setN(int count) {
        this.count = count;
    }

    public int getB() {
        return bonus;
    }

    public void setB(int bonus) {
        this.bonus = bonus;
    }

    @com.google.firebase.database.Exclude
    public Map<String, Object> toMap() {
        // Builds a fresh map on each call with thirteen entries: status under "s", p1 to p4, and
        // the a and n strings for each slot. City, count, bonus and the four s strings are not
        // included. HashMap accepts null values, so an unset string appears as a key mapped to
        // null rather than being left out.
        HashMap<String, Object> result = new HashMap<>();
        result.put("s", getS());
        result.put("p1", getP1());
        result.put("p2", getP2());
        result.put("p3", getP3());
        result.put("p4", getP4());

        result.put("p1a", getP1a());
        result.put("p1n", getP1n());
        result.put("p2a", getP2a());
        result.put("p2n", getP2n());
        result.put("p3a", getP3a());
        result.put("p3n", getP3n());
        result.put("p4a", getP4a());
        result.put("p4n", getP4n());
        return result;
    }


}
