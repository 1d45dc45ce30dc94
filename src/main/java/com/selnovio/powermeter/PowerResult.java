package com.selnovio.powermeter;

/**
 * Model which struct result of measurement
 */
public class PowerResult {
    private double minPower;
    private double currentPower;

    public PowerResult(double minPower, double currentPower) {
        this.minPower = minPower;
        this.currentPower = currentPower;
    }

    public double getMinPower() {
        return minPower;
    }

    public double getCurrentPower() {
        return currentPower;
    }

    /**
     * Compare result with min threshold
     * @return true if measured power is lower than threshold
     */
    public boolean isLowResult() {
        // Equal power counts as not low; only power strictly below the minimum is flagged.
        return minPower > currentPower;
    }
}
