/*
 * Persists one analysis threshold object and one boolean flag in the private preferences file
 * "analysis_threshold_storage", using SharedPreferencesStorage's JSON-object and boolean helpers.
 */
package com.selnovio.fiberizer.storage.pref;

import android.content.Context;

import com.selnovio.fiberizer.storage.AnalysisThresholdStorage;
import com.selnovio.fiberizer.storage.models.AnalysisThreshold;

public class PrefAnalysisThresholdStorage implements AnalysisThresholdStorage {

    private SharedPreferencesStorage sharedPreferencesStorage;

    PrefAnalysisThresholdStorage(Context context) {
        sharedPreferencesStorage = new SharedPreferencesStorage(context, "analysis_threshold_storage");
    }

    @Override
    public void saveAnalysisThreshold(AnalysisThreshold analysisThreshold) {
        sharedPreferencesStorage.putObject("analysis_threshold", analysisThreshold);
    }

    @Override
    public AnalysisThreshold getAnalysisThreshold() {
        // If nothing has been saved, the model's default threshold comes back; a stored string
        // that cannot be parsed as AnalysisThreshold makes getObject throw
        // IllegalArgumentException.
        return sharedPreferencesStorage.getObject("analysis_threshold", AnalysisThreshold.class, AnalysisThreshold.getDefaultAnalysisThreshold());
    }

    @Override
    public void saveEnableDefaultAnalysisThreshold(boolean enable) {
        sharedPreferencesStorage.putBoolean("is_default_analysis_threshold", enable);
    }

    @Override
    public boolean isEnableAnalysisDefaultThreshold() {
        // The flag reads false until it is first saved.
        return sharedPreferencesStorage.getBoolean("is_default_analysis_threshold", false);
    }

}
