/*
 * One event folded into another Event's "merged" list, carrying a subset of Event's fields without
 * wavelength or loss. EventDetail shows each one's position and reflectance.
 */
package com.selnovio.linkmap.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MergeEvent {

    @SerializedName("dwdm")
    @Expose
    private Boolean dwdm;
    @SerializedName("position")
    @Expose
    private Double position;
    @SerializedName("preciseWavelength")
    @Expose
    private Double preciseWavelength;
    @SerializedName("reflectance")
    @Expose
    private Double reflectance;
    @SerializedName("reflectanceType")
    @Expose
    private String reflectanceType;
    @SerializedName("sectionLength")
    @Expose
    private Double sectionLength;

    public Boolean getDwdm() {
        return dwdm;
    }

    public Double getPosition() {
        return position;
    }

    public Double getPreciseWavelength() {
        return preciseWavelength;
    }

    public Double getReflectance() {
        return reflectance;
    }

    public String getReflectanceType() {
        return reflectanceType;
    }

    public Double getSectionLength() {
        return sectionLength;
    }

}
