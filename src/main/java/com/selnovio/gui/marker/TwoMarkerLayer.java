/*
 * Shows two vertical markers over a trace and renames them on every move, so the one further left
 * carries the first name string. Positions go in and out as MarkersPosition values. When the
 * stored analog-control setting is on, the first marker starts as the dragging target, and the two
 * buttons found after inflation nudge it by a step derived from the handle given to setSorHandle;
 * otherwise the button row is hidden.
 */
package com.selnovio.gui.marker;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.LinearLayout;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.gui.PressAndHoldButton;
import com.selnovio.sor.SorHandle;

public class TwoMarkerLayer extends MarkerLayer {
    /**
     * Отображение элементов управления аналоговыми маркерами посредством кнопок, не полагаясь только на возможности мультитач
     */
    private boolean isShowAnalogControl = Application.current().getStorageProvider().provideMeasurementStorage().isShowAnalogControlInSorViewer();

    private PressAndHoldButton ibLeft;
    private PressAndHoldButton ibRight;

    private Marker[] markers;
    private SorHandleHolder sorHandleHolder;

    private LinearLayout llAnalogControl;
    private String leftMarkerName, rightMarkerName;

    public TwoMarkerLayer(Context context, AttributeSet attrs) {
        super(context, attrs, true);

        leftMarkerName = context.getString(R.string.a);
        rightMarkerName = context.getString(R.string.b);

        markers = new Marker[]{new VerticalMarker(this), new VerticalMarker(this)};
        markers[0].setName(leftMarkerName);
        markers[1].setName(rightMarkerName);
        for (Marker marker : markers) {
            marker.setColor(markerColor1);
        }

        bringMarkersToView();

        if (isShowAnalogControl) {
            // Preselecting the first marker gives the arrow buttons a target before the user has
            // touched any marker.
            draggingMarker = markers[0];
            markers[0].setHighlighted(true);
            setHighlightMarkerAfterUp(true);
        }
    }

    public void setSorHandle(SorHandle sorHandle) {
        // A null handle clears the holder, which makes getStep return 0 so the buttons stop moving
        // the marker; listeners are notified either way so that dependents refresh.
        sorHandleHolder = sorHandle == null ? null : new SorHandleHolder(sorHandle);
        notifyMarkerPositionChangedListeners();
    }

    @Override
    public Marker[] getMarkers() {
        return markers;
    }

    @Override
    public void onMarkerPositionChanged(Marker sender, float prevX) {
        // Equal x counts as left-to-right order, so on a tie markers[0] keeps the left name.
        boolean isLeftRightOrder = (markers[0].getX() <= markers[1].getX());

        markers[0].setName(isLeftRightOrder ? leftMarkerName : rightMarkerName);
        markers[1].setName(isLeftRightOrder ? rightMarkerName : leftMarkerName);
    }

    @Override
    public void setMarkersPositionImpl(MarkersPosition markersPosition) {
        // Only the first point of each arm is read; the second point and the center are ignored.
        markers[0].setXY(markersPosition.leftArm.first.x, markersPosition.leftArm.first.y);
        markers[1].setXY(markersPosition.rightArm.first.x, markersPosition.rightArm.first.y);
    }

    @Override
    public MarkersPosition getMarkersPosition() {
        // Each arm pairs a marker's point with a copy of that same point, and the center is the
        // midpoint of the two markers.
        return new MarkersPosition(
                Pair.create(new PointF(markers[0].x, markers[0].y), new PointF(markers[0].x, markers[0].y)),
                new PointF((markers[0].x + markers[1].x) / 2, (markers[0].y + markers[1].y) / 2),
                Pair.create(new PointF(markers[1].x, markers[1].y), new PointF(markers[1].x, markers[1].y))
        );
    }

    /**
     * Вызывается только после загрузки layout, поэтому логично проинициализировать методы доступа к элементами UI элементам здесь.
     */
    @Override
    protected void onFinishInflate() {
        llAnalogControl = getRootView().findViewById(R.id.ll_two_markers_analog_control);
        if (isShowAnalogControl) {
            ibLeft = getRootView().findViewById(R.id.ib_two_markers_left);
            ibRight = getRootView().findViewById(R.id.ib_two_markers_right);

            if (ibLeft != null) {
                // The step is applied to the marker's relative x, and the result is then converted
                // to pixels, which is the unit moveDraggingMarker takes.
                ibLeft.setOnUpdateListener(() -> moveDraggingMarker(xRelativeToPixels(draggingMarker.getX() - (float) getStep())));
            }
            if (ibRight != null) {
                ibRight.setOnUpdateListener(() -> moveDraggingMarker(xRelativeToPixels(draggingMarker.getX() + (float) getStep())));
            }
        } else {
            llAnalogControl.setVisibility(GONE);
        }
        super.onFinishInflate();
    }

    /**
     * Шаг перемещения маркера кнопками, в долях длины трассы.
     */
    private double getStep() {
        if (sorHandleHolder == null) {
            return 0d;
        }
        // Takes the larger of a tenth of the resolution and the trace length per pixel times the X
        // zoom, then divides by the length. For example, resolution 2, length 10000, width 1000
        // and zoom 1 give 0.2 against 10, so the step is 10 / 10000 = 0.001 of the trace.
        double step;
        double stepResolution = sorHandleHolder.getResolution() / 10d;  // [m]
        double stepSensor = ((sorHandleHolder.getLength() / getWidth()) * panAndZoom.getZoomX()) * 1d;    // [m]
        if (stepResolution > stepSensor) {
            step = stepResolution;
        } else {
            step = stepSensor;
        }
        step = 1.0 / sorHandleHolder.getLength() * step;
        return step;
    }
}
