/*
 * Shows four rows of values taken from the five markers of a marker layer: position, splice,
 * reflectance and attenuation. markers[2] gives the central distance, and the outer four give the
 * side distances. Both are passed to SorInfo.getEventParameters, and its first three results fill
 * rows 1 to 3. Row indices depend on the order of the addRow calls in onFinishInflate.
 */
package com.selnovio.gui.marker;

import android.content.Context;
import android.util.AttributeSet;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.sor.SorInfo;

import java.security.InvalidParameterException;

public class FiveMarkersInfoBox extends MarkersInfoBox {
    private Context context;

    public FiveMarkersInfoBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onMarkerPositionChanged(MarkerLayer markerLayer, Marker[] markers) {
        // Without a trace all four rows are blanked and the markers are not read, so any array
        // length is accepted here.
        if (getSorHandle() == null) {
            setRowValueText(0, "");
            setRowValueText(1, "");
            setRowValueText(2, "");
            setRowValueText(3, "");
            return;
        }

        // Needs at least five markers, in the FiveMarkersLayer order of left small, left large,
        // central, right large, right small.
        if (markers.length < 5) {
            throw new InvalidParameterException("markers");
        }

        double centralMarkerDistance = markerToKm(markers[2]);
        double eventMarkersDistances[] = {
                markerToKm(markers[0]),
                markerToKm(markers[1]),
                markerToKm(markers[3]),
                markerToKm(markers[4])
        };
        // Element 0 is shown as splice loss, 1 as reflectance and 2 as attenuation per length.
        double eventsParams[] = SorInfo.getEventParameters(
                getSorHandle(),
                centralMarkerDistance,
                eventMarkersDistances);

        UnitFormatter formatter = Application.current().getUnitFormatter();
        setRowValueText(0, formatter.formatLengthWithUnit(centralMarkerDistance));
        setRowValueText(1, formatter.formatLevelDbWithUnit(eventsParams[0]));
        setRowValueText(2, formatter.formatLevelDbWithUnit(eventsParams[1]));
        setRowValueText(3, formatter.formatLevelPerLengthDbKmWithUnit(eventsParams[2]));
    }

    @Override
    protected void onFinishInflate() {
        Context context = getContext();
        addRow(context.getString(R.string.pos));
        addRow(context.getString(R.string.splice));
        addRow(context.getString(R.string.refl));
        addRow(context.getString(R.string.attn));
        super.onFinishInflate();
    }
}
