/*
 * Keeps five markers at relative x positions between 0 and 1. The two left markers are held at or
 * left of the central marker, and the two right markers at or right of it. After every move,
 * onMarkerPositionChanged applies these limits and then refits both approximation lines through
 * SorInfo. The lines are skipped while no trace is set. When analog control is enabled, the
 * central marker starts selected, and the left and right buttons step the selected marker by
 * getStep.
 */
package com.selnovio.gui.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.gui.PressAndHoldButton;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.utils.common.Utils;

/**
 * Marker layer with a central vertical marker and a pair of round markers on each side of it.
 * Draws an approximation line of the trace between the markers of each side pair.
 */
public class FiveMarkersLayer extends MarkerLayer {
    /**
     * Share of the view height forming the top part of the central marker. Touches above it move
     * the central marker alone; touches below it shift all four side markers.
     */
    private static final float CENTRAL_MARKER_TOP_TO_BOTTOM_PART_RATIO = 0.25f;

    private float markerSmallRadius = 10; // Radius of small round markers (in dp)
    private float markerLargeRadius = 15; // Radius of large round markers (in dp)

    private Marker[] markers; // Left small 0, left large 1, central 2, right large 3, right small 4
    /**
     * Index 0 is fitted between markers 0 and 1, and index 1 between markers 3 and 4.
     */
    private ApproximationLine[] approximationLines;

    private LinearLayout llAnalogControl;
    private PressAndHoldButton ibLeft;
    private PressAndHoldButton ibRight;
    /**
     * Null while no trace is set; getStep then returns 0 and the approximation lines are not
     * refitted.
     */
    private SorHandleHolder sorHandleHolder;
    private boolean isShowAnalogControl;

    @Override
    protected void recalculateValuesDependentOnMarkersPosition() {
        super.recalculateValuesDependentOnMarkersPosition();
        recalculateApproximationLines();
    }

    /**
     * Array order follows MarkersPosition: the first and second of leftArm go to 0 and 1, center
     * to 2, and rightArm to 3 and 4.
     */
    @Override
    public void setMarkersPositionImpl(MarkersPosition markersPosition) {
        markers[0].setXY(
                markersPosition.leftArm.first.x,
                markersPosition.leftArm.first.y);
        markers[1].setXY(
                markersPosition.leftArm.second.x,
                markersPosition.leftArm.second.y);
        markers[2].setXY(
                markersPosition.center.x,
                markersPosition.center.y);
        markers[3].setXY(
                markersPosition.rightArm.first.x,
                markersPosition.rightArm.first.y);
        markers[4].setXY(
                markersPosition.rightArm.second.x,
                markersPosition.rightArm.second.y);
    }

    @Override
    public MarkersPosition getMarkersPosition() {
        // New PointF objects are built, so later marker moves do not change a position that was
        // already returned.
        return new MarkersPosition(
                Pair.create(
                        new PointF(markers[0].x, markers[0].y),
                        new PointF(markers[1].x, markers[1].y)),

                new PointF(markers[2].x, markers[2].y),

                Pair.create(
                        new PointF(markers[3].x, markers[3].y),
                        new PointF(markers[4].x, markers[4].y))
        );
    }

    public FiveMarkersLayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, true);
        isShowAnalogControl = Application.current().getStorageProvider().provideMeasurementStorage().isShowAnalogControlInSorViewer();

        // Radii are converted to pixels before the markers are created, because the create methods
        // read these fields.
        markerSmallRadius = Utils.dpToPx(markerSmallRadius, context);
        markerLargeRadius = Utils.dpToPx(markerLargeRadius, context);

        markers = new Marker[]{
                createRoundMarker(false),
                createRoundMarker(true),
                createCenterMarker(),
                createRoundMarker(true),
                createRoundMarker(false),
        };
        approximationLines = new ApproximationLine[]{
                createApproximationLine(),
                createApproximationLine(),
        };
        bringMarkersToView();

        // Preselecting the central marker, and keeping it highlighted after a touch is lifted,
        // gives the step buttons a marker to move from the start.
        if(isShowAnalogControl) {
            draggingMarker = markers[2];
            draggingMarker.setHighlighted(true);
            setHighlightMarkerAfterUp(true);
        }
    }

    @Override
    protected void onFinishInflate() {
        llAnalogControl = (LinearLayout) getRootView().findViewById(R.id.ll_five_markers_analog_control);

        if(isShowAnalogControl) {
            ibLeft = (PressAndHoldButton) getRootView().findViewById(R.id.ib_five_markers_left);
            ibRight = (PressAndHoldButton) getRootView().findViewById(R.id.ib_five_markers_right);

            if (ibLeft != null) {
                // Each button update moves the held marker one step in relative x, then converts
                // the result to pixels for moveDraggingMarker.
                ibLeft.setOnUpdateListener(() -> moveDraggingMarker(xRelativeToPixels(draggingMarker.getX() - (float) getStep())));
            }
            if (ibRight != null) {
                ibRight.setOnUpdateListener(() -> moveDraggingMarker(xRelativeToPixels(draggingMarker.getX() + (float) getStep())));
            }
        } else {
            llAnalogControl.setVisibility(View.GONE);
        }

        super.onFinishInflate();
    }

    /**
     * Takes the larger of one tenth of the resolution and the length per pixel times the zoom,
     * then divides by the trace length. With resolution 1, length 10000, width 1000 px and zoom 1,
     * the steps are 0.1 and 10, so the result is 10 / 10000 = 0.001.
     */
    private double getStep() {
        if (sorHandleHolder == null)
            return 0;
        double stepByResolution = sorHandleHolder.getResolution() / 10;
        double stepByZoom = sorHandleHolder.getLength() / getWidth() * panAndZoom.getZoomX() * 1;
        double stepAbsoluteInMeters = stepByResolution > stepByZoom ? stepByResolution : stepByZoom;
        return (1 / sorHandleHolder.getLength()) * stepAbsoluteInMeters;
    }

    public void setSorHandle(SorHandle sorHandle) {
        sorHandleHolder = sorHandle == null ? null : new SorHandleHolder(sorHandle);

        // Listeners are notified even for a null handle, so FiveMarkersInfoBox can blank its rows.
        notifyMarkerPositionChangedListeners();
    }

    private ApproximationLine createApproximationLine() {
        ApproximationLine line = new ApproximationLine(this);
        line.setColor(markerColor3);

        return line;
    }

    private RoundMarker createRoundMarker(boolean isLarge) {
        RoundMarker marker = new RoundMarker(this);
        marker.setColor(markerColor2);
        marker.setRadius(isLarge ? markerLargeRadius : markerSmallRadius);

        return marker;
    }

    private VerticalMarker createCenterMarker() {
        VerticalMarker marker = new VerticalMarker(this, CENTRAL_MARKER_TOP_TO_BOTTOM_PART_RATIO);
        marker.setColor(markerColor1);
        marker.setSlipperiness(markerSmallRadius / 2);

        return marker;
    }

    @Override
    public Marker[] getMarkers() {
        return markers;
    }

    @Override
    public void onMarkerPositionChanged(Marker marker, float prevX) {
        // Outer markers are limited to the span between an edge and the central marker. Each one
        // pushes its inner neighbour outward, and each inner marker pushes its outer neighbour;
        // lines are refitted afterwards.
        if (marker == markers[0]) {
            moveMarker(marker, null, markers[1], 0, markers[2].getX());
        } else if (marker == markers[1]) {
            moveMarker(marker, markers[0], null, 0, markers[2].getX());
        } else if (marker == markers[2]) {
            if (marker.getTouchY() > getHeight() * CENTRAL_MARKER_TOP_TO_BOTTOM_PART_RATIO) {
                offsetSideMarkers(marker.getX() - prevX);
            } else {
                moveMarker(marker, 1, 3, 0, 1);
            }
        } else if (marker == markers[3]) {
            moveMarker(marker, null, markers[4], markers[2].getX(), 1);
        } else if (marker == markers[4]) {
            moveMarker(marker, markers[3], null, markers[2].getX(), 1);
        }

        recalculateIntersections();
        recalculateApproximationLines();
    }

    public void recalculateApproximationLines() {
        if (sorHandleHolder == null)
            return;

        recalculateApproximationLine(approximationLines[0], markers[0], markers[1]);
        recalculateApproximationLine(approximationLines[1], markers[3], markers[4]);
    }

    /**
     * SorInfo gives level = a * distance + b in trace units. Rewriting it for relative x with y
     * measured down gives y = A * x + B. With xMin 0, range 10000, a -0.001, b 20, minimum level
     * -10 and level span 40: A = 0.25 and B = 1 - 30 / 40 = 0.25.
     */
    private void recalculateApproximationLine(ApproximationLine approximationLine, Marker l, Marker r) {
        approximationLine.setLeft(l.getX());
        approximationLine.setRight(r.getX());

        double xMin = sorHandleHolder.getMinLength();
        double xRange = sorHandleHolder.getLength();

        double lx = l.getX() * xRange + xMin;
        double rx = r.getX() * xRange + xMin;

        double values[] = SorInfo.getApproximationLine(sorHandleHolder.sorHandle, lx, rx);
        double lineA = values[0];
        double lineB = values[1];

        float A = (float) (-lineA * xRange / sorHandleHolder.getLevel());
        float B = 1 - (float) ((lineA * xMin + lineB - sorHandleHolder.getMinLevel()) / sorHandleHolder.getLevel());

        approximationLine.setA(A);
        approximationLine.setB(B);
    }

    /**
     * Clamps the marker to [minX, maxX]. It then pulls every marker from the first index down to 0
     * back to x if it lies right of x, and every marker from the second index to the end up to x
     * if it lies left of x.
     */
    private void moveMarker(Marker marker, int markerIndexInclusiveFrom, int markerIndexInclusiveTo, float minX, float maxX) {
        if (marker.getX() < minX)
            marker.setX(minX);
        if (marker.getX() > maxX)
            marker.setX(maxX);

        float x = marker.getX();
        for (int i = markerIndexInclusiveFrom; i >= 0; i--) {
            if (markers[i].getX() > x)
                markers[i].setX(x);
        }
        for (int i = markerIndexInclusiveTo; i < markers.length; i++) {
            if (markers[i].getX() < x)
                markers[i].setX(x);
        }
    }

    /**
     * Same clamping, but only the single given neighbours are pushed, and a null side is left
     * alone.
     */
    private void moveMarker(Marker marker, Marker leftMarker, Marker rightMarker, float minX, float maxX) {
        if (marker.getX() < minX)
            marker.setX(minX);
        if (marker.getX() > maxX)
            marker.setX(maxX);

        if (leftMarker != null && leftMarker.getX() > marker.getX())
            leftMarker.setX(marker.getX());
        if (rightMarker != null && rightMarker.getX() < marker.getX())
            rightMarker.setX(marker.getX());
    }

    private void offsetSideMarkers(float offset) {
        offsetMarker(markers[0], offset);
        offsetMarker(markers[1], offset);
        offsetMarker(markers[3], offset);
        offsetMarker(markers[4], offset);
    }

    /**
     * Each marker is clamped on its own, so a marker reaching an edge loses its spacing: a marker
     * at 0.95 offset by 0.1 stops at 1.
     */
    private void offsetMarker(Marker marker, float offset) {
        float x = marker.getX() + offset;

        if (x < 0) x = 0;
        else if (x > 1) x = 1;

        marker.setX(x);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lines are drawn after super.onDraw, so they appear over whatever that draws.
        super.onDraw(canvas);

        for (ApproximationLine approximationLine : approximationLines)
            approximationLine.draw(canvas, getWidth(), getHeight());
    }
}
