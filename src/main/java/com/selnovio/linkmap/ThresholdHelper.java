/*
 * Judges a measured link map and its single events against pass/fail limits. The whole-map check
 * returns a pair of pass flag and the position of the first node that breaks a limit. PON maps
 * first test the first splitter and then the link start, and after that every map tests the
 * reflectance of each node except link ends. The single-value checks look up the EventThreshold
 * for the wavelength in the application's thresholds container. A value passes when it is null,
 * when no threshold exists for its wavelength, or when the threshold accepts it.
 */
package com.selnovio.linkmap;

import android.util.Pair;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.threshold.EventThreshold;
import com.selnovio.linkmap.models.api.Event;
import com.selnovio.linkmap.models.api.LinkMap;
import com.selnovio.linkmap.models.api.Node;

public class ThresholdHelper {

    /**
     * Scans nodes in getNodes order and returns the first office or subscriber splitter, or
     * (false, null) when the map has none.
     */
    private static Pair<Boolean, Node> findFirstSplitter(LinkMap linkMap) {
        for (Node node : linkMap.getNodes()) {
            String type = node.getType();
            if (type.equals(Node.Type.officeSplitter.name()) ||
                    type.equals(Node.Type.subscriberSplitter.name()))
                return new Pair<>(true, node);
        }// end for

        return new Pair<>(false, null);
    }

    private static Pair<Boolean, Node> findLinkStart(LinkMap linkMap) {
        for (Node node : linkMap.getNodes()) {
            String type = node.getType();
            if (type.equals(Node.Type.linkStart.name()))
                return new Pair<>(true, node);
        }// end for

        return new Pair<>(false, null);
    }

    /**
     * Returns (false, position) for the first failure in the order splitter, link start, other
     * nodes, or (true, null) when no node fails.
     */
    public static Pair<Boolean, Double> doesLinkMapPassCriticalThresholds(LinkMap linkMap) {
        if (linkMap.isPonMeasurement()) {
            Pair<Boolean, Node> firstSplitter = findFirstSplitter(linkMap);
            if (firstSplitter.first) {
                Node splitter = firstSplitter.second;
                Pair<Boolean, Double> splitterMaxReflectance = CalcHelper.calcNodeMaxReflectance(splitter);
                Pair<Boolean, Double> splitterAverageLoss = CalcHelper.calcNodeAverEventLoss(splitter);
                // Both limits must be broken together: a splitter at -40 max reflectance with -9
                // average loss (|-9| > 8) fails, while -40 with -5 loss passes this step.
                if (splitterMaxReflectance.first && splitterMaxReflectance.second > -50 &&
                        splitterAverageLoss.first && Math.abs(splitterAverageLoss.second) > 8)
                    return new Pair<>(false, CalcHelper.calcNodePosition(splitter));
            }

            Pair<Boolean, Node> linkStart = findLinkStart(linkMap);
            if (linkStart.first) {
                Node linkStartNode = linkStart.second;
                Pair<Boolean, Double> linkStartMaxReflectance = CalcHelper.calcNodeMaxReflectance(linkStartNode);
                // The link start uses a stricter -45 limit, so -40 fails here even though it would
                // pass the general -20 check.
                if (linkStartMaxReflectance.first && linkStartMaxReflectance.second > -45)
                    return new Pair<>(false, CalcHelper.calcNodePosition(linkStartNode));
            }
        }// if (linkMap.isPonMeasurement()) end

        // Nodes whose reflectance cannot be computed (first is false) are skipped, and a value
        // such as -15 fails while -25 passes.
        for (Node node : linkMap.getNodes()) {
            if (!node.getType().equals(Node.Type.linkEnd.name())) {
                Pair<Boolean, Double> maxReflectance = CalcHelper.calcNodeMaxReflectance(node);
                if (maxReflectance.first && maxReflectance.second > -20)
                    return new Pair<>(false, CalcHelper.calcNodePosition(node));
            }
        }

        return new Pair<>(true, null);
    }

    public static boolean checkTotalLength(int wavelength, Double totalLength) {
        if (totalLength == null) return true;
        Pair<Boolean, EventThreshold> thresholdPair = getEventThresholdByWavelength(wavelength);
        // Reads as: fail only when a threshold exists for the wavelength and checkFiberLength
        // rejects the length.
        return !(thresholdPair.first && !thresholdPair.second.checkFiberLength(totalLength));
    }

    public static boolean checkTotalLoss(int wavelength, Double totalLoss) {
        if (totalLoss == null) return true;
        Pair<Boolean, EventThreshold> thresholdPair = getEventThresholdByWavelength(wavelength);
        return !(thresholdPair.first && !thresholdPair.second.checkTotalLoss(totalLoss));
    }

    public static boolean checkTotalOrl(int wavelength, Double orl) {
        if (orl == null) return true;
        Pair<Boolean, EventThreshold> thresholdPair = getEventThresholdByWavelength(wavelength);
        return !(thresholdPair.first && !thresholdPair.second.checkTotalOrl(orl));
    }

    public static boolean checkLoss(Event event) {
        // Events with no reflectance type or no loss count as passing.
        if (event.getReflectanceType() == null || event.getLoss() == null) return true;
        Pair<Boolean, EventThreshold> thresholdPair = getEventThresholdByWavelength(event.getWavelength());
        // Tiny-reflectance events are judged with the splice-loss limit, and all other types, huge
        // included, with the connector-loss limit.
        if (event.getReflectanceType().equals(Event.ReflectanceType.tiny.name()))
            return !(thresholdPair.first && !thresholdPair.second.checkSpliceLoss(event.getLoss()));  // splice
        else
            return !(thresholdPair.first && !thresholdPair.second.checkConnLoss(event.getLoss()));  // conn
    }

    /**
     * Tiny events that carry a reflectance pass without a lookup, because their reflectance is not
     * judged.
     */
    public static boolean checkReflectance(Event event) {
        if (event.getReflectanceType() != null && event.getReflectance() != null && event.getReflectanceType().equals(Event.ReflectanceType.tiny.name()))
            return true;
        Pair<Boolean, EventThreshold> thresholdPair = getEventThresholdByWavelength(event.getWavelength());
        return !(thresholdPair.first && !thresholdPair.second.checkReflectance(event.getReflectance()));
    }

    public static boolean checkAttenuation(Event event) {
        // Attenuation is section loss per section length, for example 0.7 / 2.0 = 0.35, and it is
        // left null when section loss is missing, which passes.
        Double att = event.getSectionLoss() != null ? event.getSectionLoss() / event.getSectionLength() : null;
        if (att == null) return true;
        Pair<Boolean, EventThreshold> thresholdPair = getEventThresholdByWavelength(event.getWavelength());
        return !(thresholdPair.first && !thresholdPair.second.checkSlope(att));
    }

    /**
     * The container is fetched again on every call, so changed thresholds apply to the next check.
     */
    private static Pair<Boolean, EventThreshold> getEventThresholdByWavelength(int wavelength) {
        return EventThreshold.findThresholdsFromWavelength(Application.current().getThresholdsContainer(), wavelength);
    }

}
