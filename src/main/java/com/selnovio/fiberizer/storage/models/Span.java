package com.selnovio.fiberizer.storage.models;

/**
 * The part of a trace whose loss is summed: a begin edge and an end edge. Each edge is stored on
 * its own with Gson, so edges keep a no-arg constructor and plain fields.
 */
public class Span {

    private SpanEdge beginSpanEdge;
    private SpanEdge endSpanEdge;

    public Span(SpanEdge beginSpanEdge, SpanEdge endSpanEdge) {
        this.beginSpanEdge = beginSpanEdge;
        this.endSpanEdge = endSpanEdge;
    }

    /**
     * The edge itself, not a copy: a caller edits it and saves the span again.
     */
    public SpanEdge getBeginSpanEdge() {
        return beginSpanEdge;
    }

    public SpanEdge getEndSpanEdge() {
        return endSpanEdge;
    }

    /**
     * One span edge, set either by event index or by distance, as its unit says. The begin index
     * counts events from the start of the trace, the end index counts them back from the last
     * event. Distance is in km. The compensated loss is read from the begin edge only.
     */
    public static class SpanEdge {

        public enum Unit {
            INDEX, DISTANCE
        }

        private Unit unit = Unit.INDEX;
        private int index;
        private double distance;
        private boolean eventLossIncluded;
        private boolean compensatedLossEnabled;
        private double compensatedLoss;

        public SpanEdge() {
        }

        /**
         * The first event of the trace, its loss left out.
         */
        public static SpanEdge getDefaultBeginSpanEdge() {
            return new SpanEdge();
        }

        /**
         * The last event of the trace (no events counted back from it), its loss left out.
         */
        public static SpanEdge getDefaultEndSpanEdge() {
            return new SpanEdge();
        }

        public Unit getUnit() {
            return unit;
        }

        public void setUnit(Unit unit) {
            this.unit = unit;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public boolean isEventLossIncluded() {
            return eventLossIncluded;
        }

        public void setEventLossIncluded(boolean eventLossIncluded) {
            this.eventLossIncluded = eventLossIncluded;
        }

        public boolean isCompensatedLossEnabled() {
            return compensatedLossEnabled;
        }

        public void setCompensatedLossEnabled(boolean compensatedLossEnabled) {
            this.compensatedLossEnabled = compensatedLossEnabled;
        }

        public double getCompensatedLoss() {
            return compensatedLoss;
        }

        public void setCompensatedLoss(double compensatedLoss) {
            this.compensatedLoss = compensatedLoss;
        }
    }

}
