package com.selnovio.fiberizer.storage.models;

/**
 * Pass/fail limits of one wavelength, each with a flag that turns its check on. Losses and
 * reflectance are in dB, slope in dB/km, fiber length in km. Total ORL is a minimum, the others
 * are maxima.
 */
public class Threshold {

    private double spliceLoss;
    private boolean spliceLossChecked;
    private double connLoss;
    private boolean connLossChecked;
    private double reflectance;
    private boolean reflectanceChecked;
    private double slope;
    private boolean slopeChecked;
    private double totalLoss;
    private boolean totalLossChecked;
    private double totalOrl;
    private boolean totalOrlChecked;
    private double fiberLength;
    private boolean fiberLengthChecked;

    public Threshold() {
    }

    /**
     * A new instance on each call, so editing one never changes another. Event loss and
     * reflectance are checked by default; total loss, ORL and length depend on the link and are
     * left off. The slope limit follows the fiber's attenuation at that wavelength: multimode
     * at 850 and 1300 nm, single-mode up to 1383 nm, then the lower-loss single-mode bands.
     */
    public static Threshold getDefaultThreshold(int wavelength) {
        Threshold threshold = new Threshold();
        threshold.spliceLoss = 0.3;
        threshold.spliceLossChecked = true;
        threshold.connLoss = 0.75;
        threshold.connLossChecked = true;
        threshold.reflectance = -35.0;
        threshold.reflectanceChecked = true;
        if (wavelength < 1000) {
            threshold.slope = 3.5;
        } else if (wavelength < 1310) {
            threshold.slope = 1.5;
        } else if (wavelength <= 1383) {
            threshold.slope = 0.4;
        } else {
            threshold.slope = 0.3;
        }
        threshold.slopeChecked = true;
        threshold.totalLoss = 20.0;
        threshold.totalOrl = 27.0;
        threshold.fiberLength = 100.0;
        return threshold;
    }

    public double getSpliceLoss() {
        return spliceLoss;
    }

    public void setSpliceLoss(double spliceLoss) {
        this.spliceLoss = spliceLoss;
    }

    public boolean isSpliceLossChecked() {
        return spliceLossChecked;
    }

    public void setSpliceLossChecked(boolean spliceLossChecked) {
        this.spliceLossChecked = spliceLossChecked;
    }

    public double getConnLoss() {
        return connLoss;
    }

    public void setConnLoss(double connLoss) {
        this.connLoss = connLoss;
    }

    public boolean isConnLossChecked() {
        return connLossChecked;
    }

    public void setConnLossChecked(boolean connLossChecked) {
        this.connLossChecked = connLossChecked;
    }

    public double getReflectance() {
        return reflectance;
    }

    public void setReflectance(double reflectance) {
        this.reflectance = reflectance;
    }

    public boolean isReflectanceChecked() {
        return reflectanceChecked;
    }

    public void setReflectanceChecked(boolean reflectanceChecked) {
        this.reflectanceChecked = reflectanceChecked;
    }

    public double getSlope() {
        return slope;
    }

    public void setSlope(double slope) {
        this.slope = slope;
    }

    public boolean isSlopeChecked() {
        return slopeChecked;
    }

    public void setSlopeChecked(boolean slopeChecked) {
        this.slopeChecked = slopeChecked;
    }

    public double getTotalLoss() {
        return totalLoss;
    }

    public void setTotalLoss(double totalLoss) {
        this.totalLoss = totalLoss;
    }

    public boolean isTotalLossChecked() {
        return totalLossChecked;
    }

    public void setTotalLossChecked(boolean totalLossChecked) {
        this.totalLossChecked = totalLossChecked;
    }

    public double getTotalOrl() {
        return totalOrl;
    }

    public void setTotalOrl(double totalOrl) {
        this.totalOrl = totalOrl;
    }

    public boolean isTotalOrlChecked() {
        return totalOrlChecked;
    }

    public void setTotalOrlChecked(boolean totalOrlChecked) {
        this.totalOrlChecked = totalOrlChecked;
    }

    public double getFiberLength() {
        return fiberLength;
    }

    public void setFiberLength(double fiberLength) {
        this.fiberLength = fiberLength;
    }

    public boolean isFiberLengthChecked() {
        return fiberLengthChecked;
    }

    public void setFiberLengthChecked(boolean fiberLengthChecked) {
        this.fiberLengthChecked = fiberLengthChecked;
    }

}
