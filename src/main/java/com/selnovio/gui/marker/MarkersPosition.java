package com.selnovio.gui.marker;

import android.graphics.PointF;
import android.util.Pair;

/**
 * Positions of a marker layer's markers in relative coordinates (0..1, y down). leftArm is
 * (outer, inner), rightArm is (inner, outer). The points are mutable and may be changed in place.
 */
public class MarkersPosition {
    private static final float EPSILON = 1e-5f;

    public final Pair<PointF, PointF> leftArm;
    public final PointF center;
    public final Pair<PointF, PointF> rightArm;

    public MarkersPosition(Pair<PointF, PointF> leftArm, PointF center, Pair<PointF, PointF> rightArm) {
        this.leftArm = leftArm;
        this.center = center;
        this.rightArm = rightArm;
    }

    /**
     * True when every one of the five points is within 1e-5 of the other's in both coordinates.
     */
    public boolean isApproximatelyEqual(MarkersPosition other) {
        return other != null
                && isApproximatelyEqual(leftArm.first, other.leftArm.first)
                && isApproximatelyEqual(leftArm.second, other.leftArm.second)
                && isApproximatelyEqual(center, other.center)
                && isApproximatelyEqual(rightArm.first, other.rightArm.first)
                && isApproximatelyEqual(rightArm.second, other.rightArm.second);
    }

    private static boolean isApproximatelyEqual(PointF a, PointF b) {
        return Math.abs(a.x - b.x) <= EPSILON && Math.abs(a.y - b.y) <= EPSILON;
    }
}
