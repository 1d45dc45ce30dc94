/*
 * Turns the events of a trace reached through a SorHandle into label markers and draws them.
 * Positions are kept as fractions of the trace's length and level ranges, and one extra
 * signal-power marker is added. Both setSorHandle and the ChangeEventMarkers broadcast lead to
 * setEventViewModels. That method rebuilds the shared event list in Application and replaces the
 * whole markers array. Touching a label selects its event in that shared list and broadcasts
 * ShowEvent and ShowFiveMarkers; touches never move a label.
 */
package com.selnovio.gui.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.EventViewModel;
import com.selnovio.fiberizer.viewmodels.EventsPanelViewModel;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

import java.util.ArrayList;
import java.util.List;

public class EventLabels extends MarkerLayer {
    /**
     * Set to Application.current().eventViewModelList at each rebuild, so clear() here empties the
     * object that the application also holds.
     */
    private List<EventViewModel> eventViewModelList;
    private Context context;
    /**
     * Null until a handle is set and again after it is cleared. Otherwise it holds one marker per
     * entry of eventViewModelList, followed by the signal-power marker.
     */
    private Marker markers[];
    private Subscriptions subscriptions = new Subscriptions();
    public SorHandle sorHandle;

    public EventLabels(Context context, AttributeSet attrs) {
        super(context, attrs, false);
        this.context = context;
        // The subscription is held in subscriptions for the life of this view. Each
        // ChangeEventMarkers rebuilds every label from whatever sorHandle is set at that moment;
        // a layer showing no trace (one of a panel shown before) has none to rebuild.
        subscriptions.add(BroadcastCommands.ChangeEventMarkers.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String event, Object data, Bundle info) {
                if (sorHandle != null)
                    setEventViewModels(sorHandle);
            }
        }));
        setWillNotDraw(false);
    }


    @Override
    public Marker[] getMarkers() {
        return markers;
    }

    /**
     * Maps an event kind index of 0 to 12 to its bottom icon; any other value returns null, so
     * that label gets no icon. Each call decodes a new Bitmap from resources.
     */
    public Bitmap getBitmapBottom(int position) {
        switch (position) {
            case 0:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_refl);
            case 1:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_splice_1);
            case 2:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_splice_2);
            case 3:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_line_1);
            case 4:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_line_2);
            case 5:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_end);
            case 6:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_end_r);
            case 7:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_end_o);
            case 8:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_landmark);
            case 9:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_landmark_eof);
            case 10:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_sum);
            case 11:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_merge);
            case 12:
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.event_kind_section);
        }
        return null;
    }

    /**
     * Called once per rebuild, and the result is shared by every label built in that rebuild.
     */
    public Bitmap getBitmapMetka() {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.metka_for_sorfile);
    }

    public Bitmap getSpanMetka(boolean spanBegin) {
        return spanBegin ?
                BitmapFactory.decodeResource(context.getResources(), R.drawable.span_begin) :
                BitmapFactory.decodeResource(context.getResources(), R.drawable.span_end);
    }

    /**
     * A null handle empties the list and sets markers to null, so onDraw draws nothing and
     * onTouchEvent returns false until a new handle arrives.
     */
    public void setSorHandle(SorHandle sorHandle1) {
        sorHandle = sorHandle1;
        if (sorHandle != null) {
            setEventViewModels(sorHandle);
        } else {
            if (eventViewModelList != null) {
                eventViewModelList.clear();
            }
            markers = null;
            invalidate();
        }
    }

    /**
     * The old list is cleared before buildEventsViewModels runs, and the field is then read back
     * from Application.
     */
    public void setEventViewModels(SorHandle sorHandleParam) {
        Bitmap bitmapMetka = getBitmapMetka();

        if (eventViewModelList != null) {
            eventViewModelList.clear();
        }
        EventsPanelViewModel.buildEventsViewModels(sorHandleParam);
        eventViewModelList = Application.current().eventViewModelList;

        if (eventViewModelList.size() != 0) {
            List<Marker> markerList = new ArrayList<>();
            // count and the span end are used together below to find the span-end event by
            // counting back from the last event.
            int count = SorInfo.getEventsCount(sorHandleParam);
            LabelMarker marker;

            int validLastEventIndex = SorInfo.getSpanBegin(sorHandleParam);
            int invalidFirstEventIndex = SorInfo.getSpanEnd(sorHandleParam);

            // Entries whose isEvent is false still get a positioned label, but they get no type
            // and no bottom icon.
            for (int i = 0; i < eventViewModelList.size(); i++) {
                EventViewModel event = eventViewModelList.get(i);
                marker = new LabelMarker(this, event.getName());

                PointF p = eventToMarkerPoint(event.getIndex(), sorHandleParam);

                marker.setX(p.x);
                marker.setY(p.y);

                if (event.isEvent()) {
                    // The event index doubles as the marker type, which onDown later uses to look
                    // the event up again.
                    marker.setType(event.getIndex());
                    marker.currentBitmap = getBitmapBottom(event.KindIndex.get());
                }

                marker.bitmapMetka = bitmapMetka;
                if (validLastEventIndex == event.getIndex()) {
                    marker.bitmapSpanBegin = getSpanMetka(true);
                }

                // The span end counts from the last event: with count 10 and a span end of 2, the
                // event with index 7 gets the end bitmap.
                if ((count - 1 - invalidFirstEventIndex) == event.getIndex()) {
                    marker.bitmapSpanEnd = getSpanMetka(false);
                }

                markerList.add(marker);
            }

            // The signal-power marker always goes last, so it is drawn in the second pass of
            // onDraw unless it is a merge type.
            markerList.add(setLabelMarkerSignalPower());

            markers = markerList.toArray(new Marker[markerList.size()]);
            invalidate();
        } else {
            // With no events the array holds only the signal-power marker.
            markers = new Marker[1];
            markers[markers.length - 1] = setLabelMarkerSignalPower();
            invalidate();
        }
    }

    /**
     * Placed at x 0 at the detected signal power level. Marked as not trace-dependent, so
     * findTouchedMarker never picks it. Its range is the full level span from getYRange.
     */
    private Marker setLabelMarkerSignalPower() {
        LabelMarker marker = new LabelMarker(this);

        PointF p = signalPowerPoint(sorHandle);

        marker.setX(p.x);
        marker.setY(p.y);
        marker.setDependsOnTrace(false);
        marker.isSignalPower = true;
        marker.range = getYRange();

        return marker;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Two passes draw merge-type markers first, so every other marker is painted over them.
        Marker markers[] = getMarkers();
        if (markers != null) {
            for (Marker marker : markers) {
                if (marker.isMergeType()) {
                    marker.draw(canvas, getWidth(), getHeight());
                }
            }
            for (Marker marker : markers) {
                if (!marker.isMergeType()) {
                    marker.draw(canvas, getWidth(), getHeight());
                }
            }
        }
    }

    /**
     * Linear scan that returns the first event entry with this index, or null; entries whose
     * isEvent is false are never matched.
     */
    private EventViewModel searchEventViewModel(int index, List<EventViewModel> eventViewModelList) {
        EventViewModel foundEvent = null;

        for (EventViewModel event : eventViewModelList)
            if (event.isEvent() && event.getIndex() == index) {
                foundEvent = event;
                break;
            }
        return foundEvent;
    }

    /**
     * While markers is null every touch returns false; actions other than down, up and move also
     * return false.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (markers != null) {
            int actionMask = event.getAction() & MotionEvent.ACTION_MASK;

            switch (actionMask) {
                case MotionEvent.ACTION_DOWN:
                    return onDown(event.getX(), event.getY());
                case MotionEvent.ACTION_UP:
                    return onUp(event.getX(), event.getY());
                case MotionEvent.ACTION_MOVE:
                    return onMove(event.getX(), event.getY());
            }
        }

        return false;
    }

    /**
     * Returns true whenever a marker is hit, even one with a negative type, so this view keeps
     * receiving the move and up events. Only non-negative types select an event: all entries in
     * this.eventViewModelList are deselected before the match is selected.
     */
    private boolean onDown(float x, float y) {
        Marker touchedMarker = findTouchedMarker(x, y);
        if (touchedMarker == null) {
            return false;
        }
        draggingMarker = touchedMarker;
        draggingMarker.setHighlighted(true);
        draggingMarker.setTouchY(y);

        int currentPosition = draggingMarker.getType();
        if (currentPosition >= 0) {
            List<EventViewModel> eventViewModelList = Application.current().eventViewModelList;
            EventViewModel selectedEvent = searchEventViewModel(currentPosition, eventViewModelList);

            BroadcastCommands.ShowEvent.send(this, selectedEvent.getIndex());

            for (EventViewModel event : this.eventViewModelList) {
                event.Selected.set(false);
            }
            selectedEvent.Selected.set(true);
            BroadcastCommands.ShowFiveMarkers.send(this);
        }
        return true;
    }

    /**
     * Moves nothing; it only consumes moves while a marker is held, so labels stay where the trace
     * puts them.
     */
    private boolean onMove(float x, float y) {
        if (draggingMarker == null) {
            return false;
        }
        return true;
    }

    private boolean onUp(float x, float y) {
        if (draggingMarker == null) {
            return false;
        }

        draggingMarker.setHighlighted(false);
        draggingMarker = null;

        return true;
    }

    @Override
    protected Marker findTouchedMarker(float x, float y) {
        final float LABEL_HALF_HEIGHT = 25f;
        Marker markers[] = getMarkers();
        Marker touchedMarker = null;
        for (Marker marker : markers) {
            if (marker.isDependsOnTrace()) {
                float mx = marker.getPixelDistance(marker.x, marker.y);
                float my = ((LabelMarker) marker).getPurePixelDistanceY(marker.x, marker.y) - y;

                if (Math.abs(mx - x) > LABEL_HALF_HEIGHT) continue;
                if (Math.abs(my) < LABEL_HALF_HEIGHT)
                    touchedMarker = marker;
                if (marker instanceof LabelMarker) {
                    LabelMarker labelMarker = (LabelMarker) marker;
                    Bitmap current = labelMarker.currentBitmap;

                    if (current != null && (getHeight() - current.getHeight() * 2) < y && getHeight() - current.getHeight() > y)
                        touchedMarker = marker;
                }
            }
        }
        return touchedMarker;
    }

    /**
     * Both axes are normalized, with y measured down from the maximum level. With lengths 0 to
     * 10000 and an event at 2500, x is 0.25. With levels -10 to 30 and a trace level of 20 at that
     * distance, y is (30 - 20) / 40 = 0.25.
     */
    private PointF eventToMarkerPoint(int eventNumber, SorHandle sorHandle) {
        double xMin = SorInfo.getMinLength(sorHandle);
        double xRange = SorInfo.getMaxLength(sorHandle) - xMin;

        double yMin = SorInfo.getMinLevel(sorHandle);
        double yMax = SorInfo.getMaxLevel(sorHandle);
        double xValue = SorInfo.getEventDistance(sorHandle, eventNumber);
        double yValue = SorInfo.lengthToLevel(sorHandle, xValue);

        float x = (float) ((xValue - xMin) / xRange);
        float y = (float) ((yMax - yValue) / (yMax - yMin));

        return new PointF(x, y);
    }

    /**
     * The level used is the negated detected signal power, normalized like eventToMarkerPoint: a
     * detected value of -5 with levels -10 to 30 gives y = (30 - 5) / 40 = 0.625.
     */
    private PointF signalPowerPoint(SorHandle sorHandle) {
        double yMin = SorInfo.getMinLevel(sorHandle);
        double yMax = SorInfo.getMaxLevel(sorHandle);
        float y = (float) ((yMax - -SorInfo.getSignalPowerDetected(sorHandle)) / (yMax - yMin));

        return new PointF(0, y);
    }

    /**
     * Reads the sorHandle field, not a parameter, so it reflects the handle most recently assigned
     * to this view.
     */
    private float getYRange() {
        double yMin = SorInfo.getMinLevel(sorHandle);
        double yMax = SorInfo.getMaxLevel(sorHandle);

        return (float) (yMax - yMin);
    }

    /**
     * Labels follow the trace, so there is no position to restore; getMarkersPosition returns null
     * to match.
     */
    @Override
    protected void setMarkersPositionImpl(MarkersPosition markersPosition) {
    }

    @Override
    public MarkersPosition getMarkersPosition() {
        return null;
    }

    @Override
    public void onMarkerPositionChanged(Marker marker, float previousPosition) {
    }
}
