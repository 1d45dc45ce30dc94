/*
 * Builds the expandable link-map strip: a horizontally scrolling row of alternating event and
 * fiber cells above a detail panel for the selected cell. generateLinkMainInfo creates the
 * container, gets the ordered items from getItemViewCreators, adds one cell per item, wires each
 * click to swap the detail panel, then preselects the first item. It returns whether every item
 * passed its thresholds, paired with the container.
 */
package com.selnovio.linkmap.viewcreaters;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.selnovio.linkmap.SpanHelper;
import com.selnovio.linkmap.models.api.LinkMap;
import com.selnovio.linkmap.models.api.Node;
import com.selnovio.linkmap.views.LinkMapItemView;

import java.util.ArrayList;
import java.util.List;

public class ExpandedInfo {
    /**
     * Tags rather than ids mark the inner row and detail panel so generateLinkMainInfo can find
     * them inside the container built by getVscoutContainer.
     */
    public static final String VSCOUT_VIEW_ID = "llVscoutView";
    public static final String VSCOUT_DETAIL_ID = "llVscoutDetail";

    public Pair<Boolean, LinearLayout> generateLinkMainInfo(Activity activity, LinkMap linkMap) {

        LinearLayout vscoutContainer = getVscoutContainer(activity);
        LinearLayout vscoutView = vscoutContainer.findViewWithTag(VSCOUT_VIEW_ID);
        LinearLayout vscoutDetail = vscoutContainer.findViewWithTag(VSCOUT_DETAIL_ID);

        List<Item> itemViewCreators = getItemViewCreators(linkMap);

        // Stays true only if no item reports a failure, and an empty list leaves it true; failing
        // items are still rendered.
        boolean isPassAllThresholds = true;
        for (Item item : itemViewCreators) {
            if (!item.isPassThreshold().first) {
                isPassAllThresholds = false;
            }

            View itemView = item.createView(activity, (mainInfoView) -> {
                // Clearing every child first keeps at most one cell selected, and emptying the
                // panel before adding the clicked item's new detail view keeps only one detail
                // shown.
                for (int i = 0; i < vscoutView.getChildCount(); i++) {
                    LinkMapItemView childLinkMap =(LinkMapItemView) vscoutView.getChildAt(i);
                    childLinkMap.setSelected(false);
                }
                mainInfoView.setSelected(true);
                vscoutDetail.removeAllViews();

                vscoutDetail.addView(item.createDetailView(activity));
            });
            vscoutView.addView(itemView);
        }

        // Acts like a click on the first item so the panel is not blank at first; with no nodes
        // both row and panel stay empty.
        if (itemViewCreators.size() > 0) {
            vscoutView.getChildAt(0).setSelected(true);
            vscoutDetail.removeAllViews();
            vscoutDetail.addView(itemViewCreators.get(0).createDetailView(activity));
        }

        return new Pair<>(isPassAllThresholds, vscoutContainer);
    }

    /**
     * Vertical layout with the scrollable tagged row on top and the tagged detail panel under it.
     */
    private LinearLayout getVscoutContainer(Activity activity) {
        LinearLayout vscoutView = new LinearLayout(activity);
        vscoutView.setOrientation(LinearLayout.HORIZONTAL);
        vscoutView.setTag(VSCOUT_VIEW_ID);

        HorizontalScrollView horScrollVscoutView = new HorizontalScrollView(activity);
        horScrollVscoutView.addView(vscoutView);

        LinearLayout vscoutDetail = new LinearLayout(activity);
        vscoutDetail.setOrientation(LinearLayout.VERTICAL);
        vscoutDetail.setTag(VSCOUT_DETAIL_ID);

        LinearLayout resultContainer = new LinearLayout(activity);
        resultContainer.setOrientation(LinearLayout.VERTICAL);
        resultContainer.addView(horScrollVscoutView);
        resultContainer.addView(vscoutDetail);

        return resultContainer;
    }

    /**
     * Events and the fibers between them come out in display order, with a fiber before every
     * event but the first, so three nodes give event, fiber, event, fiber, event.
     */
    private List<Item> getItemViewCreators(LinkMap object) {
        List<Item> result = new ArrayList<>();

        Item prev = null;
        int eventCount = object.getNodes().size();

        Pair<Integer, Integer> spans = SpanHelper.getSpans(object);
        for (int i = 0; i < eventCount; ++i) {
            Node event = object.getNodes().get(i);
            EventItem eventItemViewCreator = getEventItemViewCreator(event, SpanHelper.isIncludeSpanEvent(spans, object.getSpanParameters(), i));
            if (prev != null) {
                // A fiber's length is the difference of the two events' distances, e.g. events at
                // 1.0 and 2.5 give 1.5, and the fiber is built on the later event's node.
                double distance = eventItemViewCreator.getDistance() - prev.getDistance();
                FiberItem fiber = createFiber(eventItemViewCreator.getNode(), distance, SpanHelper.isIncludeSpanSection(spans, i));
                result.add(fiber);
            }
            result.add(eventItemViewCreator);
            prev = eventItemViewCreator;
        }

        return result;
    }

    private FiberItem createFiber(Node event, double distance, boolean isIncludeSpan) {
        return new FiberItem(event, distance, isIncludeSpan);
    }

    private EventItem getEventItemViewCreator(Node event, boolean isIncludeSpan) {
        return new EventItem(event, isIncludeSpan);
    }
}
