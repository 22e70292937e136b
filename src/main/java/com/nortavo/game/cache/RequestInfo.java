/*
 * Holds a key, a value and an int status that starts at -1.
 */
package com.nortavo.game.cache;

public class RequestInfo {

    String key;
    String value;
    public int status = -1;

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
