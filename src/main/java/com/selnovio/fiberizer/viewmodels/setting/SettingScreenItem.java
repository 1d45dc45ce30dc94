/*
 * Lists the settings screens with fixed positions. Stored positions are turned back into items
 * with values()[position], so each position must equal its declaration index.
 */
package com.selnovio.fiberizer.viewmodels.setting;

public enum SettingScreenItem {
    INTERFACE(0),
    DATA_SOURCE(1),
    MEASUREMENT(2),
    FIBER_SCOPE(3),
    FILE_NAMING(4),
    HELP(5),
    DIAGNOSTIC(6),
    ABOUT(7);

    private final int position;

    private SettingScreenItem(int position) {
        this.position = position;
    }

    public int position() {
        return position;
    }
}
