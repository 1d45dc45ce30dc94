/*
 * Builds the detail view for one Item. It inflates the detail layout, sets the title and a header
 * row whose distance column names the current length unit, then lets EventAdapter add event rows
 * for the item's node. On a threshold failure it shows the failure text on a fail-colored
 * background. When the node has merged events, it lists each one's position and reflectance under
 * a label.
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
import com.selnovio.linkmap.adapters.EventAdapter;
import com.selnovio.linkmap.models.api.MergeEvent;

import java.util.List;

public class EventDetail {

    public View getView(Context context, Item item) {
        UnitFormatter unitFormatter = Application.current().getUnitFormatter();
        View view = inflateLayout(context, R.layout.link_map_detail);
        TextView tvTitle = view.findViewById(R.id.tv_link_map_detail_title);

        // A null name leaves the layout's own title text in place.
        String title = item.getNameItem();
        if (title != null) tvTitle.setText(title);

        View detailEventHeader = inflateLayout(context, R.layout.link_map_event_detail_header);
        TextView distanceColumn = detailEventHeader.findViewById(R.id.tv_link_map_detail_header_distance);
        // For example, with kilometres as the unit the header reads the distance label followed by
        // the unit name in parentheses.
        distanceColumn.setText(context.getString(R.string.distance) + " (" + unitFormatter.getLengthUnitName() + ")");
        TextView refColumn = detailEventHeader.findViewById(R.id.tv_link_map_detail_header_refl);
        refColumn.setText(context.getString(R.string.reflectance_db));

        LinearLayout ll = view.findViewById(R.id.ll_link_map_detail_info);
        // Clearing first makes the header the container's first child, ahead of the rows
        // EventAdapter adds next.
        ll.removeAllViews();
        ll.addView(detailEventHeader);

        EventAdapter mEventAdapter = new EventAdapter();
        // The rows follow the header because they are added after it; the span flag is passed on
        // to the adapter.
        mEventAdapter.getEventViewItems(context, ll, item.getNode(), item.isIncludeSpan());

        TextView textView = view.findViewById(R.id.tv_link_map_detail_message);

        // The Boolean is unboxed, so a null first value would throw. On a pass the message view
        // keeps the layout's visibility, and the text in second is not shown.
        Pair<Boolean, String> pair = item.isPassThreshold();
        boolean pass = pair.first;
        if (!pass) {
            textView.setText(pair.second);
            textView.setVisibility(View.VISIBLE);
            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.list_background_color_fail));
        }

        LinearLayout mergedEventLayout = view.findViewById(R.id.ll_link_map_detail_merged);
        // Null when no event of the node has a merged list, so the merged section stays empty.
        List<MergeEvent> mergeEvents = item.getNode().getMergedEvents();

        if (mergeEvents != null) {
            mergedEventLayout.addView(getTextView(context, context.getString(R.string.merged)));
            for (MergeEvent mergeEvent : mergeEvents) {

                // One line per merged event, shown as formatted position, a slash, then
                // reflectance in dB.
                mergedEventLayout.addView(getTextView(context, unitFormatter.formatLengthWithUnit(mergeEvent.getPosition()) + "/"
                        + unitFormatter.formatLevelDbWithUnit(mergeEvent.getReflectance())));
            }
        }
        return view;
    }

    private static TextView getTextView(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setTextColor(ContextCompat.getColor(context, R.color.dark_text_color));
        textView.setText(text);
        return textView;
    }

    private View inflateLayout(Context context, int linkMapDetail) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null root means the inflated view is not attached here, and its root layout attributes
        // are not applied against a parent.
        return layoutInflater.inflate(linkMapDetail, null);
    }
}
