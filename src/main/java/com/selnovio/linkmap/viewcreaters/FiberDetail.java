/*
 * Builds the detail panel for a fiber item: a titled layout with a distance column header, rows
 * filled in by FiberAdapter from the item's node, and a highlighted message when the item fails
 * its thresholds.
 */
package com.selnovio.linkmap.viewcreaters;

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
import com.selnovio.linkmap.adapters.FiberAdapter;

public class FiberDetail {
    public View getView(Context context, Item item) {
        View view = inflateLayout(context, R.layout.link_map_detail);

        UnitFormatter unitFormatter = Application.current().getUnitFormatter();

        TextView linkMapDetailTitle = view.findViewById(R.id.tv_link_map_detail_title);
        String nameItem = item.getNameItem();
        // With no name the title keeps whatever text the layout defines.
        if (nameItem != null) {
            linkMapDetailTitle.setText(nameItem);
        }

        // The header goes into the container before FiberAdapter receives it, so any rows the
        // adapter adds follow the header.
        View headerInfo = inflateLayout(context, R.layout.link_map_fiber_detail_header);
        TextView headerDistance = headerInfo.findViewById(R.id.tv_link_map_detail_header_distance);
        // Reads as the localized distance label followed by the current length unit name in
        // parentheses.
        headerDistance.setText(context.getString(R.string.distance) + " (" + unitFormatter.getLengthUnitName() + ")");

        LinearLayout linkMapDetailInfo = view.findViewById(R.id.ll_link_map_detail_info);
        linkMapDetailInfo.addView(headerInfo);

        FiberAdapter fiberAdapter = new FiberAdapter();
        fiberAdapter.getFiberViewItems(context, linkMapDetailInfo, item.getNode(), item.isIncludeSpan());

        TextView textViewMessage = view.findViewById(R.id.tv_link_map_detail_message);

        Pair<Boolean, String> isPassThreshold = item.isPassThreshold();
        // A passing item leaves the message as the layout sets it; a failing one shows its failure
        // text on the fail background colour.
        if (!isPassThreshold.first) {
            textViewMessage.setText(isPassThreshold.second);
            textViewMessage.setVisibility(View.VISIBLE);
            textViewMessage.setBackgroundColor(ContextCompat.getColor(context, R.color.list_background_color_fail));
        }

        return view;
    }

    private View inflateLayout(Context context, int layoutId) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null root returns the layout's own root view, unattached until a caller adds it
        // somewhere.
        return layoutInflater.inflate(layoutId, null);
    }
}
