/*
 * Pairs of save and get methods for scope settings. Tip mode, analysis mode and analysis
 * parameters are ints, and the custom analysis profiles are saved and read back as a whole list.
 */
package com.selnovio.fiberizer.storage;

import com.selnovio.fiberanalyser.model.AnalysisParam;

import java.util.List;

/**
 * Fiber scope settings: connection, tip and analysis choices, file naming and the user's own
 * analysis profiles.
 */
public interface ScopeStorage {

    void saveAutoConnectUsb(boolean isAutoConnect);

    boolean isAutoConnectUsb();

    void saveTipMode(int tipId);

    int getTipMode();

    void saveAnalysisMode(int modeId);

    int getAnalysisMode();

    /**
     * Takes a single int, unlike the AnalysisParam list below.
     */
    void saveAnalysisParams(int analysisParams);

    int getAnalysisParams();

    void saveAutoFreeze(boolean isAutoFreeze);

    boolean isAutoFreeze();

    void saveFilePrefix(String prefix);

    String getFilePrefix();

    void saveIsFileNumber(boolean isFileNumber);

    boolean isFileNumber();

    /**
     * Stored separately from isFileNumber, so the number is kept even while numbering is off.
     */
    void saveFileNumber(int filenumber);

    int getFileNumber();

    /**
     * Saves the whole list at once; getCustomAnalysisParamList returns the full list rather than
     * one entry.
     */
    void saveCustomAnalysisParamList(List<AnalysisParam> analysisParams);

    List<AnalysisParam> getCustomAnalysisParamList();

}
