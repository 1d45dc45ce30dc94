/*
 * Keeps per-wavelength event thresholds: a custom set loaded from storage and a default set built
 * from the storage's wavelength list. It also keeps an enable flag and a flag choosing default
 * over custom. Lookups go by wavelength or by a remembered position in that list, and
 * EventThreshold wraps what they return. Setters act in memory until saveToStorage writes them
 * back.
 */
package com.selnovio.fiberizer.threshold;

import android.util.SparseArray;

import com.selnovio.fiberizer.storage.ThresholdStorage;
import com.selnovio.fiberizer.storage.models.Threshold;

import org.json.JSONException;

public class ThresholdsContainer {
    private ThresholdStorage mThresholdStorage;

    private SparseArray<Threshold> mThresholds;
    private SparseArray<Threshold> mDefaultThresholds;
    /**
     * This is an index into getWavelengths(), not a wavelength; it starts at 0 and saveToStorage
     * does not persist it.
     */
    private int mPositionWavelengthSetting = 0;

    private boolean mIsEnable;
    private boolean mIsDefaultEnabled;

    public ThresholdsContainer(ThresholdStorage storage) {
        mThresholdStorage = storage;

        // Defaults are built after storage is read; both steps rely on mThresholdStorage being
        // assigned first.
        loadFromStorage();
        loadDefaultThresholds();
    }

    private void loadFromStorage() {
        mIsEnable = mThresholdStorage.isEnableThreshold();
        mThresholds = mThresholdStorage.getThresholds();
        mIsDefaultEnabled = mThresholdStorage.isEnableDefaultThreshold();
    }

    public void saveToStorage() {
        mThresholdStorage.saveEnableThreshold(mIsEnable);
        mThresholdStorage.saveThresholds(mThresholds);
        mThresholdStorage.saveEnableDefaultThreshold(mIsDefaultEnabled);
    }

    public int[] getWavelengths() {
        return mThresholdStorage.getWavelengths();
    }

    private void loadDefaultThresholds() {
        // The null guard builds the defaults once per instance. For example, wavelengths {1310,
        // 1550} give two entries, each from Threshold.getDefaultThreshold.
        if (mDefaultThresholds == null) {
            SparseArray<Threshold> defaultThresholds = new SparseArray<>();
            for (int wavelength : getWavelengths()) {
                defaultThresholds.put(wavelength, Threshold.getDefaultThreshold(wavelength));
            }

            mDefaultThresholds = defaultThresholds;
        }
    }

    public void setEnable(boolean isEnable) {
        mIsEnable = isEnable;
    }

    public boolean isEnable() {
        return mIsEnable;
    }

    /**
     * A wavelength with no entry in the chosen set returns null.
     */
    public Threshold getThreshold(int wavelength) {
        if (mIsDefaultEnabled) {
            return mDefaultThresholds.get(wavelength);
        } else {
            return mThresholds.get(wavelength);
        }
    }

    public Threshold getThresholdByPosition() {
        // A position outside the wavelength array throws ArrayIndexOutOfBoundsException.
        int wavelength = getWavelengths()[mPositionWavelengthSetting];
        if (mIsDefaultEnabled) {
            return mDefaultThresholds.get(wavelength);
        } else {
            return mThresholds.get(wavelength);
        }
    }

    public void setPositionWavelengthSetting(int position) {
        mPositionWavelengthSetting = position;
    }
    public int getPositionWavelengthSetting() {
        return mPositionWavelengthSetting;
    }

    public void setDefaultEnabled(boolean isEnabled) {
        mIsDefaultEnabled = isEnabled;
    }

    public boolean isDefaultEnabled() {
        return mIsDefaultEnabled;
    }

    public String getThresholdsReport() throws JSONException {
        // The report always uses the custom set, even while defaults are enabled.
        return new EventThresholdReport().getThresholdsReport(mThresholds);
    }
}
