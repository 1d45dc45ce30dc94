/*
 * Pairs of save and get methods for each measurement choice. PON type, splitters and mode are kept
 * as int positions, and the GPS location as two floats saved in a single call.
 */
package com.selnovio.fiberizer.storage;

import android.util.Pair;

/**
 * Measurement setup choices kept between runs.
 */
public interface MeasurementStorage {

    void saveMeasurementPrepared(boolean prepared);

    boolean isMeasurementPrepared();

    /**
     * Stores a position rather than a value, so it stays meaningful only while the list it indexes
     * keeps the same order.
     */
    void savePonTypePosition(int position);

    int getPonTypePosition();

    void savePonFirstSplitterPosition(int position);

    int getPonFirstSplitterPosition();

    void savePonSecondSplitterPosition(int position);

    int getPonSecondSplitterPosition();

    void saveModePosition(int position);

    int getModePosition();

    void saveCheckConnectionQuality(boolean isCheck);

    boolean isCheckConnectionQuality();

    void saveDirectionEnable(boolean isEnable);

    boolean isDirectionEnable();

    void saveGpsEnable(boolean isEnabled);

    boolean isGpsEnable();

    /**
     * Latitude and longitude are saved together, so getGpsData returns them as one pair.
     */
    void saveGpsData(float latitude, float longitude);

    /**
     * Latitude first, longitude second.
     */
    Pair<Float, Float> getGpsData();

    void saveShowAnalogControlInSorViewer(boolean isShow);

    boolean isShowAnalogControlInSorViewer();

}
