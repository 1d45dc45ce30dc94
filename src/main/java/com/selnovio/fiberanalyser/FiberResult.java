/*
 * Plain result record for one analysed frame, built and filled by the native analyse call.
 * FiberAnalyser then sets resultBitmap on the Java side.
 */
package com.selnovio.fiberanalyser;

import android.graphics.Bitmap;

public class FiberResult {
    public boolean isValid;
    public Conclusion conclusion;

    public boolean isRectMode;
    public boolean isMultiMode;
    public FiberScope scope;

    /**
     * Counts split by zone letter, by severity (critical, significant, ignorable) and by kind
     * (defect or scratch).
     */
    public long aDefectCriticalCount;
    public long aScratchCriticalCount;

    public long aDefectSignificantCount;
    public long aScratchSignificantCount;

    public long bDefectCriticalCount;
    public long bScratchCriticalCount;
    public long dDefectCriticalCount;
    public long dScratchCriticalCount;
    public long bDefectSignificantCount;
    public long bScratchSignificantCount;
    public long dDefectSignificantCount;
    public long dScratchSignificantCount;
    public long dDefectIgnorableCount;
    public long dScratchIgnorableCount;
    public long bDefectIgnorableCount;
    public long bScratchIgnorableCount;
    public long aDefectIgnorableCount;
    public long aScratchIgnorableCount;

    /**
     * Set in FiberAnalyser.analyse from the buffer after the native call, not by native code.
     */
    public Bitmap resultBitmap;
    public int analysisParam;

    public FiberResult() {

    }

    /**
     * Outcome of one analysis; every value except PASS and FAIL names a reason no verdict was
     * reached.
     */
    public enum Conclusion {
        NO_INFO,
        PASS,
        FAIL,
        NO_CENTRE,
        NO_FOCUS,
        NO_FIBER,
        SHAKE
    }

    public enum FiberScope {
        LIGTEL,
        LIGTEL_CHN_JDSU,
        LIGTEL_CHN_200,
        ODM_VIS400D,
        UVC_JDSU,
        ANRITSU,
        AUTO_GET,
        LIGTEL_DI2000,
        UNKNOWN
    }
}
