/*
 * Represents the fiber section between two consecutive events in the link map. It keeps the node,
 * the distance and whether the section lies within the span, and from these it draws its row cell,
 * judges thresholds and hands its detail panel to FiberDetail. Sections outside the span are drawn
 * in black and white and always count as passing.
 */
package com.selnovio.linkmap.viewcreaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.linkmap.ThresholdHelper;
import com.selnovio.linkmap.listeners.OnItemClickMainInfo;
import com.selnovio.linkmap.models.api.Event;
import com.selnovio.linkmap.models.api.Node;
import com.selnovio.utils.common.ImageUtils;

public class FiberItem implements Item {

    private Node node;
    /**
     * Difference between the surrounding events' distances, as computed by ExpandedInfo.
     */
    private double distanceInKm;
    private boolean isIncludeSpan;

    FiberItem(Node node, double distanceInKm, boolean isIncludeSpan) {
        this.node = node;
        this.distanceInKm = distanceInKm;
        this.isIncludeSpan = isIncludeSpan;
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public double getDistance() {
        return distanceInKm;
    }

    @Override
    public String getNameItem() {
        // Every fiber shares the same localized section title.
        return Application.current().getString(R.string.section);
    }

    @Override
    public boolean isIncludeSpan() {
        return isIncludeSpan;
    }

    @Override
    public View createView(Activity activity, OnItemClickMainInfo onItemClickMainInfo) {
        View view = activity.getLayoutInflater().inflate(R.layout.link_map_fiber, null);

        UnitFormatter unitFormatter = Application.current().getUnitFormatter();

        TextView tvFiberDistance = (TextView) view.findViewById(R.id.tv_link_map_fiber_distance);
        // The stored distance goes straight to formatLength for display.
        tvFiberDistance.setText(unitFormatter.formatLength(getDistance()));

        ImageView ivLinkFiber = view.findViewById(R.id.iv_link_map_fiber);
        Bitmap fiberBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.link_fiber);
        // Sections outside the span show a black-and-white version of the fiber image.
        if (!isIncludeSpan) fiberBitmap = ImageUtils.convertColorIntoBlackAndWhiteImage(fiberBitmap);
        ivLinkFiber.setImageBitmap(fiberBitmap);

        // The whole inflated cell, not the tapped child, goes to the callback, so ExpandedInfo
        // marks the full cell as selected.
        view.findViewById(R.id.v_link_map_selected).setOnClickListener((v) -> {
            onItemClickMainInfo.onItemClickMainInfo(view);
        });

        View viewFail = view.findViewById(R.id.v_link_map_fail);
        if (!isPassThreshold().first) {
            viewFail.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.list_background_color_fail));
            viewFail.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public Pair<Boolean, String> isPassThreshold() {
        // Outside the span the section passes with no message; inside it, the first event that
        // fails attenuation decides the result and message, and a node with no events passes.
        if (!isIncludeSpan) return new Pair<>(true, null);

        for (Event event : node.getEvents()) {
            Pair<Boolean, String> thresholdFiber = isPassThresholdFiber(event);
            if (!thresholdFiber.first) return thresholdFiber;
        }

        return new Pair<>(true, null);
    }

    public Pair<Boolean, String> isPassThresholdFiber(Event event) {
        Context context = Application.current();

        // Unlike isPassThreshold, a pass here carries the passes-all-thresholds message instead of
        // null.
        if (!isIncludeSpan()) return new Pair<>(true, context.getString(R.string.passes_all_thresholds));

        if (ThresholdHelper.checkAttenuation(event)) {
            return new Pair<>(true, context.getString(R.string.passes_all_thresholds));
        } else {
            return new Pair<>(false, context.getString(R.string.attenuation_pass_fail_thresholds_bounds));
        }
    }

    @Override
    public View createDetailView(Context context) {
        return new FiberDetail().getView(context, this);
    }
}
