/*
 * Holds one analysis threshold loaded from storage, a built-in default, and a flag choosing which
 * of the two callers receive. The constructor reads storage before building the default. The
 * setter changes memory only, until saveToStorage writes the custom threshold and the flag back.
 */
package com.selnovio.fiberizer.threshold;

import com.selnovio.fiberizer.storage.AnalysisThresholdStorage;
import com.selnovio.fiberizer.storage.models.AnalysisThreshold;

public class AnalysisThresholdContainer {
    private AnalysisThresholdStorage mAnalysisThresholdStorage;

    private AnalysisThreshold mAnalysisThreshold;
    private AnalysisThreshold mDefaultAnalysisThreshold;

    private boolean mIsDefaultEnabled;

    public AnalysisThresholdContainer(AnalysisThresholdStorage storage) {
        mAnalysisThresholdStorage = storage;

        loadFromStorage();
        loadDefaultThresholds();
    }

    private void loadFromStorage() {
        mAnalysisThreshold = mAnalysisThresholdStorage.getAnalysisThreshold();
        mIsDefaultEnabled = mAnalysisThresholdStorage.isEnableAnalysisDefaultThreshold();
    }

    private void loadDefaultThresholds() {
        mDefaultAnalysisThreshold = AnalysisThreshold.getDefaultAnalysisThreshold();
    }

    /**
     * The default threshold is never written; each construction rebuilds it from
     * AnalysisThreshold.
     */
    public void saveToStorage() {
        mAnalysisThresholdStorage.saveAnalysisThreshold(mAnalysisThreshold);
        mAnalysisThresholdStorage.saveEnableDefaultAnalysisThreshold(mIsDefaultEnabled);
    }

    /**
     * While the flag is set, the custom value stays loaded and is returned again once the flag is
     * cleared.
     */
    public AnalysisThreshold getAnalysisThreshold() {
        if (mIsDefaultEnabled) {
            return mDefaultAnalysisThreshold;
        } else {
            return mAnalysisThreshold;
        }
    }

    public void setDefaultEnabled(boolean isEnabled) {
        mIsDefaultEnabled = isEnabled;
    }

    public boolean isDefaultEnabled() {
        return mIsDefaultEnabled;
    }
}
