/*
 * A list Item for one Node, holding the node and a flag for whether it lies inside the measured
 * span. CalcHelper supplies distance, loss and reflectance. The type string is mapped to a label
 * and an icon. ThresholdHelper checks each event against loss and reflectance thresholds.
 * createView builds the list row; createDetailView hands this item to EventDetail, which again
 * asks isPassThreshold and getNameItem. Outside the span the icon is shown in black and white and
 * thresholds always count as passed.
 */
package com.selnovio.linkmap.viewcreaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.linkmap.CalcHelper;
import com.selnovio.linkmap.ThresholdHelper;
import com.selnovio.linkmap.listeners.OnItemClickMainInfo;
import com.selnovio.linkmap.models.api.Event;
import com.selnovio.linkmap.models.api.MergeEvent;
import com.selnovio.linkmap.models.api.Node;
import com.selnovio.utils.common.ImageUtils;

import java.util.List;

public class EventItem implements Item {

    private Node node;
    /**
     * False turns off threshold checks and makes createView show the icon in black and white.
     */
    private boolean isIncludeSpan;

    /**
     * The constructor is package-private, so items are created only within this package.
     */
    EventItem(Node node, boolean isIncludeSpan) {
        this.node = node;
        this.isIncludeSpan = isIncludeSpan;
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public double getDistance() {
        // The node's position comes from CalcHelper; createView formats it with the current length
        // unit.
        return CalcHelper.calcNodePosition(node);
    }

    /**
     * The type string is compared with each Type name in turn. Any other value gets the unknown
     * label, and a null type throws because equals is called on it.
     */
    @Override
    public String getNameItem() {
        Application context = Application.current();
        String nodeTypeName = node.getType();
        if (nodeTypeName.equals(Node.Type.linkStart.name())) {
            return context.getString(R.string.link_start);
        } else if (nodeTypeName.equals(Node.Type.linkEnd.name())) {
            return context.getString(R.string.link_end);
        } else if (nodeTypeName.equals(Node.Type.subscriberSplitter.name())) {
            return context.getString(R.string.subscriber_splitter);
        } else if (nodeTypeName.equals(Node.Type.connector.name())) {
            return context.getString(R.string.connector);
        } else if (nodeTypeName.equals(Node.Type.apcConnector.name())) {
            return context.getString(R.string.apc_connector);
        } else if (nodeTypeName.equals(Node.Type.splice.name())) {
            return context.getString(R.string.splice);
        } else if (nodeTypeName.equals(Node.Type.welding.name())) {
            return context.getString(R.string.welding);
        } else if (nodeTypeName.equals(Node.Type.macrobend.name())) {
            return context.getString(R.string.macrobend);
        } else if (nodeTypeName.equals(Node.Type.officeSplitter.name())) {
            return context.getString(R.string.office_splitter);
        } else {
            return context.getString(R.string.unknown);
        }
    }

    @Override
    public boolean isIncludeSpan() {
        return isIncludeSpan;
    }

    /**
     * May return null; createView then shows "---" in place of a number.
     */
    private Double getLoss() {
        return CalcHelper.calcNodeLoss(node);
    }

    public Double getRef() {
        return CalcHelper.calcNodeReflectance(node);
    }

    public List<MergeEvent> getMergedEvents() {
        return node.getMergedEvents();
    }

    /*
     GUI Part
     - - - - - - - - - - - - - - - - - - - - - - - -
     */

    private int getResIdForImage(String nodeTypeName) {
        // Same order of checks as getNameItem. Welding shares the splice drawable, and an
        // unmatched type gets the unknown drawable.
        if (nodeTypeName.equals(Node.Type.linkStart.name())) {
            return R.drawable.link_start_node;
        } else if (nodeTypeName.equals(Node.Type.linkEnd.name())) {
            return R.drawable.link_end_node;
        } else if (nodeTypeName.equals(Node.Type.subscriberSplitter.name())) {
            return R.drawable.subscriber_splitter_node;
        } else if (nodeTypeName.equals(Node.Type.connector.name())) {
            return R.drawable.connector_node;
        } else if (nodeTypeName.equals(Node.Type.apcConnector.name())) {
            return R.drawable.apc_connector_node;
        } else if (nodeTypeName.equals(Node.Type.splice.name())) {
            return R.drawable.splice_node;
        } else if (nodeTypeName.equals(Node.Type.welding.name())) {
            return R.drawable.splice_node;
        } else if (nodeTypeName.equals(Node.Type.macrobend.name())) {
            return R.drawable.macrobend_node;
        } else if (nodeTypeName.equals(Node.Type.officeSplitter.name())) {
            return R.drawable.office_node;
        } else {
            return R.drawable.unknown_node;
        }
    }

    /**
     * The row shows distance, loss and reflectance, splitter ratio and a merged marker as extra
     * text, an icon that turns black and white outside the span, and a fail strip when a threshold
     * is missed.
     */
    public View createView(Activity ctx, OnItemClickMainInfo info) {
        UnitFormatter unitFormatter = Application.current().getUnitFormatter();
        LayoutInflater mInflater = ctx.getLayoutInflater();
        View view = mInflater.inflate(R.layout.link_map_event, null);
        TextView tv_distance = view.findViewById(R.id.tv_link_map_event_distance);
        TextView tv_attenuation = view.findViewById(R.id.tv_link_map_event_loss);
        TextView tv_reflection = view.findViewById(R.id.tv_link_map_event_ref);
        ImageView image = view.findViewById(R.id.iv_link_map_event);
        StringBuilder extraInfo = new StringBuilder();

        // Only office and subscriber splitters with both ratios set show a ratio, for example
        // "1x8".
        if ((node.getType().equals(Node.Type.officeSplitter.name()) || node.getType().equals(Node.Type.subscriberSplitter.name()))
                && node.getSplitter() != null) {
            extraInfo.append(node.getSplitter());
        }

        // Appends " *" when merged events exist, so a splitter shows "1x8 *" and any other node
        // shows " *".
        if (node.getMergedEvents() != null) {
            extraInfo.append(" ");
            extraInfo.append("*");
        }

        TextView tvExtraInfo = view.findViewById(R.id.tv_link_map_extra_info);
        tvExtraInfo.setText(extraInfo.toString());
        View vSelected = view.findViewById(R.id.v_link_map_selected);
        // The listener receives the whole row view, not the selection view that was tapped.
        vSelected.setOnClickListener(v -> info.onItemClickMainInfo(view));

        tv_distance.setText(unitFormatter.formatLengthWithUnit(getDistance()));

        Double loss = getLoss();

        // A null loss shows "---" between the label and the dB unit.
        String sLoss = loss != null ? unitFormatter.formatLevelDb(loss) : "---";
        tv_attenuation.setText(ctx.getString(R.string.l_loss) + " " + sLoss + " " + ctx.getString(R.string.db));

        Double ref = getRef();
        String sRef = ref != null ? unitFormatter.formatLevelDb(ref) : "---";
        tv_reflection.setText(ctx.getString(R.string.r_refl) + " " + sRef + " " + ctx.getString(R.string.db));

        Bitmap imageBitmap = BitmapFactory.decodeResource(ctx.getResources(), getResIdForImage(node.getType()));
        // Outside the span the decoded bitmap is converted to black and white before display.
        image.setImageBitmap(!isIncludeSpan() ? ImageUtils.convertColorIntoBlackAndWhiteImage(imageBitmap) : imageBitmap);

        View itemFail = view.findViewById(R.id.v_link_map_fail);

        Pair<Boolean, String> pair = isPassThreshold();
        boolean pass = pair.first;
        // The fail strip is only shown on failure; on a pass it keeps the layout's visibility.
        if (!pass) {
            itemFail.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.list_background_color_fail));
            itemFail.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public View createDetailView(Context ctx) {
        return new EventDetail().getView(ctx, this);
    }

    /**
     * Outside the span this always passes, with a null message. Otherwise it returns the first
     * failing event's pair, which carries that failure's message. When every event passes it
     * returns true with null, dropping the pass message from isPassThresholdEvent. A null events
     * list throws a NullPointerException.
     */
    public Pair<Boolean, String> isPassThreshold() {
        if (!isIncludeSpan) {
            return new Pair<>(true, null);
        }

        List<Event> events = node.getEvents();
        for (Event event : events) {
            Pair<Boolean, String> pair = isPassThresholdEvent(event);
            if (!pair.first) {
                return pair;
            }
        }
        return new Pair<>(true, null);
    }

    /**
     * Loss is checked before reflectance, so an event that fails both reports the loss message.
     */
    private Pair<Boolean, String> isPassThresholdEvent(Event event) {
        Context ctx = Application.current();
        if (!isIncludeSpan()) {
            return new Pair<>(true, ctx.getString(R.string.passes_all_thresholds));
        }
        if (!ThresholdHelper.checkLoss(event)) {
            return new Pair<>(false, ctx.getString(R.string.loss_pass_fail_thresholds_bounds));
        }

        if (!ThresholdHelper.checkReflectance(event)) {
            return new Pair<>(false, ctx.getString(R.string.reflectance_pass_fail_thresholds_bounds));
        }
        return new Pair<>(true, ctx.getString(R.string.passes_all_thresholds));
    }

}
