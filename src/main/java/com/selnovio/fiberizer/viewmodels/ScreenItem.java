/*
 * A fixed list of screens; position() returns each screen's number, which equals its declaration
 * index from 0 to 5.
 */
package com.selnovio.fiberizer.viewmodels;

public enum ScreenItem {
    FILE(0),
    MEASUREMENT(1),
    REPORT(2),
    FIBER_SCOPE(3),
    POWER_METER(4),
    SETTING(5);

    private final int position;

    ScreenItem(int position) {
        this.position = position;
    }

    public int position() {
        return position;
    }
}
