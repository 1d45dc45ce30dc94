package com.selnovio.fiberizer.events;

/**
 * Positions of an event's five markers on the trace: the event centre and the outer and inner
 * ends of its left and right arms.
 */
public final class EventPosition {

    public final float leftArmOuter;
    public final float leftArmInner;
    public final float center;
    public final float rightArmInner;
    public final float rightArmOuter;

    public EventPosition(float leftArmOuter, float leftArmInner, float center, float rightArmInner, float rightArmOuter) {
        this.leftArmOuter = leftArmOuter;
        this.leftArmInner = leftArmInner;
        this.center = center;
        this.rightArmInner = rightArmInner;
        this.rightArmOuter = rightArmOuter;
    }

    public EventPosition(EventPosition other) {
        this(other.leftArmOuter, other.leftArmInner, other.center, other.rightArmInner, other.rightArmOuter);
    }

}
