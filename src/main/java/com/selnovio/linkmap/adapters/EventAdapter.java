/*
 * Builds one row per event of a node and appends the rows to the given LinearLayout, which is
 * returned to the caller. Each row shows wavelength, position, loss and reflectance. When
 * thresholds mode is on, cells that fail ThresholdHelper get the fail background colour.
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

public class EventAdapter {

    public LinearLayout getEventViewItems(
            Context context, LinearLayout linearLayout, Node node, boolean isThresholdsModeOn) {
        List<Event> listEvents = node.getEvents();
        for (Event event : listEvents)
            linearLayout.addView(getEventView(context, event, isThresholdsModeOn));
        return linearLayout;
    }

    private android.view.View getEventView(Context context, Event event, boolean isThresholdsModeOn) {
        UnitFormatter unitFormatter = Application.current().getUnitFormatter();
        android.view.View adapter_view = inflateLayout(context, R.layout.link_map_event_adapter);
        TextView viewWavelength = (TextView) adapter_view.findViewById(R.id.tv_link_map_detail_adapter_wavelength);
        TextView viewLoc = (TextView) adapter_view.findViewById(R.id.tv_link_map_detail_adapter_loc);
        TextView viewLoss = (TextView) adapter_view.findViewById(R.id.tv_link_map_detail_adapter_loss);
        TextView viewRefl = (TextView) adapter_view.findViewById(R.id.tv_link_map_detail_adapter_refl);

        // Placeholders stay for any value that is missing below, while the wavelength is always
        // overwritten.
        viewWavelength.setText("---");
        viewLoc.setText("---");
        viewLoss.setText("---");
        viewRefl.setText("---");

        viewWavelength.setText(String.valueOf(event.getWavelength()));
        if (event.getPosition() != null)
            viewLoc.setText(unitFormatter.formatLength(event.getPosition()));

        // Loss is checked against thresholds only when a value is present to display.
        Double loss = event.getLoss();
        if (loss != null) {
            viewLoss.setText(unitFormatter.formatLevelDb(loss));
            if (isThresholdsModeOn && !ThresholdHelper.checkLoss(event))
                viewLoss.setBackgroundColor(ContextCompat.getColor(context, R.color.list_background_color_fail));
        }

        Double reflectance = event.getReflectance();
        // Reflectance stays "---" for tiny events and is shown when the type is null or any other
        // type.
        if (reflectance != null && (event.getReflectanceType() == null || !event.getReflectanceType().equals(Event.ReflectanceType.tiny.name()))) {
            String text = unitFormatter.formatLevelDb(reflectance);
            // A huge reflectance is only a bound, so a formatted value X is shown as ">X".
            if (Event.ReflectanceType.huge.name().equals(event.getReflectanceType()))
                text = ">" + text;
            viewRefl.setText(text);
            if (isThresholdsModeOn && !ThresholdHelper.checkReflectance(event))
                viewRefl.setBackgroundColor(ContextCompat.getColor(context, R.color.list_background_color_fail));
        }

        return adapter_view;
    }

    /**
     * Inflates without a parent view, and the caller attaches the view with addView.
     */
    private View inflateLayout(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
    }
}
