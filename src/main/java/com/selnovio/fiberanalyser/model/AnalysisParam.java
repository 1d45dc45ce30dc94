/*
 * Named set of analysis limits that Gson turns to and from JSON.
 * FiberAnalyser.setCustomAnalysisParamList sends each one to the native side as a toJson string.
 */
package com.selnovio.fiberanalyser.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class AnalysisParam {
    @SerializedName("shortName")
    public String shortName;
    @SerializedName("fullName")
    public String fullName;
    /**
     * The JSON keys isMultiMode, isAPCMode and limitsDef differ from the field names; the
     * receiving JSON reader depends on these keys.
     */
    @SerializedName("isMultiMode")
    public boolean multiMode;
    @SerializedName("isAPCMode")
    public boolean APCMode;
    @SerializedName("limitsDef")
    public Limits limits;

    public AnalysisParam(String shortName, String fullName, boolean multiMode, boolean APCMode, Limits limits) {
        this.shortName = shortName;
        this.fullName = fullName;
        this.multiMode = multiMode;
        this.APCMode = APCMode;
        this.limits = limits;
    }

    /**
     * Builds a new Gson instance on each call; no instance is shared.
     */
    public static AnalysisParam fromJson(String json) {
        return new Gson().fromJson(json, AnalysisParam.class);
    }

    public static String toJson(AnalysisParam analysisParam) {
        return new Gson().toJson(analysisParam);
    }

    public static class Limits {
        @SerializedName("core")
        public AnalysisLimit core;
        @SerializedName("cladding")
        public AnalysisLimit cladding;
        @SerializedName("adhesive")
        public AnalysisLimit adhesive;
        @SerializedName("contact")
        public AnalysisLimit contact;

        /**
         * Callers give only three zones; adhesive is always set to 9999 for size min, size max and
         * count.
         */
        public Limits(AnalysisLimit core, AnalysisLimit cladding, AnalysisLimit contact) {
            this.core = core;
            this.cladding = cladding;
            this.adhesive = new AnalysisLimit(9999, 9999, 9999);
            this.contact = contact;
        }

        /**
         * Single-mode core allows nothing: (0, 0, 0).
         */
        public static Limits getSingleModeAnalysisLimits() {
            AnalysisLimit core = new AnalysisLimit(0, 0, 0);
            AnalysisLimit cladding = new AnalysisLimit(2, 5, 5);
            AnalysisLimit contact = new AnalysisLimit(10, 10, 0);

            return new Limits(core, cladding, contact);
        }

        /**
         * Same as single mode except for core, which allows sizes 0 to 5 and up to 4 items.
         */
        public static Limits getMultiModeAnalysisLimits() {
            AnalysisLimit core = new AnalysisLimit(0, 5, 4);
            AnalysisLimit cladding = new AnalysisLimit(2, 5, 5);
            AnalysisLimit contact = new AnalysisLimit(10, 10, 0);

            return new Limits(core, cladding, contact);
        }
    }
}
