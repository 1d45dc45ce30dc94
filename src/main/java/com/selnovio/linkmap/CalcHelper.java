package com.selnovio.linkmap;

import android.util.Pair;

import com.selnovio.linkmap.models.api.Event;
import com.selnovio.linkmap.models.api.LinkMap;
import com.selnovio.linkmap.models.api.Node;
import com.selnovio.linkmap.models.api.Parameter;

import java.util.List;

/**
 * Figures of link-map nodes (from the events the node holds, one per wavelength) and of the whole
 * link at one wavelength. Distances are in km, losses and reflectances in dB; a figure without data
 * is null (or flagged false).
 */
public class CalcHelper {

    /** Light speed in vacuum, km/s. */
    private static final double LIGHT_SPEED = 299792.458;

    /**
     * The highest reflectance of the node's events. Tiny reflectances (below what the trace can
     * tell) are left out.
     */
    public static Pair<Boolean, Double> calcNodeMaxReflectance(Node node) {
        Double max = null;
        for (Event event : node.getEvents()) {
            if (event.getReflectance() != null && !Event.ReflectanceType.tiny.name().equals(event.getReflectanceType())
                    && (max == null || event.getReflectance() > max))
                max = event.getReflectance();
        }
        return new Pair<>(max != null, max);
    }

    /**
     * The mean loss of the node's events that have one.
     */
    public static Pair<Boolean, Double> calcNodeAverEventLoss(Node node) {
        double sum = 0;
        int count = 0;
        for (Event event : node.getEvents()) {
            if (event.getLoss() != null) {
                sum += event.getLoss();
                count++;
            }
        }
        return count > 0 ? new Pair<>(true, sum / count) : new Pair<>(false, null);
    }

    /**
     * The mean position of the node's events; 0 for a node without positions.
     */
    public static double calcNodePosition(Node node) {
        double sum = 0;
        int count = 0;
        for (Event event : node.getEvents()) {
            if (event.getPosition() != null) {
                sum += event.getPosition();
                count++;
            }
        }
        return count > 0 ? sum / count : 0;
    }

    /**
     * The node's loss: the highest loss of its events (the worst wavelength), or null.
     */
    public static Double calcNodeLoss(Node node) {
        Double max = null;
        for (Event event : node.getEvents()) {
            if (event.getLoss() != null && (max == null || event.getLoss() > max))
                max = event.getLoss();
        }
        return max;
    }

    /**
     * The node's reflectance: the highest one of its events, or null.
     */
    public static Double calcNodeReflectance(Node node) {
        return calcNodeMaxReflectance(node).second;
    }

    /**
     * The position of the link's last event at the wavelength.
     */
    public static Double calcTotalLength(LinkMap linkMap, int wavelength) {
        List<Event> events = linkMap.getEventsOfWavelength(wavelength);
        return events.isEmpty() ? null : events.get(events.size() - 1).getPosition();
    }

    /**
     * The span loss at the wavelength: the losses of the sections and events that SpanHelper puts
     * in the span.
     */
    public static Double calcTotalLoss(LinkMap linkMap, int wavelength) {
        Pair<Integer, Integer> spans = SpanHelper.getSpans(linkMap);
        List<Node> nodes = linkMap.getNodes();
        Double total = null;
        for (int i = 0; i < nodes.size(); i++) {
            Event event = nodes.get(i).getEventsOfWavelength(wavelength);
            if (event == null)
                continue;
            if (event.getSectionLoss() != null && SpanHelper.isIncludeSpanSection(spans, i))
                total = (total != null ? total : 0) + event.getSectionLoss();
            if (event.getLoss() != null && SpanHelper.isIncludeSpanEvent(spans, linkMap.getSpanParameters(), i))
                total = (total != null ? total : 0) + event.getLoss();
        }
        return total;
    }

    /**
     * The optical return loss of the link at the wavelength, in positive dB: the light the events
     * reflect plus, when the map holds the fibre's backscatter coefficient (dB for 1 ns) and group
     * index at this wavelength, the light its sections scatter back, each attenuated by the loss
     * on the way there and back.
     */
    public static Double calcTotalOrl(LinkMap linkMap, int wavelength) {
        Parameter fibre = null;
        if (linkMap.getParameters() != null) {
            for (Parameter parameter : linkMap.getParameters()) {
                if (parameter.getWavelength() != null && parameter.getWavelength() == wavelength
                        && parameter.getBackscatteringCoeff() != null && parameter.getRefractiveIndex() != null)
                    fibre = parameter;
            }
        }
        // scattered back per km of fibre: 1 ns of pulse fills (c / n) * 1 ns / 2 of it
        double backscatterPerKm = fibre == null ? 0 : Math.pow(10, fibre.getBackscatteringCoeff() / 10)
                / (LIGHT_SPEED / fibre.getRefractiveIndex() * 1e-9 / 2);
        double returned = 0;
        double loss = 0;
        boolean any = false;
        for (Event event : linkMap.getEventsOfWavelength(wavelength)) {
            any = true;
            Double length = event.getSectionLength();
            if (event.getSectionLoss() != null && length != null && length > 0) {
                double sectionLoss = event.getSectionLoss();
                // integral over the section of 10^(-2 * (loss + sectionLoss * x / length) / 10)
                double k = 2 * sectionLoss / length * Math.log(10) / 10;
                double integral = k > 0 ? (1 - Math.exp(-k * length)) / k : length;
                returned += backscatterPerKm * Math.pow(10, -2 * loss / 10) * integral;
                loss += sectionLoss;
            }
            if (event.getReflectance() != null && !Event.ReflectanceType.tiny.name().equals(event.getReflectanceType()))
                returned += Math.pow(10, (event.getReflectance() - 2 * loss) / 10);
            if (event.getLoss() != null)
                loss += event.getLoss();
        }
        return any && returned > 0 ? -10 * Math.log10(returned) : null;
    }
}
