/*
 * Holds a user's name, age, city, phone and install id as strings, with short accessors and a
 * toMap that copies all five into a map.
 */
package com.nortavo.others.model;

import java.util.HashMap;
import java.util.Map;

public class Account {
    private String name, age, city, phone, installId;
    /**
     * Declaring the two-argument constructor removes Java's implicit no-argument one, so this
     * empty constructor keeps it available for reflective construction.
     */
    public Account() {

    }

    public Account(String name, String city) {
        this.name = name;
        this.city = city;
    }
    public String getC() {
        return city;
    }
    public void setC(String city) {
        this.city = city;
    }
    public String getN() {
        return name;
    }

    public void setN(String name) {
        this.name = name;
    }

    public String getA() {
        return age;
    }

    public void setA(String age) {
        this.age = age;
    }

    public String getP() {
        return phone;
    }

    public void setP(String phone) {
        this.phone = phone;
    }

    public String getiId() {
        return installId;
    }

    public void setiId(String installId) {
        this.installId = installId;
    }

    @com.google.firebase.database.Exclude
    public Map<String, Object> toMap() {
        // Keys n, c, a and p match the accessor names. The install id goes under iid, while its
        // accessors are getiId and setiId.
        HashMap<String, Object> result = new HashMap<>();
        result.put("iid", getiId());
        result.put("n", getN());
        result.put("c", getC());
        result.put("a", getA());
        result.put("p", getP());
        return result;
    }
}
