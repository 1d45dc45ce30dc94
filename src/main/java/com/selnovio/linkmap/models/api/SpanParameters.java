/*
 * Span settings read from JSON: begin and end indices, compensated loss at each end, and flags
 * saying whether each end includes event loss. Fields are boxed, so an absent key yields null and
 * unboxing it throws. LinkMap exposes this object through getSpanParameters.
 */
package com.selnovio.linkmap.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpanParameters {

    /**
     * Declared as Integer while Event losses are Double, so JSON values with a fraction do not fit
     * this field.
     */
    @SerializedName("beginCompensatedLoss")
    @Expose
    private Integer beginCompensatedLoss;
    @SerializedName("beginIncludesEventLoss")
    @Expose
    private Boolean beginIncludesEventLoss;
    @SerializedName("beginIndex")
    @Expose
    private Integer beginIndex;
    @SerializedName("endCompensatedLoss")
    @Expose
    private Integer endCompensatedLoss;
    @SerializedName("endIncludesEventLoss")
    @Expose
    private Boolean endIncludesEventLoss;
    @SerializedName("endIndex")
    @Expose
    private Integer endIndex;

    public Integer getBeginIndex() {
        return beginIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public Boolean getBeginIncludesEventLoss() {
        return beginIncludesEventLoss;
    }

    public Integer getBeginCompensatedLoss() {
        return beginCompensatedLoss;
    }

    public Boolean getEndIncludesEventLoss() {
        return endIncludesEventLoss;
    }

    public Integer getEndCompensatedLoss() {
        return endCompensatedLoss;
    }

}
