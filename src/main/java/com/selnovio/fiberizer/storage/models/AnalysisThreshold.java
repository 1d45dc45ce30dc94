package com.selnovio.fiberizer.storage.models;

import android.util.Pair;

import com.selnovio.report.Constants;

/**
 * Detection thresholds of the trace analysis, in dB: the smallest event loss and reflectance
 * taken as an event, the loss taken as the fiber end, and the macrobend threshold.
 */
public class AnalysisThreshold {

    private double spliceLoss;
    private double reflectance;
    private double fiberEnd;
    private double macrobend;

    public AnalysisThreshold() {
    }

    private AnalysisThreshold(double spliceLoss, double reflectance, double fiberEnd, double macrobend) {
        this.spliceLoss = spliceLoss;
        this.reflectance = reflectance;
        this.fiberEnd = fiberEnd;
        this.macrobend = macrobend;
    }

    /**
     * A new instance on each call, so editing one never changes another.
     */
    public static AnalysisThreshold getDefaultAnalysisThreshold() {
        return new AnalysisThreshold(0.05, -65.0, 3.0, Constants.DEFAULT_MACROBEND_THRESHOLD);
    }

    /**
     * Allowed splice loss, bounds excluded.
     */
    public static Pair<Integer, Integer> getSliceLossRange() {
        return new Pair<>(0, 5);
    }

    /**
     * Allowed reflectance, bounds excluded.
     */
    public static Pair<Integer, Integer> getReflectanceRange() {
        return new Pair<>(-80, -10);
    }

    /**
     * Allowed fiber end loss, bounds excluded.
     */
    public static Pair<Integer, Integer> getFiberEndRange() {
        return new Pair<>(0, 30);
    }

    public double getSpliceLoss() {
        return spliceLoss;
    }

    public void setSpliceLoss(double spliceLoss) {
        this.spliceLoss = spliceLoss;
    }

    public double getReflectance() {
        return reflectance;
    }

    public void setReflectance(double reflectance) {
        this.reflectance = reflectance;
    }

    public double getFiberEnd() {
        return fiberEnd;
    }

    public void setFiberEnd(double fiberEnd) {
        this.fiberEnd = fiberEnd;
    }

    public double getMacrobend() {
        return macrobend;
    }

    public void setMacrobend(double macrobend) {
        this.macrobend = macrobend;
    }

}
