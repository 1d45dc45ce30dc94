/*
 * Size and count limits for one zone, serialized by Gson under the same key names; for example,
 * cladding is built as (2, 5, 5).
 */
package com.selnovio.fiberanalyser.model;

import com.google.gson.annotations.SerializedName;

public class AnalysisLimit {
    @SerializedName("sizeMin")
    public int sizeMin;
    @SerializedName("sizeMax")
    public int sizeMax;
    @SerializedName("countMax")
    public int countMax;

    public AnalysisLimit(int sizeMin, int sizeMax, int countMax) {
        this.sizeMin = sizeMin;
        this.sizeMax = sizeMax;
        this.countMax = countMax;
    }
}
