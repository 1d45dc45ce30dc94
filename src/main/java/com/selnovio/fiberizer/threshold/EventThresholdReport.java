/*
 * Serializes a wavelength-to-threshold map into a JSON string of the form
 * {"thresholds":[{"wavelength":1310,...},...]}. It writes one object per entry, in ascending
 * wavelength order as SparseArray keeps its keys. Only limits whose check flag is set are written,
 * so an unchecked limit is absent rather than zero.
 */
package com.selnovio.fiberizer.threshold;

import android.util.Pair;
import android.util.SparseArray;

import com.selnovio.fiberizer.storage.models.Threshold;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventThresholdReport {
    private final String THRESHOLDS = "thresholds";
    private final String WAVELENGTH  = "wavelength";
    private final String SPLICE_LOSS = "splice-loss";
    private final String CONN_LOSS = "connector-loss";
    private final String REFLECTANCE = "reflectance";
    private final String ATTENUATION = "attenuation";
    private final String TOTAL_LOSS = "total-loss";
    private final String TOTAL_ORL = "total-orl";
    private final String FIBER_LENGTH = "fiber-length";


    /**
     * ThresholdsContainer calls this with its custom set.
     */
    String getThresholdsReport(SparseArray<Threshold> mThresholds) throws JSONException {
        JSONArray thresholds = new JSONArray();
        // An empty map produces {"thresholds":[]}.
        for(int i=0;i<mThresholds.size();i++) {
            int key = mThresholds.keyAt(i);
            thresholds.put(thresholdModelToJson(new Pair<>(key,mThresholds.get(mThresholds.keyAt(i)))));
        }

        JSONObject items = new JSONObject();
        items.put(THRESHOLDS,thresholds);
        // toString gives compact JSON with no indentation.
        return items.toString();
    }

    private JSONObject thresholdModelToJson(Pair<Integer,Threshold> entry) throws JSONException {
        Threshold threshold = entry.second;
        JSONObject item = new JSONObject();
        // The wavelength is always written, so an entry with no checked limits still appears with
        // only its wavelength.
        item.put(WAVELENGTH, entry.first);
        if (threshold.isSpliceLossChecked()) item.put(SPLICE_LOSS, threshold.getSpliceLoss());
        if (threshold.isConnLossChecked()) item.put(CONN_LOSS, threshold.getConnLoss());
        if (threshold.isReflectanceChecked()) item.put(REFLECTANCE, threshold.getReflectance());
        // The slope limit is written under the key attenuation, not slope.
        if (threshold.isSlopeChecked()) item.put(ATTENUATION, threshold.getSlope());
        if (threshold.isTotalLossChecked()) item.put(TOTAL_LOSS, threshold.getTotalLoss());
        if (threshold.isTotalOrlChecked()) item.put(TOTAL_ORL, threshold.getTotalOrl());
        if (threshold.isFiberLengthChecked()) item.put(FIBER_LENGTH, threshold.getFiberLength());

        return item;
    }

}
