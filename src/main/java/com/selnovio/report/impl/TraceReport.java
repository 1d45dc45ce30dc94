/*
 * Builds the OTDR trace pages from SOR handles read through SorInfo. For each trace, write picks
 * the thresholds of the trace's nominal wavelength and fills a parameter table and an event table.
 * Both tables colour checked cells and record failures in a shared Verdict. It then draws the
 * trace picture with failed events in red, lays everything out on a new page and attaches the
 * trace's SOR bytes. A link-map page built through native TreportC handles follows when link-map
 * traces are given, then the image pages. context and formatter are set at the start of write, and
 * every helper reads them.
 */
package com.selnovio.report.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.report.LinkMapRenderer;
import com.selnovio.report.ReportException;
import com.selnovio.report.ResourcesLoader;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * OTDR trace report: per trace a page with its parameters, its picture and its events, judged
 * pass or fail against the thresholds of its wavelength; the SOR files are attached. A full report
 * holds every parameter, the sections between the events and the thresholds; a brief one the main
 * parameters and the events.
 */
public class TraceReport extends Report {

    public enum TraceReportType {
        FULL,
        BRIEF
    }

    /**
     * Colours of the overall result line and of failed event marks in the picture.
     */
    private static final int PASS_TEXT_COLOR = 0xFF2E7D32;
    private static final int FAIL_TEXT_COLOR = 0xFFC62828;
    /**
     * Pixel width of the rendered link map.
     */
    private static final int LINK_MAP_WIDTH = 1200;

    private final TraceReportType type;
    private final TraceReportInput input;
    private final TreportC.DistanceUnit unit;
    /**
     * Set at the start of write rather than in the constructor, so no helper below may run before
     * write.
     */
    private Context context;
    private UnitFormatter formatter;

    public TraceReport(TraceReportType type, TraceReportInput input, TreportC.DistanceUnit unit) {
        super(input);
        // The base constructor has already refused a null input.
        if (type == null || unit == null) {
            throw new IllegalArgumentException("type and unit can't be null");
        }
        this.type = type;
        this.input = input;
        this.unit = unit;
    }

    @Override
    String getTitle() {
        return ResourcesLoader.getString(R.string.otdr_traces_report);
    }

    @Override
    void write(Reporter<?> reporter) throws ReportException {
        List<TreportC.Trace> traces = input.getTraces();
        refuseEmpty(traces, "traces");
        context = ResourcesLoader.getContext();
        // The unit is passed by its position in DistanceUnit, so reordering that enum changes the
        // index the formatter receives.
        formatter = new UnitFormatter(context, Locale.US, unit.ordinal());
        for (TreportC.Trace trace : traces) {
            writeTrace(reporter, trace);
            // ".sor" is added only when the name does not already end with it in any letter case;
            // e.g. "Trace1.SOR" stays, "trace1" becomes "trace1.sor". PdfReporter makes repeated
            // names unique.
            reporter.attach(trace.name.toLowerCase(Locale.US).endsWith(".sor") ? trace.name : trace.name + ".sor", trace.sor);
        }
        if (input.getLinkMapTraces() != null) {
            writeLinkMapPage(reporter);
        }
        writeImagePages(reporter);
    }

    /** The link-map (V-Scout) page, made from the link-map traces with the macrobend threshold. */
    private void writeLinkMapPage(Reporter<?> reporter) throws ReportException {
        // traces is a native handle allocated here; map stays 0 until the link map is built. Both
        // are released in finally, also when adding a trace or rendering throws.
        long traces = TreportC.makeTraceReportInput(), map = 0;
        try {
            for (byte[] sor : input.getLinkMapTraces()) {
                // A zero return means the SOR data was refused, and the whole report stops.
                if (TreportC.addTraceToTraceReportInput(traces, sor, "trace", 0) == 0) {
                    throw new ReportException("can't add a trace to the link map; broken sor data?");
                }
            }
            map = TreportC.makeLinkMap(traces, input.getMacrobendThreshold());
            reporter.newPage();
            reporter.heading(context.getString(R.string.V_Scout));
            // The rendered map takes at most 30% of the page height.
            reporter.image(new LinkMapRenderer().render(map, LINK_MAP_WIDTH, unit), 0.3f);
        } finally {
            TreportC.freeReportInput(traces);
            TreportC.freeLinkMap(map);
        }
    }

    /** Pass/fail of one trace: which checks ran and whether any failed. */
    private static final class Verdict {
        /**
         * Null when the wavelength has no thresholds; no check runs then.
         */
        final TraceReportInput.Thresholds thresholds;
        boolean failed;

        Verdict(TraceReportInput.Thresholds thresholds) {
            this.thresholds = thresholds;
        }

        /** Colours the cell of a checked value and records a failure; returns pass. */
        boolean check(Table.Row row, int column, boolean pass) {
            // Only the checked cell is coloured; the rest of the row keeps its look.
            row.color(column, pass ? Table.PASS_COLOR : Table.FAIL_COLOR);
            // |= keeps failed set once any check fails; a later pass can't clear it.
            failed |= !pass;
            return pass;
        }
    }

    private void writeTrace(Reporter<?> reporter, TreportC.Trace trace) throws ReportException {
        SorHandle h = trace.handle;
        // The wavelength is cut to an int before the lookup, e.g. 1550.0 nm → 1550.
        Verdict verdict = new Verdict(input.getThresholds((int) SorInfo.getNominalWavelength(h)));
        // Both tables are built before the page is started, so the verdict is complete when the
        // result line is written above them. events also fills failedEvents, which the picture
        // needs.
        Table parameters = parameters(h, verdict);
        List<Integer> failedEvents = new ArrayList<>();
        Table events = events(h, verdict, failedEvents);

        reporter.newPage();
        reporter.heading(trace.name);
        // Without thresholds there is no pass or fail, only a grey note.
        if (verdict.thresholds == null) {
            reporter.text(context.getString(R.string.report_no_thresholds), Color.DKGRAY);
        } else {
            String[] status = context.getResources().getStringArray(R.array.status_scope);
            // Index 2 of the array is the fail text and index 1 the pass text.
            reporter.text(context.getString(R.string.report_result) + ": " + (verdict.failed ? status[2] : status[1]),
                    verdict.failed ? FAIL_TEXT_COLOR : PASS_TEXT_COLOR);
        }
        reporter.table(parameters);
        // A full report leaves the picture less height because its tables are longer.
        reporter.image(picture(h, failedEvents), type == TraceReportType.FULL ? 0.45f : 0.55f);
        reporter.table(events);
        // The thresholds table appears only in full reports, and only when there are thresholds.
        if (type == TraceReportType.FULL && verdict.thresholds != null) {
            reporter.table(thresholds(verdict.thresholds));
        }
    }

    /* Parameters */

    private Table parameters(SorHandle h, Verdict verdict) {
        List<String[]> items = new ArrayList<>();
        // The order of the items fixes how they pair up into rows below.
        add(items, R.string.report_wavelength, formatter.formatWavelengthNmWithUnit(SorInfo.getNominalWavelength(h)));
        add(items, R.string.pulse_width, formatter.formatPulseWidthNsWithUnit(SorInfo.getPulseWidth(h)));
        add(items, R.string.distance, formatter.formatLengthWithUnit(SorInfo.getDistanceRange(h)));
        if (type == TraceReportType.FULL) {
            add(items, R.string.resolution, formatter.formatResolution(SorInfo.getResolution(h)) + " " + formatter.getResolutionUnitName());
            add(items, R.string.refraction_index, formatter.formatRefractionIndex(SorInfo.getRefractionIndex(h)));
            add(items, R.string.backscatter_coefficient, formatter.formatLevelDbWithUnit(SorInfo.getBackscatterCoefficient(h)));
            add(items, R.string.averaging_time, formatter.formatMeasurementTime(SorInfo.getAveragingTime(h)));
            add(items, R.string.number_of_averages, Integer.toString(SorInfo.getNumberOfAverages(h)));
        }
        add(items, R.string.date_time, formatter.formatDatetimeStringOriginal(SorInfo.getDateTime(h)));
        add(items, R.string.job, SorInfo.getJobId(h));
        add(items, R.string.cable, SorInfo.getCableId(h));
        add(items, R.string.fiber, SorInfo.getFiberId(h));
        if (type == TraceReportType.FULL) {
            add(items, R.string.originating_location, SorInfo.getOriginatingLocation(h));
            add(items, R.string.terminating_location, SorInfo.getTerminatingLocation(h));
            add(items, R.string.operator, SorInfo.getOperator(h));
            add(items, R.string.comment, SorInfo.getComment(h));
            add(items, R.string.direction, context.getString(SorInfo.getDirection(h) ? R.string.ba : R.string.ab));
            add(items, R.string.otdr_mainframe_sn, SorInfo.getOtdrMainframeSn(h));
            add(items, R.string.optical_module_sn, SorInfo.getOtdrOpticalModuleSn(h));
            add(items, R.string.software_revision, SorInfo.getSoftwareRevision(h));
        }
        // Length, ORL and loss of the whole trace, judged as the events panel judges them; a
        // trace of fewer than two events has none.
        boolean measured = SorInfo.getEventsCount(h) >= 2;
        // Index of the trace length item; ORL follows at first + 1 and loss at first + 2.
        int first = items.size();
        add(items, R.string.trace_length, measured ? formatter.formatLengthWithUnit(SorInfo.getLength(h)) : "");
        add(items, R.string.trace_orl, measured ? formatter.formatLevelDbWithUnit(SorInfo.getOrl(h)) : "");
        // -Double.MAX_VALUE marks "not measured"; a loss equal to it is written empty as well.
        double loss = measured ? SorInfo.getLoss(h) : -Double.MAX_VALUE;
        add(items, R.string.trace_loss, loss != -Double.MAX_VALUE ? formatter.formatLevelDbWithUnit(loss) : "");

        // Two name/value pairs per row.
        String name = context.getString(R.string.report_parameter), value = context.getString(R.string.report_value);
        // Four columns: a name/value pair on the left and another on the right.
        Table table = new Table(name, value, name, value);
        // An odd item count leaves the right pair of the last row empty; e.g. a brief report's 10
        // items fill 5 rows and a full report's 23 items fill 12.
        for (int i = 0; i < items.size(); i += 2) {
            String[] right = i + 1 < items.size() ? items.get(i + 1) : new String[]{"", ""};
            Table.Row row = table.row(items.get(i)[0], items.get(i)[1], right[0], right[1]);
            for (int k = i; k <= i + 1 && k < items.size(); k++) {
                if (measured && verdict.thresholds != null && k >= first) {
                    TraceReportInput.Thresholds t = verdict.thresholds;
                    // An item on the left of its row is judged in column 1, one on the right in
                    // column 3. E.g. in a full report first is 20, so length and ORL share the row
                    // starting at 20 (columns 1 and 3) and loss starts the next row (column 1).
                    int column = (k - i) * 2 + 1;
                    if (k == first && t.fiberLength != null) {
                        // The length passes only when strictly below the limit; an equal length
                        // fails.
                        verdict.check(row, column, t.fiberLength > SorInfo.getLength(h));
                    } else if (k == first + 1 && t.totalOrl != null) {
                        // ORL is a minimum
                        double orl = SorInfo.getOrl(h);
                        // The ORL passes only when strictly above the limit.
                        verdict.check(row, column, orl > t.totalOrl);
                    } else if (k == first + 2 && t.totalLoss != null) {
                        // The loss passes only when strictly below the limit.
                        verdict.check(row, column, t.totalLoss > loss);
                    }
                }
            }
        }
        return table;
    }

    /**
     * Resolves each string id in order, for use as a table header.
     */
    private String[] strings(int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = context.getString(ids[i]);
        }
        return texts;
    }

    private void add(List<String[]> items, int nameId, String value) {
        items.add(new String[]{context.getString(nameId), value});
    }

    /* Events */

    /**
     * Rows as in the events panel: each event after a row for the section before it (full reports
     * only); merged events are numbered after the event they are merged with ("2.1", "2.2").
     * Events inside the span, but not the last one, are checked: reflectance against its limit,
     * loss against the splice limit for non-reflective events and the connector limit for the
     * others; sections inside the span against the attenuation limit.
     */
    private Table events(SorHandle h, Verdict verdict, List<Integer> failedEvents) {
        // Both layouts keep number through reflectance in columns 0 to 4 and the result in the
        // last column, so the check columns below hold for both.
        boolean full = type == TraceReportType.FULL;
        Table table = full
                ? new Table(strings(R.string.report_number, R.string.report_type, R.string.distance, R.string.loss, R.string.reflectance,
                R.string.report_attenuation, R.string.report_cumulative_loss, R.string.report_result))
                : new Table(strings(R.string.report_number, R.string.report_type, R.string.distance, R.string.loss, R.string.reflectance,
                R.string.report_result));
        TraceReportInput.Thresholds t = verdict.thresholds;
        String[] status = context.getResources().getStringArray(R.array.status_scope);
        int count = SorInfo.getEventsCount(h);
        // number counts plain events; merged counts the events merged after the current plain one.
        int number = 0, merged = 0;
        for (int i = 0; i < count; i++) {
            boolean isMerged = SorInfo.getMergeEvent(h, i);
            // In full reports a section row goes before each plain event. Before the first event
            // it appears only when section 0 has a nonzero distance.
            if (!isMerged && full && (i != 0 || SorInfo.getSectionDistance(h, 0) != 0)) {
                sectionRow(h, i, number, table, verdict, status);
            }
            // A merged event takes the current number and the next sub-number, e.g. plain, plain,
            // merged, merged, plain are labelled 1, 2, 2.1, 2.2, 3. A merged event before any
            // plain one is numbered under 1.
            String label = isMerged ? Math.max(number, 1) + "." + ++merged : Integer.toString(++number);
            if (!isMerged) {
                merged = 0;
            }
            boolean last = i == count - 1;
            SorInfo.EventReflectanceType reflectanceType = SorInfo.getEventReflectanceType(h, i);
            // A TINY reflectance is neither shown nor checked, and it selects the splice loss
            // limit below.
            Double reflectance = reflectanceType != SorInfo.EventReflectanceType.TINY ? SorInfo.getEventReflectance(h, i) : null;
            Double loss = SorInfo.getEventLoss(h, i);
            Double cumulative = SorInfo.getEventCumulativeLoss(h, i);
            String reflectanceText = reflectance == null ? ""
                    : (reflectanceType == SorInfo.EventReflectanceType.HUGE ? ">" : "") + formatter.formatLevelDbWithUnit(reflectance);
            String lossText = loss == null ? "" : formatter.formatLevelDbWithUnit(loss);
            String distance = formatter.formatLengthWithUnit(SorInfo.getEventDistance(h, i));
            // The result cell starts empty and is set only when the event is checked.
            Table.Row row = full
                    ? table.row(label, eventType(h, i, last), distance, lossText, reflectanceText, "",
                    cumulative == null ? "" : formatter.formatLevelDbWithUnit(cumulative), "")
                    : table.row(label, eventType(h, i, last), distance, lossText, reflectanceText, "");
            // The last event and events outside the span are never checked, so their result stays
            // empty.
            if (t != null && !last && inSpan(h, i)) {
                boolean failed = false;
                if (reflectance != null && t.reflectance != null) {
                    // Passes when the reflectance is strictly below the limit; e.g. limit −40 dB
                    // and reflectance −45 dB pass.
                    failed = !verdict.check(row, 4, t.reflectance > reflectance);
                }
                // The event's reflectance type picks the limit: splice for TINY, connector for any
                // other.
                Double limit = reflectanceType == SorInfo.EventReflectanceType.TINY ? t.spliceLoss : t.connectorLoss;
                if (loss != null && limit != null) {
                    failed |= !verdict.check(row, 3, limit > loss);
                }
                // An event inside the span gets a result even when no limit applied, and then it
                // reads as pass.
                setResult(row, failed, status);
                if (failed) {
                    // The raw event index is kept, which is what the picture compares against.
                    failedEvents.add(i);
                }
            }
        }
        return table;
    }

    private void sectionRow(SorHandle h, int i, int number, Table table, Verdict verdict, String[] status) {
        Double loss = SorInfo.getSectionLoss(h, i);
        double attenuation = SorInfo.getEventAttenuation(h, i);
        // An attenuation of zero or below is written empty.
        String attenuationText = attenuation <= 0 ? "" : formatter.formatLevelPerLengthDbKmWithUnit(attenuation);
        // "*" marks an attenuation above the fiber loss threshold stored in the SOR itself,
        // whether or not the report has thresholds.
        if (attenuation > SorInfo.getFiberLossThreshold(h)) {
            attenuationText = "*" + attenuationText;
        }
        String cumulative = "";
        // The cumulative loss at the section's end is its loss plus the previous event's
        // cumulative loss (0 when unknown); e.g. 0.8 + 1.2 = 2.0 dB. The section before the first
        // event has none.
        if (i != 0 && loss != null) {
            Double before = SorInfo.getEventCumulativeLoss(h, i - 1);
            cumulative = formatter.formatLevelDbWithUnit(loss + (before != null ? before : 0));
        }
        Table.Row row = table.row("", context.getString(R.string.section), formatter.formatLengthWithUnit(SorInfo.getSectionDistance(h, i)),
                loss == null ? "" : formatter.formatLevelDbWithUnit(loss), "", attenuationText, cumulative, "");
        TraceReportInput.Thresholds t = verdict.thresholds;
        // The section before event i is judged by that event's span membership.
        if (t != null && t.attenuation != null && inSpan(h, i)) {
            // Passes when strictly below the limit; an attenuation of zero, written empty above,
            // passes any positive limit.
            boolean pass = t.attenuation > attenuation;
            verdict.check(row, 5, pass);
            setResult(row, !pass, status);
        }
    }

    private static void setResult(Table.Row row, boolean failed, String[] status) {
        // The result is always the last column, in both layouts.
        int last = row.cells.length - 1;
        row.cells[last] = failed ? status[2] : status[1];
        row.color(last, failed ? Table.FAIL_COLOR : Table.PASS_COLOR);
    }

    private String eventType(SorHandle h, int i, boolean last) {
        // The first event is always "begin" and the last always "end", whatever their kind.
        if (i == 0) {
            return context.getString(R.string.begin_of_fiber);
        } else if (last) {
            return context.getString(R.string.end_of_fiber);
        }
        switch (SorInfo.getEventKind(h, i)) {
            case REFLECTANCE:
                return context.getString(R.string.reflectance);
            case SPLICE_1:
            case SPLICE_2:
                return context.getString(R.string.splice_loss);
            case SUM:
                return context.getString(R.string.sum_event);
            case MERGED:
                return context.getString(R.string.merged);
            default:
                // Any other kind leaves the type cell empty.
                return "";
        }
    }

    /**
     * Whether the event is inside the span: strictly between its ends, or at an end whose event
     * loss the span includes. The span end counts events from the far end.
     */
    private static boolean inSpan(SorHandle h, int index) {
        int begin = SorInfo.getSpanBegin(h);
        // The span end counts from the far end; e.g. 6 events with a span end of 1 give index 6 −
        // 1 − 1 = 4.
        int end = SorInfo.getEventsCount(h) - SorInfo.getSpanEnd(h) - 1;
        // When the begin and end indices coincide, the begin flag decides.
        if (index == begin) {
            return SorInfo.getSpanBeginIncludeEventLoss(h);
        } else if (index == end) {
            return SorInfo.getSpanEndIncludeEventLoss(h);
        }
        return index > begin && index < end;
    }

    private Table thresholds(TraceReportInput.Thresholds t) {
        Table table = new Table(context.getString(R.string.report_thresholds), context.getString(R.string.report_value));
        addLimit(table, R.string.splice_loss_db, t.spliceLoss);
        addLimit(table, R.string.conn_loss_db, t.connectorLoss);
        addLimit(table, R.string.reflectance_db, t.reflectance);
        addLimit(table, R.string.report_attenuation_db_km, t.attenuation);
        addLimit(table, R.string.total_loss_db, t.totalLoss);
        addLimit(table, R.string.total_orl_db, t.totalOrl);
        // The fiber length is written as a length in the report unit, not with the two-decimal
        // format of the other limits.
        if (t.fiberLength != null) {
            table.row(context.getString(R.string.fiber_length), formatter.formatLengthWithUnit(t.fiberLength));
        }
        return table;
    }

    private void addLimit(Table table, int nameId, Double limit) {
        if (limit != null) {
            // Two decimals with a dot, whatever the device locale; e.g. 0.3 is written "0.30".
            table.row(context.getString(nameId), String.format(Locale.US, "%.2f", limit));
        }
    }

    /* Picture */

    private static final int PICTURE_WIDTH = 1600;
    private static final int PICTURE_HEIGHT = 560;

    /**
     * The trace over its whole length: for each pixel column a line over the levels the trace
     * takes there, with a grid, the distance and level scales and a numbered mark at each event
     * (red when the event failed).
     */
    private Bitmap picture(SorHandle h, List<Integer> failedEvents) {
        // The plot area is what the margins leave: 1420 × 470 pixels.
        int left = 110, right = 70, top = 40, bottom = 50;
        int width = PICTURE_WIDTH - left - right, height = PICTURE_HEIGHT - top - bottom;
        Bitmap bitmap = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        double minLength = SorInfo.getMinLength(h), maxLength = SorInfo.getMaxLength(h);
        double minLevel = SorInfo.getMinLevel(h), maxLevel = SorInfo.getMaxLevel(h);
        // 5% padding above and below the trace; e.g. levels from −20 to 0 dB are plotted from −21
        // to 1 dB.
        double margin = (maxLevel - minLevel) * 0.05;
        minLevel -= margin;
        maxLevel += margin;
        // Tiny floors keep the divisions below finite for a trace with no length or a flat level.
        double lengthRange = Math.max(maxLength - minLength, 1e-9), levelRange = Math.max(maxLevel - minLevel, 1e-9);

        Paint grid = new Paint();
        grid.setColor(0xFFDDDDDD);
        grid.setStrokeWidth(1);
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(Color.DKGRAY);
        label.setTextSize(22);
        // 11 vertical grid lines split the length into 10 intervals, each labelled with its
        // distance.
        for (int k = 0; k <= 10; k++) {
            float x = left + width * k / 10f;
            canvas.drawLine(x, top, x, top + height, grid);
            String text = formatter.formatLength(minLength + lengthRange * k / 10);
            canvas.drawText(text, x - label.measureText(text) / 2, top + height + 30, label);
        }
        // 9 horizontal grid lines; the top one carries the highest level.
        for (int k = 0; k <= 8; k++) {
            float y = top + height * k / 8f;
            canvas.drawLine(left, y, left + width, y, grid);
            String text = formatter.formatLevelDb(maxLevel - levelRange * k / 8);
            canvas.drawText(text, left - 10 - label.measureText(text), y + 8, label);
        }
        canvas.drawText(formatter.getLengthUnitName(), left + width - 40, top - 12, label);
        canvas.drawText(formatter.getUnits().getDb(), 10, top - 12, label);

        Paint trace = new Paint();
        trace.setColor(0xFF1565C0);
        trace.setStrokeWidth(2);
        float previousTop = 0, previousBottom = 0;
        for (int x = 0; x < width; x++) {
            double from = minLength + lengthRange * x / width, to = minLength + lengthRange * (x + 1) / width;
            // Each pixel column covers an equal slice of the length and draws the lowest and
            // highest level within it.
            SorInfo.MinMax levels = SorInfo.getMinMaxLevel(h, from, to);
            // Levels map downward from the top: maxLevel at the top edge and minLevel at the
            // bottom edge.
            float y1 = (float) (top + (maxLevel - levels.getMax()) / levelRange * height);
            float y2 = (float) (top + (maxLevel - levels.getMin()) / levelRange * height);
            // joined to the previous column so steep slopes stay one line
            float lineTop = x == 0 ? y1 : Math.min(y1, previousBottom);
            // E.g. if the previous column spanned pixels 100–110 and this one 130–140, the line is
            // drawn from 110 to 140.
            float lineBottom = x == 0 ? y2 : Math.max(y2, previousTop);
            // The extra pixel keeps a flat column visible as one dot.
            canvas.drawLine(left + x, lineTop, left + x, lineBottom + 1, trace);
            previousTop = y1;
            previousBottom = y2;
        }

        Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        mark.setStrokeWidth(2);
        mark.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
        int number = 0;
        for (int i = 0; i < SorInfo.getEventsCount(h); i++) {
            // Merged events get no mark, so the mark numbers match the plain event numbers in the
            // table.
            if (SorInfo.getMergeEvent(h, i)) {
                continue;
            }
            number++;
            // Events are placed at their distance on the same scale as the trace.
            float x = (float) (left + (SorInfo.getEventDistance(h, i) - minLength) / lengthRange * width);
            // Marks of events that failed a check are red; all others are grey.
            int color = failedEvents.contains(i) ? FAIL_TEXT_COLOR : 0xFF555555;
            mark.setColor(color);
            canvas.drawLine(x, top, x, top + height, mark);
            label.setColor(color);
            String text = Integer.toString(number);
            canvas.drawText(text, x - label.measureText(text) / 2, top - 12, label);
        }
        return bitmap;
    }
}
