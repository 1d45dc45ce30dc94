/*
 * PON settings read from JSON: input and output ratios for a first and second splitter, and a type
 * string. LinkMap.isPonMeasurement compares that string against Type's names, treating "NotAPon"
 * as not a PON. All fields are boxed and stay null when their keys are absent.
 */
package com.selnovio.linkmap.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PonParameters {

    @SerializedName("firstSplitterInRatio")
    @Expose
    private Integer firstSplitterInRatio;
    @SerializedName("firstSplitterOutRatio")
    @Expose
    private Integer firstSplitterOutRatio;
    @SerializedName("secondSplitterInRatio")
    @Expose
    private Integer secondSplitterInRatio;
    @SerializedName("secondSplitterOutRatio")
    @Expose
    private Integer secondSplitterOutRatio;
    /**
     * Kept as a string, so it is compared against Type.name() values and not against the enum
     * itself.
     */
    @SerializedName("type")
    @Expose
    private String type;

    public Integer getFirstSplitterInRatio() {
        return firstSplitterInRatio;
    }

    public Integer getFirstSplitterOutRatio() {
        return firstSplitterOutRatio;
    }

    public Integer getSecondSplitterInRatio() {
        return secondSplitterInRatio;
    }

    public Integer getSecondSplitterOutRatio() {
        return secondSplitterOutRatio;
    }

    public String getType() {
        return type;
    }

    public enum Type {
        NotAPon, ManualPon, AutoPon
    }

}
