/*
 * WheelView.scroll calls the first method before each spin starts; the second runs when that spin
 * ends.
 */
package com.nortavo.widget;

/**
 * Told when a wheel starts and stops scrolling.
 */
public interface WheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
