/*
 * Acquisition settings of one source trace: range, backscattering coefficient, measurement time,
 * name, dead-zone flag, pulse width, refractive index, resolution and wavelength. Gson fills the
 * boxed fields from the named JSON keys, and a missing key leaves its field null. LinkMap holds
 * these as a list, and this class only exposes the values through getters, so callers must check
 * for null before unboxing.
 */
package com.selnovio.linkmap.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SourceTrace {

    @SerializedName("acquisitionRange")
    @Expose
    private Double acquisitionRange;
    @SerializedName("backscatteringCoeff")
    @Expose
    private Double backscatteringCoeff;
    @SerializedName("measurementTime")
    @Expose
    private Integer measurementTime;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("optimalDeadZone")
    @Expose
    private Boolean optimalDeadZone;
    @SerializedName("pulseWidth")
    @Expose
    private Integer pulseWidth;
    @SerializedName("refractiveIndex")
    @Expose
    private Double refractiveIndex;
    @SerializedName("resolution")
    @Expose
    private Double resolution;
    /**
     * An Integer like Event's wavelength, so the two can be compared with equals.
     */
    @SerializedName("wavelength")
    @Expose
    private Integer wavelength;

    public Double getAcquisitionRange() {
        return acquisitionRange;
    }

    public Double getBackscatteringCoeff() {
        return backscatteringCoeff;
    }

    public Integer getMeasurementTime() {
        return measurementTime;
    }

    public String getName() {
        return name;
    }

    public Boolean getOptimalDeadZone() {
        return optimalDeadZone;
    }

    public Integer getPulseWidth() {
        return pulseWidth;
    }

    public Double getRefractiveIndex() {
        return refractiveIndex;
    }

    public Double getResolution() {
        return resolution;
    }

    public Integer getWavelength() {
        return wavelength;
    }

}
