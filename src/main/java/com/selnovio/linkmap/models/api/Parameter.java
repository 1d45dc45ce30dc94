/*
 * Fiber settings for one wavelength, namely backscattering coefficient and refractive index, read
 * by Gson into boxed fields. LinkMap holds a list of them with one getter per field.
 */
package com.selnovio.linkmap.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Parameter {

    @SerializedName("backscatteringCoeff")
    @Expose
    private Double backscatteringCoeff;
    @SerializedName("refractiveIndex")
    @Expose
    private Double refractiveIndex;
    @SerializedName("wavelength")
    @Expose
    private Integer wavelength;

    public Double getBackscatteringCoeff() {
        return backscatteringCoeff;
    }

    public Double getRefractiveIndex() {
        return refractiveIndex;
    }

    public Integer getWavelength() {
        return wavelength;
    }

}
