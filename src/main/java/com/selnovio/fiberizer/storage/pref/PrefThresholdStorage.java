/*
 * Stores per-wavelength thresholds and two flags in the "threshold_storage" preferences file. Each
 * Threshold is saved as JSON under a key built from its wavelength. A read rebuilds a SparseArray
 * keyed by the same wavelengths and fills any gap with that wavelength's default.
 */
package com.selnovio.fiberizer.storage.pref;

import android.content.Context;
import android.util.SparseArray;

import com.selnovio.fiberizer.storage.ThresholdStorage;
import com.selnovio.fiberizer.storage.models.Threshold;

public class PrefThresholdStorage implements ThresholdStorage {

    private SharedPreferencesStorage sharedPreferencesStorage;

    PrefThresholdStorage(Context context) {
        sharedPreferencesStorage = new SharedPreferencesStorage(context, "threshold_storage");
    }

    @Override
    public int[] getWavelengths() {
        // Returns the WAVELENGTHS array itself, the same one that save and load loop over to build
        // their keys.
        return WAVELENGTHS;
    }

    @Override
    public void saveEnableThreshold(boolean enable) {
        sharedPreferencesStorage.putBoolean("enable_checked_thresholds", enable);
    }

    @Override
    public boolean isEnableThreshold() {
        return sharedPreferencesStorage.getBoolean("enable_checked_thresholds", false);
    }

    @Override
    public void saveThresholds(SparseArray<Threshold> thresholds) {
        for (int WAVELENGTH : WAVELENGTHS) {
            // A wavelength of 1550, for example, would be stored under
            // "threshold_wavelength_1550". Only the wavelengths listed in WAVELENGTHS are written,
            // and other entries in the array are ignored.
            String key = "threshold_wavelength_" + WAVELENGTH;
            sharedPreferencesStorage.putObject(key, thresholds.get(WAVELENGTH));
        }
    }

    @Override
    public SparseArray<Threshold> getThresholds() {
        SparseArray<Threshold> thresholds = new SparseArray<>();
        for (int WAVELENGTH : WAVELENGTHS) {
            String key = "threshold_wavelength_" + WAVELENGTH;
            // A missing key yields Threshold.getDefaultThreshold for that wavelength, so the
            // result has one entry for each listed wavelength.
            thresholds.put(WAVELENGTH, sharedPreferencesStorage.getObject(key, Threshold.class, Threshold.getDefaultThreshold(WAVELENGTH)));
        }

        return thresholds;
    }

    @Override
    public boolean isEnableDefaultThreshold() {
        return sharedPreferencesStorage.getBoolean("is_default_threshold", false);
    }

    @Override
    public void saveEnableDefaultThreshold(boolean enable) {
        sharedPreferencesStorage.putBoolean("is_default_threshold", enable);
    }


}
