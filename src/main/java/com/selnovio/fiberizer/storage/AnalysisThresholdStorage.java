package com.selnovio.fiberizer.storage;

import com.selnovio.fiberizer.storage.models.AnalysisThreshold;

/**
 * The trace analysis threshold and the flag that selects the built-in default instead.
 */
public interface AnalysisThresholdStorage {

    void saveAnalysisThreshold(AnalysisThreshold analysisThreshold);

    AnalysisThreshold getAnalysisThreshold();

    void saveEnableDefaultAnalysisThreshold(boolean enable);

    boolean isEnableAnalysisDefaultThreshold();

}
