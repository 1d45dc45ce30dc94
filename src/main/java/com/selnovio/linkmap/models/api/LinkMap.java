/*
 * Root of a deserialized link map: the nodes along the link, fiber parameters per wavelength, span
 * and PON settings, and source trace settings. isPonMeasurement decides from the PON type string
 * whether the map is a PON measurement. getEventsOfWavelength walks the nodes in order and asks
 * each for its event at one wavelength.
 */
package com.selnovio.linkmap.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LinkMap {

    @SerializedName("extras")
    @Expose
    private Extras extras;
    @SerializedName("nodes")
    @Expose
    private List<Node> nodes = null;
    @SerializedName("parameters")
    @Expose
    private List<Parameter> parameters = null;
    /**
     * No getter exposes this field; only isPonMeasurement reads it.
     */
    @SerializedName("ponParameters")
    @Expose
    private PonParameters ponParameters = null;
    @SerializedName("ponSplitterRatio")
    @Expose
    private Integer ponSplitterRatio;
    @SerializedName("spanParameters")
    @Expose
    private SpanParameters spanParameters = null;
    @SerializedName("sourceTraces")
    @Expose
    private List<SourceTrace> sourceTraces = null;

    public Extras getExtras() {
        return extras;
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public SpanParameters getSpanParameters() {
        return spanParameters;
    }

    public Integer getPonSplitterRatio() {
        return ponSplitterRatio;
    }

    public List<SourceTrace> getSourceTraces() {
        return sourceTraces;
    }

    /**
     * Returns true only when PON parameters are present and their type differs from "NotAPon". For
     * example, "AutoPon" gives true and a missing key gives false. A present object with a null
     * type throws a NullPointerException.
     */
    public Boolean isPonMeasurement() {
        return ponParameters != null && !ponParameters.getType().equals(PonParameters.Type.NotAPon.name());
    }

    /**
     * Keeps node order but skips nodes that have no event at the wavelength, so list positions
     * need not match node positions. For example, three nodes where the middle one lacks 1550 give
     * two events. A null nodes list throws a NullPointerException.
     */
    public List<Event> getEventsOfWavelength(int wavelength) {
        List<Event> events = new ArrayList<>();

        for (Node node : nodes) {
            Event event = node.getEventsOfWavelength(wavelength);
            if (event != null)
                events.add(event);
        }
        return events;
    }
}
