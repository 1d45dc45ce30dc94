/*
 * Contract for entries in the link-map strip: each gives its node, distance, name and span flag,
 * builds a clickable cell and a detail panel, and reports pass or fail with a message.
 */
package com.selnovio.linkmap.viewcreaters;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.View;

import com.selnovio.linkmap.listeners.OnItemClickMainInfo;
import com.selnovio.linkmap.models.api.Node;

public interface Item {
    Node getNode();

    double getDistance();

    String getNameItem();

    boolean isIncludeSpan();

    View createView(Activity activity, OnItemClickMainInfo onItemClickMainInfo);

    View createDetailView(Context context);

    Pair<Boolean, String> isPassThreshold();
}
