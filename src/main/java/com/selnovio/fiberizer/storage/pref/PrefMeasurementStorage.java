/*
 * Keeps measurement setup choices in the "measurement_storage" preferences file: positions as
 * ints, on/off settings as booleans, and the last GPS coordinates as two floats. Each setter
 * writes its key and commits at once. Each getter falls back to a fixed default when the key has
 * never been written: 0 for positions, false for switches and -1 for coordinates.
 */
package com.selnovio.fiberizer.storage.pref;

import android.content.Context;
import android.util.Pair;

import com.selnovio.fiberizer.storage.MeasurementStorage;

public class PrefMeasurementStorage implements MeasurementStorage {
    private SharedPreferencesStorage sharedPreferencesStorage;

    PrefMeasurementStorage(Context context) {
        sharedPreferencesStorage = new SharedPreferencesStorage(context, "measurement_storage");
    }

    @Override
    public void saveMeasurementPrepared(boolean prepared) {
        // Key strings are the stored identity of each setting, so changing one makes values saved
        // earlier read back as the default.
        sharedPreferencesStorage.putBoolean("measurement_prepared", prepared);
    }

    @Override
    public boolean isMeasurementPrepared() {
        return sharedPreferencesStorage.getBoolean("measurement_prepared", false);
    }

    @Override
    public void savePonTypePosition(int position) {
        sharedPreferencesStorage.putInt("pon_type_position", position);
    }

    @Override
    public int getPonTypePosition() {
        // The position reads 0 until saved; the splitter and mode positions below follow the same
        // rule.
        return sharedPreferencesStorage.getInt("pon_type_position", 0);
    }

    @Override
    public void savePonFirstSplitterPosition(int position) {
        sharedPreferencesStorage.putInt("pon_first_splitter_position", position);
    }

    @Override
    public int getPonFirstSplitterPosition() {
        return sharedPreferencesStorage.getInt("pon_first_splitter_position", 0);
    }

    @Override
    public void savePonSecondSplitterPosition(int position) {
        sharedPreferencesStorage.putInt("pon_second_splitter_position", position);
    }

    @Override
    public int getPonSecondSplitterPosition() {
        return sharedPreferencesStorage.getInt("pon_second_splitter_position", 0);
    }

    @Override
    public void saveModePosition(int position) {
        sharedPreferencesStorage.putInt("mode_position", position);
    }

    @Override
    public int getModePosition() {
        return sharedPreferencesStorage.getInt("mode_position", 0);
    }

    @Override
    public void saveCheckConnectionQuality(boolean isCheck) {
        sharedPreferencesStorage.putBoolean("check_connection_quality", isCheck);
    }

    @Override
    public boolean isCheckConnectionQuality() {
        return sharedPreferencesStorage.getBoolean("check_connection_quality", false);
    }

    @Override
    public void saveDirectionEnable(boolean isEnable) {
        sharedPreferencesStorage.putBoolean("direction", isEnable);
    }

    @Override
    public boolean isDirectionEnable() {
        return sharedPreferencesStorage.getBoolean("direction", false);
    }

    @Override
    public void saveGpsEnable(boolean isEnabled) {
        sharedPreferencesStorage.putBoolean("gps_enable", isEnabled);
    }

    @Override
    public boolean isGpsEnable() {
        return sharedPreferencesStorage.getBoolean("gps_enable", false);
    }

    @Override
    public void saveGpsData(float latitude, float longitude) {
        // Coordinates are kept as float, so they hold about seven significant digits, and each one
        // goes in its own commit.
        sharedPreferencesStorage.putFloat("gps_latitude", latitude);
        sharedPreferencesStorage.putFloat("gps_longitude", longitude);
    }

    @Override
    public Pair<Float, Float> getGpsData() {
        // Before any save, callers receive (-1.0, -1.0) rather than null.
        float latitude = sharedPreferencesStorage.getFloat("gps_latitude", -1.f);
        float longitude = sharedPreferencesStorage.getFloat("gps_longitude", -1.f);
        // The Pair holds the values boxed as Float, latitude first and longitude second.
        return new Pair<>(latitude, longitude);
    }

    @Override
    public void saveShowAnalogControlInSorViewer(boolean isShow) {
        sharedPreferencesStorage.putBoolean("analog_control_in_sor_viewer", isShow);
    }

    @Override
    public boolean isShowAnalogControlInSorViewer() {
        // Like every switch in this class, it reads false until saved.
        return sharedPreferencesStorage.getBoolean("analog_control_in_sor_viewer", false);
    }

}
