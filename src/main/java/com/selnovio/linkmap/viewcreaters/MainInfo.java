/*
 * Builds the summary table for a link map: a header row, then one row per measurement parameter
 * with its wavelength, total length, total loss and total ORL. Totals come from CalcHelper for
 * that wavelength and are checked by ThresholdHelper, and failing cells get the fail background.
 * The returned pair holds whether every check passed and the finished container.
 */
package com.selnovio.linkmap.viewcreaters;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.linkmap.CalcHelper;
import com.selnovio.linkmap.ThresholdHelper;
import com.selnovio.linkmap.models.api.LinkMap;
import com.selnovio.linkmap.models.api.Parameter;

public class MainInfo {

    public Pair<Boolean, LinearLayout> generateView(Activity activity, LinkMap linkMap) {
        UnitFormatter unitFormatter = Application.current().getUnitFormatter();

        LinearLayout mainInfoContainer = new LinearLayout(activity);
        mainInfoContainer.setOrientation(LinearLayout.VERTICAL);

        // Only a failing check sets this false; with no parameters just the header is shown and it
        // stays true.
        boolean isPassAllThresholds = true;

        View linkMapHeaderInfo = inflateLayout(activity, R.layout.link_map_main_info_header);
        TextView headerLength = linkMapHeaderInfo.findViewById(R.id.tv_link_map_main_header_length);

        // The column header is the localized distance label with the current length unit in
        // parentheses.
        headerLength.setText(activity.getString(R.string.distance) + " (" + unitFormatter.getLengthUnitName() + ")");

        mainInfoContainer.addView(linkMapHeaderInfo);
        for (Parameter parameter : linkMap.getParameters()) {
            View linkMapItem = inflateLayout(activity, R.layout.link_map_main_info_adapter);

            int waveLengthValue = parameter.getWavelength();
            TextView tvWaveLength = linkMapItem.findViewById(R.id.tv_linkmap_main_info_wavelength);
            tvWaveLength.setText(String.valueOf(waveLengthValue));

            TextView tvLength = linkMapItem.findViewById(R.id.tv_linkmap_main_info_length);
            // CalcHelper may return null for a wavelength, and the cell then shows three dashes
            // instead of a formatted value.
            Double totalLength = CalcHelper.calcTotalLength(linkMap, waveLengthValue);
            String totalLengthString = totalLength != null?
                    unitFormatter.formatLengthWithUnit(totalLength): "---";
            tvLength.setText(totalLengthString);

            TextView tvTotalLoss = linkMapItem.findViewById(R.id.tv_linkmap_main_info_total_loss);
            Double totalLoss = CalcHelper.calcTotalLoss(linkMap, waveLengthValue);
            String totalLossString = totalLoss != null?
                    unitFormatter.formatLevelDb(totalLoss): "---";
            tvTotalLoss.setText(totalLossString);

            TextView tvTotalOrl = linkMapItem.findViewById(R.id.tv_linkmap_main_info_total_orl);
            Double totalOrl = CalcHelper.calcTotalOrl(linkMap, waveLengthValue);
            String totalOrlString = totalOrl != null?
                    unitFormatter.formatLevelDb(totalOrl): "---";
            tvTotalOrl.setText(totalOrlString);

            // The raw total, possibly null, goes to the check, not the displayed string. The three
            // checks run independently, so one row can highlight several cells, and any failure
            // clears the overall flag.
            if (!ThresholdHelper.checkTotalLength(waveLengthValue, totalLength)) {
                tvLength.setBackgroundColor(getFailColor(activity));
                isPassAllThresholds = false;
            }

            if (!ThresholdHelper.checkTotalLoss(waveLengthValue, totalLoss)) {
                tvTotalLoss.setBackgroundColor(getFailColor(activity));
                isPassAllThresholds = false;
            }

            if (!ThresholdHelper.checkTotalOrl(waveLengthValue, totalOrl)) {
                tvTotalOrl.setBackgroundColor(getFailColor(activity));
                isPassAllThresholds = false;
            }

            mainInfoContainer.addView(linkMapItem);
        }

        return new Pair<>(isPassAllThresholds, mainInfoContainer);
    }

    /**
     * Same fail colour the fiber cell and detail panel use.
     */
    private int getFailColor(Context context) {
        return ContextCompat.getColor(context, R.color.list_background_color_fail);
    }

    /**
     * A null root returns the layout's own root view, attached only when it is added to the
     * container.
     */
    private View inflateLayout(Context context, int layoutId) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return layoutInflater.inflate(layoutId, null);
    }
}
