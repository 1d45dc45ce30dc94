/*
 * Builds, saves, loads and draws link maps. make reads each trace's events, folding events that
 * the SOR file marks as merged into the event before them. It then sorts the events of all traces
 * by position and groups them into nodes within a tolerance taken from the widest pulse, types
 * each node, retypes PON splitters, and adds span indexes from the first trace. The JSON tree is
 * turned into a LinkMap through Gson, so the model's field names decide which properties survive.
 * toJson and fromJson convert that model to and from text. Renderer draws it as a row of symbols
 * and returns packed RGB bytes. The only state shared between calls is the Gson instance.
 */
package com.selnovio.report.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.selnovio.linkmap.CalcHelper;
import com.selnovio.linkmap.SpanHelper;
import com.selnovio.linkmap.models.api.Event;
import com.selnovio.linkmap.models.api.LinkMap;
import com.selnovio.linkmap.models.api.Node;
import com.selnovio.linkmap.models.api.PonParameters;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Link maps of the report library (TreportC hands them out by handle). A link map is made from the
 * traces of one fibre at several wavelengths: their events are grouped by position into nodes, one
 * event per trace in a node, and each node is typed from its events. It is held as the
 * linkmap.models.api model, which fixes its JSON.
 */
final class LinkMaps {

    /** Reflective events at or below this reflectance (dB) are taken as angled (APC) connectors. */
    private static final double APC_REFLECTANCE = -55;
    /** A PON splitter shows at least this part of its ideal split loss (10 log10 of its ratio). */
    private static final double SPLITTER_LOSS_PART = 0.75;
    /** Light speed in vacuum, km/s. */
    private static final double LIGHT_SPEED = 299792.458;

    private static final Gson GSON = new Gson();

    private LinkMaps() {
    }

    /** One event of one trace, with the events of that trace merged into it. */
    private static final class TraceEvent {
        final int trace;
        final int wavelength;
        final double position;
        final SorInfo.EventKind kind;
        /**
         * The loss may be null. reflectance is null for a TINY reflectance, so nodeType ignores
         * such events when choosing between connector types.
         */
        final Double loss;
        final Double reflectance;
        /**
         * json is the event's output object, which readEvents fills in. merged collects the
         * entries of events folded into this one.
         */
        final JsonObject json = new JsonObject();
        final JsonArray merged = new JsonArray();
        /**
         * The index of the group this event joined, set during grouping. The span lookup uses it
         * to turn a SOR event index into a node index.
         */
        int node;

        TraceEvent(int trace, int wavelength, SorHandle h, int k) {
            this.trace = trace;
            this.wavelength = wavelength;
            this.position = SorInfo.getEventDistance(h, k);
            this.kind = SorInfo.getEventKind(h, k);
            this.loss = SorInfo.getEventLoss(h, k);
            this.reflectance = SorInfo.getEventReflectanceType(h, k) == SorInfo.EventReflectanceType.TINY
                    ? null : SorInfo.getEventReflectance(h, k);
        }
    }

    /**
     * Makes the link map of the traces; a macrobend is a node whose loss at the longest wavelength
     * exceeds the one at the shortest by more than macrobendThreshold (dB). The span, PON splitters
     * and fibre parameters come from the first trace. Returns null for no traces.
     */
    static LinkMap make(List<TreportC.Trace> traces, double macrobendThreshold) {
        // With no traces there is no first trace to take the span and PON settings from, so null
        // is returned.
        if (traces.isEmpty())
            return null;
        List<TraceEvent> events = new ArrayList<>();
        List<TraceEvent[]> byIndex = new ArrayList<>();
        JsonArray sourceTraces = new JsonArray();
        List<JsonObject> parameters = new ArrayList<>();
        // The widest tolerance of all traces is used for grouping, so the coarsest trace decides
        // how close events must be to share a node.
        double tolerance = 0;
        for (int t = 0; t < traces.size(); t++) {
            SorHandle h = traces.get(t).handle;
            // Nominal wavelengths are rounded, so traces at, for example, 1550.3 and 1549.8 nm
            // both count as 1550 for ordering and parameters.
            int wavelength = (int) Math.round(SorInfo.getNominalWavelength(h));
            byIndex.add(readEvents(h, t, wavelength, events));
            // events closer than about one pulse are one event
            double pulseKm = SorInfo.getPulseWidth(h) * 1e-9 * LIGHT_SPEED / SorInfo.getRefractionIndex(h);
            // For example, a 100 ns pulse at index 1.4682 spans about 0.0204 km of fibre, so the
            // tolerance becomes about 0.0306 plus twice the trace's delta.
            tolerance = Math.max(tolerance, 1.5 * pulseKm + 2 * SorInfo.getDelta(h));

            JsonObject source = new JsonObject();
            source.addProperty("name", traces.get(t).name);
            source.addProperty("wavelength", wavelength);
            source.addProperty("pulseWidth", Math.round(SorInfo.getPulseWidth(h)));
            source.addProperty("acquisitionRange", SorInfo.getDistanceRange(h));
            source.addProperty("resolution", SorInfo.getResolution(h));
            source.addProperty("refractiveIndex", SorInfo.getRefractionIndex(h));
            source.addProperty("backscatteringCoeff", SorInfo.getBackscatterCoefficient(h));
            source.addProperty("measurementTime", Math.round(SorInfo.getAveragingTime(h)));
            source.addProperty("optimalDeadZone", SorInfo.isOptimalDeadZone(h));
            sourceTraces.add(source);
            // Only one parameters entry is kept per wavelength: the first trace at that wavelength
            // supplies it.
            boolean known = false;
            for (JsonObject p : parameters)
                known |= p.get("wavelength").getAsInt() == wavelength;
            if (!known) {
                JsonObject parameter = new JsonObject();
                parameter.addProperty("wavelength", wavelength);
                parameter.addProperty("backscatteringCoeff", SorInfo.getBackscatterCoefficient(h));
                parameter.addProperty("refractiveIndex", SorInfo.getRefractionIndex(h));
                parameters.add(parameter);
            }
        }
        // Sorted by ascending wavelength, e.g. 1310 before 1550.
        Collections.sort(parameters, (a, b) -> a.get("wavelength").getAsInt() - b.get("wavelength").getAsInt());

        // group by position (the sort is stable, so a node lists its traces in order)
        Collections.sort(events, (a, b) -> Double.compare(a.position, b.position));
        List<List<TraceEvent>> groups = new ArrayList<>();
        List<TraceEvent> group = null;
        for (TraceEvent e : events) {
            boolean sameTrace = false;
            if (group != null)
                for (TraceEvent g : group)
                    sameTrace |= g.trace == e.trace;
            // A new node starts for the first event, for a second event of a trace already in the
            // group, or for an event farther than the tolerance from the group's first event.
            // Because the distance is measured from the first event and not chained, events at
            // 1.000, 1.020 and 1.040 km with tolerance 0.03 make two nodes.
            if (group == null || sameTrace || e.position - group.get(0).position > tolerance) {
                group = new ArrayList<>();
                groups.add(group);
            }
            // The node index is set before the event is added, so every event in a group gets the
            // same index.
            e.node = groups.size() - 1;
            group.add(e);
        }

        List<JsonObject> nodes = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            List<TraceEvent> g = groups.get(i);
            // Sorting by wavelength puts the shortest wavelength first and the longest last, which
            // nodeType relies on for the macrobend check.
            Collections.sort(g, (a, b) -> a.wavelength - b.wavelength);
            JsonObject node = new JsonObject();
            // This is only the first typing; addPon may still retype inner nodes as splitters.
            node.addProperty("type", nodeType(g, i, groups.size(), macrobendThreshold));
            JsonArray nodeEvents = new JsonArray();
            for (TraceEvent e : g) {
                // The "merged" property is only added when at least one event was folded into this
                // one.
                if (e.merged.size() > 0)
                    e.json.add("merged", e.merged);
                nodeEvents.add(e.json);
            }
            node.add("events", nodeEvents);
            nodes.add(node);
        }

        JsonObject root = new JsonObject();
        root.add("extras", new JsonObject());
        SorHandle first = traces.get(0).handle;
        // addPon changes the node objects in place, so its splitter types reach nodeArray through
        // the same objects.
        addPon(root, first, groups, nodes);
        JsonArray nodeArray = new JsonArray();
        for (JsonObject node : nodes)
            nodeArray.add(node);
        root.add("nodes", nodeArray);
        JsonArray parameterArray = new JsonArray();
        for (JsonObject parameter : parameters)
            parameterArray.add(parameter);
        root.add("parameters", parameterArray);
        root.add("sourceTraces", sourceTraces);

        TraceEvent[] firstEvents = byIndex.get(0);
        // A first trace without events yields a link map with no spanParameters.
        if (firstEvents.length > 0) {
            // The SOR span start index is clamped into the event range. A merged index resolves
            // through byIndex to the event it joined, and from there to that event's node.
            int begin = Math.max(0, Math.min(SorInfo.getSpanBegin(first), firstEvents.length - 1));
            // The span end counts events back from the last one: with 6 events and a span end of
            // 1, event 4 is used. The value is clamped at 0 when the count exceeds the events.
            int end = Math.max(0, firstEvents.length - 1 - SorInfo.getSpanEnd(first));
            JsonObject span = new JsonObject();
            span.addProperty("beginIndex", firstEvents[begin].node);
            span.addProperty("beginIncludesEventLoss", SorInfo.getSpanBeginIncludeEventLoss(first));
            // counted back from the last node, as a SOR file counts its span end
            span.addProperty("endIndex", groups.size() - 1 - firstEvents[end].node);
            span.addProperty("endIncludesEventLoss", SorInfo.getSpanEndIncludeEventLoss(first));
            root.add("spanParameters", span);
        }
        return GSON.fromJson(root, LinkMap.class);
    }

    /**
     * Reads the events of a trace into all; an event the trace merged into the one before it is
     * listed under that one's "merged", and its section joins the next event's. Returns the event
     * standing for each SOR event index.
     */
    private static TraceEvent[] readEvents(SorHandle h, int trace, int wavelength, List<TraceEvent> all) {
        // The measured wavelength is the same for every event of the trace and is written on each
        // one.
        double precise = SorInfo.getActualWavelength(h);
        TraceEvent[] byIndex = new TraceEvent[SorInfo.getEventsCount(h)];
        TraceEvent last = null;
        // Sums the lengths and losses of merged events, so the next kept event's section also
        // covers the fibre of the events folded in before it.
        double mergedLength = 0, mergedLoss = 0;
        for (int k = 0; k < byIndex.length; k++) {
            double length = SorInfo.getSectionDistance(h, k);
            Double sectionLoss = SorInfo.getSectionLoss(h, k);
            JsonObject json;
            // Event 0 is never merged, because last is still null then.
            if (last != null && SorInfo.getMergeEvent(h, k)) {
                json = new JsonObject();
                json.addProperty("sectionLength", length);
                last.merged.add(json);
                mergedLength += length;
                mergedLoss += sectionLoss != null ? sectionLoss : 0;
                // A merged index maps to the event it joined, so span lookups by SOR index still
                // find a node.
                byIndex[k] = last;
            } else {
                last = new TraceEvent(trace, wavelength, h, k);
                json = last.json;
                json.addProperty("wavelength", wavelength);
                json.addProperty("loss", last.loss);
                // Event 0 has no section before it, so it gets no section length or loss.
                if (k > 0) {
                    // For events 0, 1 (merged) and 2, event 2's section length is its own plus
                    // event 1's. A null merged loss counts as 0, and the summed loss is only
                    // written when event 2 has its own section loss.
                    json.addProperty("sectionLength", length + mergedLength);
                    if (sectionLoss != null)
                        json.addProperty("sectionLoss", sectionLoss + mergedLoss);
                }
                mergedLength = mergedLoss = 0;
                all.add(last);
                byIndex[k] = last;
            }
            // These properties go on merged entries as well as on kept events.
            json.addProperty("position", SorInfo.getEventDistance(h, k));
            // The raw reflectance is written even when it is TINY; reflectanceType marks that
            // case, and NORMAL adds no type.
            json.addProperty("reflectance", SorInfo.getEventReflectance(h, k));
            SorInfo.EventReflectanceType type = SorInfo.getEventReflectanceType(h, k);
            if (type != SorInfo.EventReflectanceType.NORMAL)
                json.addProperty("reflectanceType", (type == SorInfo.EventReflectanceType.TINY
                        ? Event.ReflectanceType.tiny : Event.ReflectanceType.huge).name());
            json.addProperty("preciseWavelength", precise);
            json.addProperty("dwdm", false);
        }
        return byIndex;
    }

    /**
     * The link starts at the first node and ends at the last. Between them a node is a macrobend,
     * a connector (APC when it reflects little), a splice, or unknown.
     */
    private static String nodeType(List<TraceEvent> group, int index, int count, double macrobendThreshold) {
        // The first and last nodes are link ends whatever their events; a link with a single node
        // has only its start.
        if (index == 0)
            return Node.Type.linkStart.name();
        if (index == count - 1)
            return Node.Type.linkEnd.name();
        TraceEvent shortest = group.get(0), longest = group.get(group.size() - 1);
        // Needs two different wavelengths and both losses. For example, a loss of 0.1 dB at 1310
        // and 0.7 dB at 1550 with threshold 0.5 gives 0.6 > 0.5, so the node is a macrobend.
        if (longest.wavelength > shortest.wavelength && shortest.loss != null && longest.loss != null
                && longest.loss - shortest.loss > macrobendThreshold)
            return Node.Type.macrobend.name();
        boolean reflective = false, splice = false;
        Double reflectance = null;
        for (TraceEvent e : group) {
            reflective |= e.kind == SorInfo.EventKind.REFLECTANCE || e.kind == SorInfo.EventKind.END_R;
            splice |= e.kind == SorInfo.EventKind.SPLICE_1 || e.kind == SorInfo.EventKind.SPLICE_2;
            // The highest non-null reflectance of the node decides between connector types.
            if (e.reflectance != null && (reflectance == null || e.reflectance > reflectance))
                reflectance = e.reflectance;
        }
        // A reflective event outranks a splice. For example, a top reflectance of -60 dB gives an
        // APC connector, while -50 dB, or no known reflectance, gives a plain connector.
        if (reflective)
            return (reflectance != null && reflectance <= APC_REFLECTANCE ? Node.Type.apcConnector : Node.Type.connector).name();
        return (splice ? Node.Type.splice : Node.Type.unknown).name();
    }

    /**
     * Adds the PON parameters of the trace. In a PON, its first and second splitters are the first
     * inner nodes, in turn, that lose at least SPLITTER_LOSS_PART of their split loss; they become
     * the office and the subscriber splitter.
     */
    private static void addPon(JsonObject root, SorHandle h, List<List<TraceEvent>> groups, List<JsonObject> nodes) {
        // A PON code that fromCode cannot map is treated like NOT_A_PON.
        SorInfo.PonType ponType = SorInfo.PonType.fromCode(SorInfo.getPonType(h));
        boolean pon = ponType != null && ponType != SorInfo.PonType.NOT_A_PON;
        SorInfo.Splitter[] splitters = {SorInfo.getFirstSplitter(h), SorInfo.getSecondSplitter(h)};
        JsonObject parameters = new JsonObject();
        // The ratios of both splitters are written even when the trace is not a PON.
        parameters.addProperty("type", (!pon ? PonParameters.Type.NotAPon
                : ponType == SorInfo.PonType.MANUAL_PON ? PonParameters.Type.ManualPon : PonParameters.Type.AutoPon).name());
        parameters.addProperty("firstSplitterInRatio", splitters[0].getSplitterInRatio());
        parameters.addProperty("firstSplitterOutRatio", splitters[0].getSplitterRatio());
        parameters.addProperty("secondSplitterInRatio", splitters[1].getSplitterInRatio());
        parameters.addProperty("secondSplitterOutRatio", splitters[1].getSplitterRatio());
        root.add("ponParameters", parameters);
        if (!pon)
            return;

        String[] types = {Node.Type.officeSplitter.name(), Node.Type.subscriberSplitter.name()};
        // ratio is the product of the valid split ratios. from starts at 1, so the link start is
        // never taken as a splitter.
        int ratio = 1, from = 1;
        for (int s = 0; s < splitters.length; s++) {
            int in = splitters[s].getSplitterInRatio(), out = splitters[s].getSplitterRatio();
            // A splitter whose input count is not positive or whose output does not exceed its
            // input is skipped; it neither adds to the ratio nor marks a node.
            if (in <= 0 || out <= in)
                continue;
            // This is integer division: a 2:32 splitter counts as 16, and a 1:8 followed by a 1:4
            // gives a ratio of 32.
            ratio *= out / in;
            // A 1:8 split loses about 9.03 dB, so an inner node needs at least about 6.77 dB,
            // taken from the largest loss among its events.
            double splitLoss = 10 * Math.log10((double) out / in);
            // The search stops before the last node, which stays the link end.
            for (int i = from; i < groups.size() - 1; i++) {
                Double loss = null;
                for (TraceEvent e : groups.get(i))
                    if (e.loss != null && (loss == null || e.loss > loss))
                        loss = e.loss;
                if (loss != null && loss >= SPLITTER_LOSS_PART * splitLoss) {
                    nodes.get(i).addProperty("type", types[s]);
                    nodes.get(i).addProperty("splitterInRatio", in);
                    nodes.get(i).addProperty("splitterOutRatio", out);
                    // The second splitter is searched only after the node of the first. When the
                    // first is not found, from stays 1 and both splitters may match the same node,
                    // the second overwriting the first's type.
                    from = i + 1;
                    break;
                }
            }
        }
        // The ratio is written even when no node was marked as a splitter.
        root.addProperty("ponSplitterRatio", ratio);
    }

    static String toJson(LinkMap linkMap) {
        return GSON.toJson(linkMap);
    }

    /**
     * Returns null when the json is not a link map.
     */
    static LinkMap fromJson(String json) {
        try {
            LinkMap linkMap = GSON.fromJson(json, LinkMap.class);
            // Also returns null when the text parses but has no node list, which includes empty
            // input, for which Gson yields null.
            return linkMap != null && linkMap.getNodes() != null ? linkMap : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** An image as packed RGB bytes, row by row. */
    static final class Image {
        final int width;
        final int height;
        final byte[] rgb;

        Image(int width, int height, byte[] rgb) {
            this.width = width;
            this.height = height;
            this.rgb = rgb;
        }
    }

    /**
     * Draws a link map as its nodes, evenly spaced along the fibre (grey outside the span), each
     * with its loss above it and its position below.
     */
    static final class Renderer {
        static final int FIBRE_COLOR = Color.BLACK;
        static final int OUT_OF_SPAN_COLOR = 0xFFB0B0B0;
        static final int TEXT_COLOR = 0xFF212121;
        static final int LINK_END_COLOR = 0xFF1F4E9C;
        static final int CONNECTOR_COLOR = 0xFF2E7D32;
        static final int APC_CONNECTOR_COLOR = 0xFF00897B;
        static final int SPLICE_COLOR = 0xFFF9A825;
        static final int MACROBEND_COLOR = 0xFFD32F2F;
        static final int SPLITTER_COLOR = 0xFF6A1B9A;
        static final int UNKNOWN_COLOR = 0xFF9E9E9E;

        /**
         * Returns null for an empty size.
         */
        Image render(LinkMap linkMap, int width, int height, TreportC.DistanceUnit unit) {
            if (width <= 0 || height <= 0)
                return null;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            List<Node> nodes = linkMap.getNodes();
            // The symbol radius is 12% of the height and the text gap 6%, so the layout scales
            // with the image.
            float y = height / 2f, r = height * 0.12f, gap = height * 0.06f;
            float margin = Math.max(r, width * 0.06f);
            // For example, a 600×100 image with 4 nodes gives r 12, margin 36 and step 176,
            // placing nodes at 36, 212, 388 and 564. A single node is centred.
            float step = nodes.size() > 1 ? (width - 2 * margin) / (nodes.size() - 1) : 0;
            float x0 = nodes.size() > 1 ? margin : width / 2f;

            Paint fibre = new Paint();
            fibre.setStrokeWidth(Math.max(1, height * 0.03f));
            Pair<Integer, Integer> spans = SpanHelper.getSpans(linkMap);
            for (int i = 1; i < nodes.size(); i++) {
                // Segment i joins nodes i-1 and i, and is greyed out when SpanHelper reports that
                // section outside the span.
                fibre.setColor(SpanHelper.isIncludeSpanSection(spans, i) ? FIBRE_COLOR : OUT_OF_SPAN_COLOR);
                canvas.drawLine(x0 + (i - 1) * step, y, x0 + i * step, y, fibre);
            }

            Paint symbol = new Paint();
            symbol.setStyle(Paint.Style.FILL);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(TEXT_COLOR);
            text.setTextSize(height * 0.13f);
            text.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                float x = x0 + i * step;
                drawSymbol(canvas, symbol, node.getType(), x, y, r);
                Double loss = CalcHelper.calcNodeLoss(node);
                if (loss != null)
                    canvas.drawText(String.format(Locale.US, "%.2f dB", loss), x, y - r - gap, text);
                // Text is drawn on its baseline, so the position label is pushed down by one text
                // height to sit below the symbol.
                canvas.drawText(formatDistance(CalcHelper.calcNodePosition(node), unit), x,
                        y + r + gap + text.getTextSize(), text);
            }

            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The bitmap is recycled once its pixels are copied, since only the byte array leaves
            // this method.
            bitmap.recycle();
            byte[] rgb = new byte[pixels.length * 3];
            for (int i = 0; i < pixels.length; i++) {
                // Each ARGB pixel keeps its red, green and blue bytes and drops alpha; the white
                // background makes every pixel opaque.
                rgb[3 * i] = (byte) (pixels[i] >> 16);
                rgb[3 * i + 1] = (byte) (pixels[i] >> 8);
                rgb[3 * i + 2] = (byte) pixels[i];
            }
            return new Image(width, height, rgb);
        }

        /**
         * Link ends are squares, splices diamonds, splitters triangles, and the other nodes
         * circles; the colour tells the type.
         */
        private static void drawSymbol(Canvas canvas, Paint paint, String type, float x, float y, float r) {
            Path path = new Path();
            // Link ends are drawn alike, and welding nodes are drawn like splices.
            if (Node.Type.linkStart.name().equals(type) || Node.Type.linkEnd.name().equals(type)) {
                paint.setColor(LINK_END_COLOR);
                canvas.drawRect(x - r, y - r, x + r, y + r, paint);
            } else if (Node.Type.splice.name().equals(type) || Node.Type.welding.name().equals(type)) {
                paint.setColor(SPLICE_COLOR);
                path.moveTo(x, y - r);
                path.lineTo(x + r, y);
                path.lineTo(x, y + r);
                path.lineTo(x - r, y);
                path.close();
                canvas.drawPath(path, paint);
            } else if (Node.Type.officeSplitter.name().equals(type) || Node.Type.subscriberSplitter.name().equals(type)) {
                paint.setColor(SPLITTER_COLOR);
                path.moveTo(x - r, y);
                path.lineTo(x + r, y - r);
                path.lineTo(x + r, y + r);
                path.close();
                canvas.drawPath(path, paint);
            } else {
                paint.setColor(Node.Type.connector.name().equals(type) ? CONNECTOR_COLOR
                        : Node.Type.apcConnector.name().equals(type) ? APC_CONNECTOR_COLOR
                        : Node.Type.macrobend.name().equals(type) ? MACROBEND_COLOR : UNKNOWN_COLOR);
                canvas.drawCircle(x, y, r, paint);
            }
        }

        /**
         * Positions are in km. For example, 1.5 km prints as "1500.0 m", "4.9213 kft", "4921.3 ft"
         * or "0.9321 mi".
         */
        private static String formatDistance(double km, TreportC.DistanceUnit unit) {
            switch (unit) {
                case METERS_DISTANCE_UNIT:
                    return String.format(Locale.US, "%.1f m", km * 1000);
                case KILOFEET_DISTANCE_UNIT:
                    return String.format(Locale.US, "%.4f kft", km / 0.3048);
                case FEET_DISTANCE_UNIT:
                    return String.format(Locale.US, "%.1f ft", km * 1000 / 0.3048);
                case MILES_DISTANCE_UNIT:
                    return String.format(Locale.US, "%.4f mi", km / 1.609344);
                default:
                    return String.format(Locale.US, "%.4f km", km);
            }
        }
    }
}
