/*
 * Tests measured event values against the threshold set for one wavelength. Callers get an
 * instance from a ThresholdsContainer through either factory. The factory returns a pair whose
 * first element says whether checking is enabled. Each check method then reports whether one value
 * passes, and treats a null value or an unchecked limit as a pass.
 */
package com.selnovio.fiberizer.threshold;

import android.util.Pair;

import com.selnovio.fiberizer.storage.models.Threshold;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;

public class EventThreshold {
    /**
     * Comes from ThresholdsContainer.getThreshold, so it is the default or the custom entry
     * depending on the container's flag when the instance was created.
     */
    private Threshold threshold;

    private EventThreshold(Threshold threshold) {
        this.threshold = threshold;
    }

    public static Pair<Boolean, EventThreshold> findThresholdsFromSorData(ThresholdsContainer thresholdsContainer, SorHandle sorHandle) {
        if (thresholdsContainer.isEnable()) {
            // The nominal wavelength is cast to int, which drops any fraction, to match the
            // container's integer keys. A wavelength with no entry yields a null threshold,
            // because SparseArray.get returns null for a missing key.
            Threshold t = thresholdsContainer.getThreshold((int) SorInfo.getNominalWavelength(sorHandle));
            EventThreshold eventThreshold = new EventThreshold(t);
            return new Pair<>(true, eventThreshold);
        } else {
            // When checking is disabled the second element is null, so callers must test the first
            // element before using it.
            return new Pair<>(false, null);
        }
    }

    public static Pair<Boolean, EventThreshold> findThresholdsFromWavelength(ThresholdsContainer thresholdsContainer, int wavelength) {
        if (thresholdsContainer.isEnable()) {
            Threshold t = thresholdsContainer.getThreshold(wavelength);
            EventThreshold eventThreshold = new EventThreshold(t);
            return new Pair<>(true, eventThreshold);
        } else {
            return new Pair<>(false, null);
        }
    }

    /**
     * Passes only when the value is strictly below the limit: with a limit of 0.3, a loss of 0.25
     * passes and 0.3 fails. The other upper-limit checks follow the same rule.
     */
    public boolean checkSpliceLoss(Double spliceLoss) {
        boolean under_max = true;
        if (spliceLoss != null) {
            if (threshold.isSpliceLossChecked()) {
                under_max = threshold.getSpliceLoss() > spliceLoss;
            }
        }
        return under_max;
    }

    public boolean checkConnLoss(Double connLoss) {
        boolean under_max = true;
        if (connLoss != null) {
            if (threshold.isConnLossChecked()) {
                under_max = threshold.getConnLoss() > connLoss;
            }
        }
        return under_max;
    }

    public boolean checkReflectance(Double reflectance) {
        boolean under_max = true;
        if (reflectance != null) {
            if (threshold.isReflectanceChecked()) {
                under_max = threshold.getReflectance() > reflectance;
            }
        }
        return under_max;
    }

    public boolean checkSlope(Double slope) {
        boolean under_max = true;
        if (slope != null) {
            if (threshold.isSlopeChecked()) {
                under_max = threshold.getSlope() > slope;

            }
        }
        return under_max;
    }

    public boolean checkTotalLoss(Double totalLoss) {
        boolean under_max = true;
        if (totalLoss != null) {
            if (threshold.isTotalLossChecked()) {
                under_max = threshold.getTotalLoss() > totalLoss;
            }
        }
        return under_max;
    }

    /**
     * With a limit of 30, a reading of 35 passes and a reading of 30 fails.
     */
    public boolean checkTotalOrl(Double totalOrl) {
        boolean above_min = true;
        if (totalOrl != null) {
            if (threshold.isTotalOrlChecked()) {
                // ORL is a minimum: the reading must exceed the configured value.
                above_min = totalOrl > threshold.getTotalOrl();
            }
        }
        return above_min;
    }

    public boolean checkFiberLength(Double fiberLength) {
        boolean under_max = true;
        if (fiberLength != null) {
            if (threshold.isFiberLengthChecked()) {
                under_max = threshold.getFiberLength() > fiberLength;
            }
        }
        return under_max;
    }


}
