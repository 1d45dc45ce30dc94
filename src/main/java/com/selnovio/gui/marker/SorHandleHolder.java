package com.selnovio.gui.marker;

import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;

/**
 * A trace handle with its resolution and its length and level ranges, read once on construction.
 * getLength and getLevel are the spans (max - min).
 */
class SorHandleHolder {
    final SorHandle sorHandle;
    private final double resolution;
    private final double minLength;
    private final double length;
    private final double minLevel;
    private final double level;

    SorHandleHolder(SorHandle sorHandle) {
        this.sorHandle = sorHandle;
        resolution = SorInfo.getResolution(sorHandle);
        minLength = SorInfo.getMinLength(sorHandle);
        length = SorInfo.getMaxLength(sorHandle) - minLength;
        minLevel = SorInfo.getMinLevel(sorHandle);
        level = SorInfo.getMaxLevel(sorHandle) - minLevel;
    }

    double getResolution() {
        return resolution;
    }

    double getLength() {
        return length;
    }

    double getMinLength() {
        return minLength;
    }

    double getLevel() {
        return level;
    }

    double getMinLevel() {
        return minLevel;
    }
}
