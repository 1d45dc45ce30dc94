package com.selnovio.linkmap;

import android.util.Pair;

import com.selnovio.linkmap.models.api.LinkMap;
import com.selnovio.linkmap.models.api.SpanParameters;

/**
 * The measured span of a link map. As in a SOR file, the span begins at node beginIndex and ends
 * endIndex nodes before the last one; both default to 0, so a map without span parameters spans
 * from its first node to its last. The begin and end nodes' own losses count only when the span
 * parameters include them; the sections between them always count.
 */
public class SpanHelper {

    /**
     * Returns (begin node index, end node index).
     */
    public static Pair<Integer, Integer> getSpans(LinkMap linkMap) {
        SpanParameters parameters = linkMap.getSpanParameters();
        int begin = parameters != null && parameters.getBeginIndex() != null ? parameters.getBeginIndex() : 0;
        int end = parameters != null && parameters.getEndIndex() != null ? parameters.getEndIndex() : 0;
        return new Pair<>(begin, linkMap.getNodes().size() - 1 - end);
    }

    /**
     * Whether the event of node i is in the span: a node strictly between begin and end is; the
     * begin and end nodes are only when their loss is included.
     */
    public static boolean isIncludeSpanEvent(Pair<Integer, Integer> spans, SpanParameters parameters, int i) {
        if (i == spans.first)
            return parameters != null && Boolean.TRUE.equals(parameters.getBeginIncludesEventLoss());
        if (i == spans.second)
            return parameters != null && Boolean.TRUE.equals(parameters.getEndIncludesEventLoss());
        return i > spans.first && i < spans.second;
    }

    /**
     * Whether the section that ends at node i (the fibre from node i - 1 to node i) is in the span.
     */
    public static boolean isIncludeSpanSection(Pair<Integer, Integer> spans, int i) {
        return i > spans.first && i <= spans.second;
    }
}
