/*
 * Mutable holder for one-letter statistics: mostly nullable Integer values, plus an arbitrary
 * Object t, the strings u, m and sk, and a primitive int c. Each field has a plain getter and
 * setter pair and there is no other logic, so the accessors define the property names a mapper
 * sees.
 */
package com.nortavo.others.board2;

public class Stats {
    /**
     * The Integer fields start null, so a value never set can be told apart from a stored 0.
     * Unboxing one of them into an int while it is still null throws NullPointerException.
     */
    private Integer e;
    private Integer f;
    private Integer g;
    private Integer h;
    private Integer i;
    private Integer j;
    private Integer k;
    private Integer l;
    private Integer n;
    private Integer o;
    private Integer p;
    private Integer q;
    private Integer r;
    private Integer s;
    /**
     * Declared as Object, so any value can be stored here and readers must check or cast its type.
     */
    private Object t;
    private String u;
    /**
     * Unlike the Integer fields, c is primitive: it starts at 0 and can never be null.
     */
    private int c = 0;
    private Integer v;
    private Integer w;
    /**
     * m is a String whose default is the text -1, not a number, so it must be compared as a
     * string.
     */
    private String m = "-1";
    /**
     * sk is the only field whose accessors, setSk and getSk, use two letters; its setter parameter
     * is named key.
     */
    private String sk;

    public Integer getE() {
        return e;
    }

    public void setE(Integer e) {
        this.e = e;
    }


    public Integer getF() {
        return f;
    }

    public void setF(Integer f) {
        this.f = f;
    }

    public Integer getG() {
        return g;
    }

    public void setG(Integer g) {
        this.g = g;
    }

    public Integer getH() {
        return h;
    }

    public void setH(Integer h) {
        this.h = h;
    }

    public Integer getI() {
        return i;
    }

    public void setI(Integer i) {
        this.i = i;
    }

    public Integer getJ() {
        return j;
    }

    public void setJ(Integer j) {
        this.j = j;
    }

    public Integer getK() {
        return k;
    }

    public void setK(Integer k) {
        this.k = k;
    }

    public Integer getL() {
        return l;
    }

    public Integer getN() {
        return n;
    }

    public void setN(Integer n) {
        this.n = n;
    }

    public Integer getO() {
        return o;
    }

    public void setO(Integer o) {
        this.o = o;
    }

    public Integer getP() {
        return p;
    }

    public void setP(Integer p) {
        this.p = p;
    }

    public Integer getQ() {
        return q;
    }

    public void setQ(Integer q) {
        this.q = q;
    }

    public Integer getR() {
        return r;
    }

    public void setR(Integer r) {
        this.r = r;
    }

    public Integer getS() {
        return s;
    }

    public void setS(Integer s) {
        this.s = s;
    }

    public Integer getV() {
        return v;
    }

    public void setV(Integer v) {
        this.v = v;
    }

    public Integer getW() {
        return w;
    }

    public void setW(Integer w) {
        this.w = w;
    }
    public void setL(Integer l) {
        this.l = l;
    }

    public String getU() {
        return u;
    }

    public void setU(String u) {
        this.u = u;
    }

    public int getC() {
        return c;
    }
    public void setC(int c) {
        this.c = c;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public void setT(Object t) {
        this.t = t;
    }

    public Object getT() {
        return t;
    }
    public void setSk(String key) {
        this.sk = key;
    }
    public String getSk() {
        return sk;
    }
}
