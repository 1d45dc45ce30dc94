/*
 * One measured event at a node for a single wavelength, filled by Gson from JSON keys named in the
 * annotations. Every field is a boxed type, so a key missing from the JSON leaves it null. The
 * class has only getters, so its values come from deserialization alone. Node picks events by
 * comparing the wavelength field and picks merged events by sorting on it.
 */
package com.selnovio.linkmap.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Event {

    @SerializedName("dwdm")
    @Expose
    private Boolean dwdm;
    /**
     * The JSON key "merged" fills this list. Node.getMergedEvents counts an event as merged only
     * when this is non-null.
     */
    @SerializedName("merged")
    @Expose
    private List<MergeEvent> mergeEvent = null;
    @SerializedName("position")
    @Expose
    private Double position;
    @SerializedName("preciseWavelength")
    @Expose
    private Double preciseWavelength;
    @SerializedName("reflectance")
    @Expose
    private Double reflectance;
    /**
     * Kept as a raw string, not as ReflectanceType, so any comparison must be made against the
     * enum's name().
     */
    @SerializedName("reflectanceType")
    @Expose
    private String reflectanceType;
    @SerializedName("sectionLength")
    @Expose
    private Double sectionLength;
    /**
     * Node.getEventsOfWavelength calls equals on this value, so a null here throws a
     * NullPointerException there.
     */
    @SerializedName("wavelength")
    @Expose
    private Integer wavelength;
    @SerializedName("loss")
    @Expose
    private Double loss;
    @SerializedName("sectionLoss")
    @Expose
    private Double sectionLoss;

    public Boolean getDwdm() {
        return dwdm;
    }

    public List<MergeEvent> getMergeEvent() {
        return mergeEvent;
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

    public Integer getWavelength() {
        return wavelength;
    }

    public Double getLoss() {
        return loss;
    }

    public Double getSectionLoss() {
        return sectionLoss;
    }

    public enum ReflectanceType {
        huge, tiny
    }
}
