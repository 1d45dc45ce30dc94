package com.selnovio.linkmap;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.linkmap.models.api.LinkMap;
import com.selnovio.linkmap.viewcreaters.ExpandedInfo;
import com.selnovio.linkmap.viewcreaters.MainInfo;

/**
 * Builds the view of a link map from its JSON: a pass/fail verdict, the summary table per
 * wavelength, and the strip of nodes and fibres with the detail of the selected one.
 */
public class LinkMapViewGenerator {

    /**
     * @param jsonData link map JSON, as LinkMapJsonSerializer makes it
     * @param scaleToFit true when the view goes into an empty container: the strip is then
     *                   stretched to the container's width when it is narrower
     * @throws IllegalArgumentException when jsonData holds no link map
     */
    public View generateLinkMapView(Activity activity, String jsonData, boolean scaleToFit) {
        LinkMap linkMap = new Gson().fromJson(jsonData, LinkMap.class);
        if (linkMap == null || linkMap.getNodes() == null || linkMap.getParameters() == null)
            throw new IllegalArgumentException("no link map in the data");

        Pair<Boolean, Double> critical = ThresholdHelper.doesLinkMapPassCriticalThresholds(linkMap);
        Pair<Boolean, LinearLayout> mainInfo = new MainInfo().generateView(activity, linkMap);
        Pair<Boolean, LinearLayout> strip = new ExpandedInfo().generateLinkMainInfo(activity, linkMap);
        if (scaleToFit && strip.second.getChildAt(0) instanceof HorizontalScrollView)
            ((HorizontalScrollView) strip.second.getChildAt(0)).setFillViewport(true);

        boolean pass = critical.first && mainInfo.first && strip.first;
        TextView verdict = new TextView(activity);
        String text = activity.getString(pass ? R.string.link_map_pass : R.string.link_map_fail);
        if (!critical.first && critical.second != null)
            text += " " + activity.getString(R.string.link_map_critical_event,
                    Application.current().getUnitFormatter().formatLengthWithUnit(critical.second));
        verdict.setText(text);
        verdict.setTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
        verdict.setBackgroundColor(ContextCompat.getColor(activity,
                pass ? R.color.list_background_color : R.color.list_background_color_fail));
        int padding = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        verdict.setPadding(padding, padding, padding, padding);

        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(verdict);
        view.addView(mainInfo.second);
        view.addView(strip.second);
        return view;
    }
}
