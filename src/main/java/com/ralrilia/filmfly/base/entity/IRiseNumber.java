/*
 * Contract for a view that animates a number: set an int or float target, a duration and an end
 * listener, then start.
 */
package com.ralrilia.filmfly.base.entity;

import com.ralrilia.filmfly.base.widget.RiseNumerTextView;

public interface IRiseNumber {
    void start();
    void withNumber(int number);
    void withNumber(float number);
    void setDuration(long duration);
    void setOnEndListener(RiseNumerTextView.EndListener callback);
}
