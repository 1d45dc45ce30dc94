/*
 * Saves a span as two separately stored edges, each serialized to JSON in the "span_storage"
 * preferences file, and rebuilds a Span from them on read.
 */
package com.selnovio.fiberizer.storage.pref;

import android.content.Context;

import com.selnovio.fiberizer.storage.SpanStorage;
import com.selnovio.fiberizer.storage.models.Span;

public class PrefSpanStorage implements SpanStorage {

    private SharedPreferencesStorage sharedPreferencesStorage;

    PrefSpanStorage(Context context) {
        sharedPreferencesStorage = new SharedPreferencesStorage(context, "span_storage");
    }

    @Override
    public void saveSpan(Span span) {
        sharedPreferencesStorage.putObject("begin_span_edge", span.getBeginSpanEdge());
        sharedPreferencesStorage.putObject("end_span_edge", span.getEndSpanEdge());
    }

    @Override
    public Span getSpan() {
        // Each edge falls back to its own default on its own, so if only one edge key exists, a
        // saved begin edge can be paired with the default end edge.
        Span.SpanEdge beginSpanEdge = sharedPreferencesStorage.getObject("begin_span_edge", Span.SpanEdge.class, Span.SpanEdge.getDefaultBeginSpanEdge());
        Span.SpanEdge endSpanEdge = sharedPreferencesStorage.getObject("end_span_edge", Span.SpanEdge.class, Span.SpanEdge.getDefaultEndSpanEdge());

        return new Span(beginSpanEdge, endSpanEdge);
    }

}
