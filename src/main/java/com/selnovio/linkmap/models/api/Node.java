/*
 * One point on the link: a type string, a comment, splitter ratios and its events, looked up by
 * wavelength. getEventsOfWavelength returns the first event at a wavelength. getMergedEvents
 * returns the merged list of the lowest-wavelength event that has one. getSplitter formats the two
 * ratios. EventItem compares the type string against the names in Type.
 */
package com.selnovio.linkmap.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Node {

    @SerializedName("comment")
    @Expose
    private String comment;
    @SerializedName("events")
    @Expose
    private List<Event> events = null;
    @SerializedName("splitterInRatio")
    @Expose
    private Integer splitterInRatio;
    @SerializedName("splitterOutRatio")
    @Expose
    private Integer splitterOutRatio;
    @SerializedName("type")
    @Expose
    private String type;

    public String getComment() {
        return comment;
    }

    public List<Event> getEvents() {
        return events;
    }

    public String getType() {
        return type;
    }

    /**
     * The local list shadows the field, hence this.events in the loop. The method returns null
     * when no event has a merged list. Otherwise it sorts those events ascending by wavelength and
     * returns the first one's list. For example, merged lists at 1550 and 1310 give the 1310 list.
     * A null wavelength throws when it is unboxed in the comparator.
     */
    public List<MergeEvent> getMergedEvents() {
        List<Event> events = new ArrayList<>();

        for (Event event : this.events) {
            if (event.getMergeEvent() != null)
                events.add(event);
        }

        if (events.size() == 0)
            return null;

        Collections.sort(events, (o1, o2) -> (o1.getWavelength() > o2.getWavelength() ? 1 : (o1.getWavelength().equals(o2.getWavelength()) ? 0 : -1)));

        return events.get(0).getMergeEvent();
    }

    /**
     * Both ratios are needed. For example, 1 and 8 give "1x8"; if either is missing, the result is
     * null.
     */
    public String getSplitter() {
        if (splitterInRatio != null && splitterOutRatio != null) {
            return splitterInRatio + "x" + splitterOutRatio;
        } else return null;
    }

    /**
     * Returns the first event whose wavelength equals the argument, or null if there is none. A
     * null events list throws a NullPointerException.
     */
    public Event getEventsOfWavelength(int wavelength) {
        for (Event event : events) {
            if (event.getWavelength().equals(wavelength))
                return event;
        }
        return null;
    }


    /**
     * Its names are matched against the type string by EventItem; any other string is treated as
     * unknown there.
     */
    public enum Type {
        linkStart, linkEnd, subscriberSplitter, connector, apcConnector, splice, welding, macrobend, officeSplitter, unknown
    }
}
