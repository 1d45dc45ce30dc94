/*
 * Fills a six-row readout from the two markers found by name. The rows hold each marker's
 * position, the distance between them, loss per length, loss, and a reflectance that SorInfo
 * computes over the marked span. onFinishInflate adds the rows in the same order as the indices
 * that onMarkerPositionChanged writes, so the two lists must change together.
 */
package com.selnovio.gui.marker;

import android.content.Context;
import android.util.AttributeSet;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;

import java.security.InvalidParameterException;

public class TwoMarkersInfoBox extends MarkersInfoBox {
    private String leftMarkerName, rightMarkerName;

    public TwoMarkersInfoBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        leftMarkerName = context.getString(R.string.a);
        rightMarkerName = context.getString(R.string.b);
    }

    @Override
    public void onMarkerPositionChanged(MarkerLayer markerLayer, Marker[] markers) {
        SorHandle sorHandle = getSorHandle();
        // Without a trace, every row is blanked rather than left showing stale values.
        if (sorHandle == null) {
            setRowValueText(0, "");
            setRowValueText(1, "");
            setRowValueText(2, "");
            setRowValueText(3, "");
            setRowValueText(4, "");
            setRowValueText(5, "");
        } else {
            if (markers.length < 2)
                throw new InvalidParameterException("markers");

            // Markers are looked up by name rather than by index, because the layer reassigns the
            // names so that A is the left one; with that, lenInKm is normally non-negative.
            Marker markerA = getMarkerWithName(markers, leftMarkerName);
            Marker markerB = getMarkerWithName(markers, rightMarkerName);

            double km1 = markerToKm(markerA);
            double km2 = markerToKm(markerB);
            double db1 = markerToDb(markerA);
            double db2 = markerToDb(markerB);

            double lenInKm = km2 - km1;
            // Loss is A minus B, so a level that drops from A to B gives a positive value.
            double levelDb = (db1 - db2);

            UnitFormatter unitFormatter = Application.current().getUnitFormatter();

            setRowValueText(0, unitFormatter.formatLengthWithUnit(km1));
            setRowValueText(1, unitFormatter.formatLengthWithUnit(km2));
            setRowValueText(2, unitFormatter.formatLengthWithUnit(lenInKm));
            // Spans under 0.00001 km show 0 instead of dividing by a near-zero length. For
            // example, km1 2.0, km2 3.5, db1 5.0 and db2 4.4 give length 1.5, loss 0.6 and 0.4 per
            // km.
            setRowValueText(3, unitFormatter.formatLevelPerLengthDbKmWithUnit(lenInKm < 0.00001 ? 0 : levelDb / lenInKm));
            setRowValueText(4, unitFormatter.formatLevelDbWithUnit(levelDb));
            setRowValueText(5, unitFormatter.formatLevelDbWithUnit(SorInfo.getReflectance(sorHandle, km1, km2)));
        }
    }

    @Override
    protected void onFinishInflate() {
        Context context = getContext();

        addRow(context.getString(R.string.a));
        addRow(context.getString(R.string.b));
        addRow(String.format("%s-%s", context.getString(R.string.b), context.getString(R.string.a)));
        addRow(context.getString(R.string.attn));
        addRow(context.getString(R.string.loss));
        addRow(context.getString(R.string.refl));

        super.onFinishInflate();
    }

    private Marker getMarkerWithName(Marker[] markers, String name) {
        for (Marker marker : markers) {
            if (marker.getName().equals(name)) {
                return marker;
            }
        }
        // Throws instead of returning null when no marker carries the requested name.
        throw new IllegalStateException("There is no marker with name " + name);
    }
}
