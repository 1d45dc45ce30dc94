/*
 * Builds one row per fiber-section event of a node and appends the rows to the given LinearLayout.
 * Each row shows wavelength, section length, section loss and attenuation. When thresholds mode is
 * on, only the attenuation cell is checked, and a failing cell gets the fail background colour.
 */
package com.selnovio.linkmap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.linkmap.ThresholdHelper;
import com.selnovio.linkmap.models.api.Event;
import com.selnovio.linkmap.models.api.Node;

import java.util.List;

public class FiberAdapter {

    public LinearLayout getFiberViewItems(
            Context context, LinearLayout linearLayout, Node node, boolean isThresholdsModeOn) {
        List<Event> listEvents = node.getEvents();
        for (Event event : listEvents)
            linearLayout.addView(getFiberView(context, event, isThresholdsModeOn));
        return linearLayout;
    }

    private android.view.View getFiberView(Context context, Event event, boolean isThresholdsModeOn) {
        UnitFormatter unitFormatter = Application.current().getUnitFormatter();
        android.view.View adapter_view = inflateLayout(context, R.layout.link_map_fiber_adapter);
        TextView viewWavelength = (TextView) adapter_view.findViewById(R.id.tv_link_map_detail_adapter_wavelength);
        TextView viewLoc = (TextView) adapter_view.findViewById(R.id.tv_link_map_detail_adapter_loc);
        TextView viewLoss = (TextView) adapter_view.findViewById(R.id.tv_link_map_detail_adapter_loss);
        TextView viewAtt = (TextView) adapter_view.findViewById(R.id.tv_link_map_detail_adapter_att);

        viewWavelength.setText("---");
        viewLoc.setText("---");
        viewLoss.setText("---");
        viewAtt.setText("---");

        viewWavelength.setText(String.valueOf(event.getWavelength()));
        // The location column shows the section length here, not an event position.
        if (event.getSectionLength() != null)
            viewLoc.setText(unitFormatter.formatLength(event.getSectionLength()));

        Double sectionLoss = event.getSectionLoss();
        if (sectionLoss != null)
            viewLoss.setText(unitFormatter.formatLevelDb(sectionLoss));

        // Both inputs are required, for example 1.4 loss over 4.0 length gives 0.35, which is
        // formatted with the dB formatter.
        Double attenuation = event.getSectionLoss() != null && event.getSectionLength() != null
                ? event.getSectionLoss() / event.getSectionLength() : null;
        if (attenuation != null) {
            viewAtt.setText(unitFormatter.formatLevelDb(attenuation));
            if (isThresholdsModeOn && !ThresholdHelper.checkAttenuation(event))
                viewAtt.setBackgroundColor(ContextCompat.getColor(context, R.color.list_background_color_fail));
        }

        return adapter_view;
    }

    /**
     * Inflates without a parent, and getFiberViewItems attaches the result.
     */
    private View inflateLayout(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
    }
}
