/*
 * Callbacks for a measurement's start, progress and end; the end carries the resulting SOR handles
 * and a flag with a message.
 */
package com.selnovio.otdrmeasengine.listeners;

import android.util.Pair;

import com.selnovio.sor.SorHandle;

import java.util.List;

public interface MeasurementListener {

    void onMeasurementStarted();

    void onMeasurementFinished(List<SorHandle> sorHandleList, Pair<Boolean, String> result);

    void onMeasurementProgress(float progress);

}
