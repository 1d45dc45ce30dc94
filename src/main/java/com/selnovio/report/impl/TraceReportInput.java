package com.selnovio.report.impl;

import android.util.SparseArray;

import com.selnovio.report.ReportException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Input of a trace report: the traces (SOR files), the pass/fail thresholds per wavelength, and
 * the traces of the link-map page.
 */
public class TraceReportInput extends ReportInput {

    /**
     * Pass/fail limits of one wavelength; a null limit is not checked.
     */
    static final class Thresholds {
        Double spliceLoss, connectorLoss, reflectance, attenuation, totalLoss, totalOrl, fiberLength;
    }

    private long traces = TreportC.makeTraceReportInput();
    private final SparseArray<Thresholds> thresholds = new SparseArray<>();
    private List<byte[]> linkMapTraces;
    private double macrobendThreshold;

    public void addTrace(String name, byte[] sor) throws ReportException {
        if (TreportC.addTraceToTraceReportInput(traces, sor, name, 0) == 0) {
            throw new ReportException("can't add trace " + name + " to the report; broken sor data ?");
        }
    }

    /**
     * Adds the link-map page, made from the traces given with the macrobend threshold.
     */
    public void addLinkMap(List<byte[]> sors, double macrobendThreshold) {
        this.linkMapTraces = new ArrayList<>(sors);
        this.macrobendThreshold = macrobendThreshold;
    }

    /**
     * Takes the pass/fail thresholds as {"thresholds":[{"wavelength":1310, "splice-loss":0.3,
     * "connector-loss":0.75, "reflectance":-40, "attenuation":0.4, "total-loss":20,
     * "total-orl":30, "fiber-length":50}, ...]}, where only the wavelength is required.
     *
     * @return false when the json is not of that form
     */
    public boolean addEventThresholdsContainerJson(String json) {
        try {
            JSONArray items = new JSONObject(json).getJSONArray("thresholds");
            SparseArray<Thresholds> read = new SparseArray<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Thresholds t = new Thresholds();
                t.spliceLoss = optDouble(item, "splice-loss");
                t.connectorLoss = optDouble(item, "connector-loss");
                t.reflectance = optDouble(item, "reflectance");
                t.attenuation = optDouble(item, "attenuation");
                t.totalLoss = optDouble(item, "total-loss");
                t.totalOrl = optDouble(item, "total-orl");
                t.fiberLength = optDouble(item, "fiber-length");
                read.put(item.getInt("wavelength"), t);
            }
            for (int i = 0; i < read.size(); i++) {
                thresholds.put(read.keyAt(i), read.valueAt(i));
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static Double optDouble(JSONObject item, String key) throws JSONException {
        return item.has(key) && !item.isNull(key) ? item.getDouble(key) : null;
    }

    List<TreportC.Trace> getTraces() {
        return TreportC.getTraces(traces);
    }

    /** The thresholds of the wavelength, or null when none were given for it. */
    Thresholds getThresholds(int wavelength) {
        return thresholds.get(wavelength);
    }

    List<byte[]> getLinkMapTraces() {
        return linkMapTraces;
    }

    double getMacrobendThreshold() {
        return macrobendThreshold;
    }

    @Override
    public void free() {
        super.free();
        TreportC.freeReportInput(traces);
        traces = 0;
    }
}
