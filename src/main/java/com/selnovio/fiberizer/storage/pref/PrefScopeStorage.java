/*
 * Persists scope settings in the "scope_storage" preferences file: USB auto-connect and
 * auto-freeze switches, which default to on; tip, analysis mode and analysis parameter values as
 * ints; file naming options; and a JSON list of custom AnalysisParam entries. Setters commit
 * immediately, and getters return fixed defaults when a key is absent.
 */
package com.selnovio.fiberizer.storage.pref;

import android.content.Context;

import com.selnovio.fiberanalyser.model.AnalysisParam;
import com.selnovio.fiberizer.storage.ScopeStorage;

import java.util.List;

public class PrefScopeStorage implements ScopeStorage {
    private SharedPreferencesStorage sharedPreferencesStorage;

    PrefScopeStorage(Context context) {
        sharedPreferencesStorage = new SharedPreferencesStorage(context, "scope_storage");
    }

    @Override
    public void saveAutoConnectUsb(boolean isAutoConnect) {
        sharedPreferencesStorage.putBoolean("auto_connect_usb", isAutoConnect);
    }

    @Override
    public boolean isAutoConnectUsb() {
        return sharedPreferencesStorage.getBoolean("auto_connect_usb", true);
    }

    @Override
    public void saveTipMode(int tipId) {
        sharedPreferencesStorage.putInt("tip_position", tipId);
    }

    @Override
    public int getTipMode() {
        return sharedPreferencesStorage.getInt("tip_position", 0);
    }

    @Override
    public void saveAnalysisMode(int modeId) {
        sharedPreferencesStorage.putInt("analysis_mode", modeId);
    }

    @Override
    public int getAnalysisMode() {
        return sharedPreferencesStorage.getInt("analysis_mode", 0);
    }

    @Override
    public void saveAnalysisParams(int analysisParams) {
        sharedPreferencesStorage.putInt("analysis_params", analysisParams);
    }

    @Override
    public int getAnalysisParams() {
        return sharedPreferencesStorage.getInt("analysis_params", 0);
    }

    @Override
    public void saveAutoFreeze(boolean isAutoFreeze) {
        sharedPreferencesStorage.putBoolean("auto_freeze", isAutoFreeze);
    }

    @Override
    public boolean isAutoFreeze() {
        return sharedPreferencesStorage.getBoolean("auto_freeze", true);
    }

    @Override
    public void saveFilePrefix(String prefix) {
        // The power-meter storage also uses the key "file_prefix", but each class opens its own
        // preferences file, so the two values never overwrite each other.
        sharedPreferencesStorage.putString("file_prefix", prefix);
    }

    @Override
    public String getFilePrefix() {
        return sharedPreferencesStorage.getString("file_prefix", "default");
    }

    @Override
    public void saveIsFileNumber(boolean isFileNumber) {
        sharedPreferencesStorage.putBoolean("is_file_number", isFileNumber);
    }

    @Override
    public boolean isFileNumber() {
        // Numbering uses two separate keys: a boolean under "is_file_number" and an int under
        // "file_number", which default to false and 0.
        return sharedPreferencesStorage.getBoolean("is_file_number", false);
    }

    @Override
    public void saveFileNumber(int filenumber) {
        sharedPreferencesStorage.putInt("file_number", filenumber);
    }

    @Override
    public int getFileNumber() {
        return sharedPreferencesStorage.getInt("file_number", 0);
    }

    @Override
    public void saveCustomAnalysisParamList(List<AnalysisParam> analysisParams) {
        // The list is written as one JSON array string under a single key, replacing any earlier
        // list.
        sharedPreferencesStorage.putListObject("custom_analysis_param_list", analysisParams);
    }

    @Override
    public List<AnalysisParam> getCustomAnalysisParamList() {
        // With nothing stored, the helper parses "[]" and returns an empty list instead of null;
        // it rebuilds each element as AnalysisParam from the class passed here.
        return sharedPreferencesStorage.getListObject("custom_analysis_param_list", AnalysisParam.class);
    }


}
