package com.selnovio.fiberizer.storage;

import com.selnovio.fiberizer.storage.models.Span;

/**
 * The span (begin and end edge) applied to each measured trace.
 */
public interface SpanStorage {

    void saveSpan(Span span);

    Span getSpan();

}
