/*
 * Holds the bindable display state of one row in an event table: selection, kind, text columns,
 * per-cell background values, movement and span visibility. It also holds the positions the row
 * needs while an event is dragged. The constructor builds both the original and the before-moving
 * position from the given one, and the current position stays null until setCurrentEventPosition
 * is called. The Index label is built once, in the constructor, from the map index pair.
 */
package com.selnovio.fiberizer.viewmodels;

import android.util.Pair;
import android.view.View;

import com.selnovio.fiberizer.events.EventPosition;
import com.selnovio.utils.common.ExceptionsUtils;

import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

public class EventViewModel {
    //region Observable members
    public final BooleanObservable Selected = new BooleanObservable(false);

    public final IntegerObservable KindIndex = new IntegerObservable();

    public final StringObservable Index = new StringObservable();

    public final StringObservable Description = new StringObservable();

    public final StringObservable Reflectance = new StringObservable();

    public final StringObservable Distance = new StringObservable();

    public final StringObservable Loss = new StringObservable();

    public final StringObservable Attenuation = new StringObservable();

    public final StringObservable CumulativeLoss = new StringObservable();

    public final BooleanObservable InMovement = new BooleanObservable(false);

    public final IntegerObservable EventThresholdBackground = new IntegerObservable();

    public final IntegerObservable LossBackground = new IntegerObservable();

    public final IntegerObservable AttenuationBackground = new IntegerObservable();

    public final IntegerObservable ReflectanceBackground = new IntegerObservable();

    public final IntegerObservable CumulativeLossBackground = new IntegerObservable();

    /**
     * Holds an android.view.View visibility constant and starts as INVISIBLE.
     */
    public final IntegerObservable SpanVisibility = new IntegerObservable(View.INVISIBLE);
    //endregion

    //region Members

    /**
     * The event position, associated with current view model.
     */
    private EventPosition originalEventPosition;

    /**
     * This property is used to store the event position just before the event start to be moved.
     */
    private EventPosition eventPositionBeforeMoving;

    /**
     * Null until setCurrentEventPosition is called.
     */
    private EventPosition currentEventPosition;

    /* Event index */
    private int mIndex;
    /**
     * The first and second numbers of the row's label, read by getName.
     */
    private Pair<Integer,Integer> mMapIndex;
    private boolean mIsEvent;
    //endregion

    //region Constructor

    public EventViewModel(EventPosition eventPosition, int index, Pair<Integer,Integer> mapIndex, boolean isEvent) {
        // Only eventPosition is checked. mapIndex must be non-null whenever isEvent is true,
        // because getName reads it below.
        ExceptionsUtils.throwIfArgumentIsNull(eventPosition, "originalEventPosition");

        // Each field gets its own object from new EventPosition(eventPosition), distinct from the
        // argument and from each other.
        this.originalEventPosition = new EventPosition(eventPosition);
        this.eventPositionBeforeMoving = new EventPosition(eventPosition);

        mIndex = index;
        mMapIndex = mapIndex;
        mIsEvent = isEvent;
        Index.set(getName());
    }

    public int getIndex(){
        return mIndex;
    }

    public Pair<Integer,Integer> geMapIndex() {
        return mMapIndex;
    }

    public String getName(){
        // A pair (3, 2) gives "3.2" and (3, 0) gives "3". Non-event rows get an empty label.
        if(isEvent()){
            if(mMapIndex.second != 0)
                return String.valueOf(mMapIndex.first) + "." + String.valueOf(mMapIndex.second);
            else
                return String.valueOf(mMapIndex.first);
        } else {
            return "";
        }
    }

    public boolean isEvent() {
        return mIsEvent;
    }

    public EventPosition getOriginalEventPosition() {
        return originalEventPosition;
    }

    public EventPosition getEventPositionBeforeMoving() {
        return eventPositionBeforeMoving;
    }

    public EventPosition getEventPositionCurrent() {
        return currentEventPosition;
    }

    /**
     * Stores the given reference itself, unlike the constructor, which builds new objects.
     */
    public void setEventPositionBeforeMoving(EventPosition eventPositionBeforeMoving) {
        this.eventPositionBeforeMoving = eventPositionBeforeMoving;
    }

    public void setCurrentEventPosition(EventPosition currentEventPosition) {
        this.currentEventPosition = currentEventPosition;
    }

    /**
     * Goes through AndroidBindingUtils.setIfDiffers rather than setting InMovement directly.
     */
    public void setInMovement(boolean value) {
        AndroidBindingUtils.setIfDiffers(InMovement, value);
    }

    //endregion
}
