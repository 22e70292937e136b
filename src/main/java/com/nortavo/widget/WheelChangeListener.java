/*
 * WheelView's changeItem calls this only when the new index differs from the old one.
 */
package com.nortavo.widget;

/**
 * Told whenever a wheel's current item changes.
 */
public interface WheelChangeListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
