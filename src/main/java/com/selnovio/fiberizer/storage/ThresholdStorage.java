package com.selnovio.fiberizer.storage;

import android.util.SparseArray;

import com.selnovio.fiberizer.storage.models.Threshold;

/**
 * Pass/fail thresholds, one per wavelength, keyed by the wavelength in nm.
 */
public interface ThresholdStorage {

    /**
     * Every wavelength that has a threshold. A trace of any other wavelength has none.
     */
    int[] WAVELENGTHS = {850, 1300, 1310, 1383, 1490, 1550, 1625, 1650};

    int[] getWavelengths();

    void saveEnableThreshold(boolean enable);

    boolean isEnableThreshold();

    void saveThresholds(SparseArray<Threshold> thresholds);

    SparseArray<Threshold> getThresholds();

    boolean isEnableDefaultThreshold();

    void saveEnableDefaultThreshold(boolean enable);

}
