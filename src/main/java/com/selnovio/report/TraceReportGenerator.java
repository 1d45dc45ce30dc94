/*
 * Produces full or brief trace reports, as PDF or HTML, from named SOR trace bytes. The four
 * public methods differ only in output format and report type. Each one null-checks the Input and
 * forwards its fields to a private format wrapper, which picks a landscape PdfReporter or an
 * HtmlReporter and calls the shared generateReport. generateReport fills one TraceReportInput in a
 * fixed order: logo, optional event thresholds JSON, traces, optional link map, then image pages.
 * It then runs the inherited generate and frees the input whether or not that succeeds. By default
 * Input adds no link map page, uses miles and sets no thresholds JSON.
 */
package com.selnovio.report;

import android.graphics.Bitmap;

import com.selnovio.report.impl.HtmlReporter;
import com.selnovio.report.impl.PdfReporter;
import com.selnovio.report.impl.Reporter;
import com.selnovio.report.impl.TraceReport;
import com.selnovio.report.impl.TraceReportInput;
import com.selnovio.report.impl.TreportC;
import com.selnovio.utils.common.ExceptionsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to generate PDF and HTML reports for the trace SOR files.
 */
public class TraceReportGenerator extends ReportGenerator {
    public TraceReportGenerator() {
    }

    /**
     * The method is generic over the reporter's result type, so the same filling steps serve both
     * PdfReporter and HtmlReporter, and the caller gets back whatever the given reporter produces.
     */
    private <Result> Result generateReport(Reporter<Result> reporter,
                                           List<InputEntry> entries,
                                           boolean addMap,
                                           double macrobendsThresh,
                                           List<ImagePage> imagesPages,
                                           Bitmap logo,
                                           TraceReport.TraceReportType type,
                                           TreportC.DistanceUnit unit,
                                           String eventThresholdsContainerJson) throws ReportException {
        // This stays null if the constructor throws, so the finally block skips free.
        TraceReportInput rInput = null;
        try {
            rInput = new TraceReportInput();
            rInput.setLogo(logo);
            // A null JSON means no thresholds are added. A non-null JSON that the input rejects
            // aborts the report with ReportException before any trace is added.
            if (eventThresholdsContainerJson != null) {
                if (!rInput.addEventThresholdsContainerJson(eventThresholdsContainerJson)) {
                    throw new ReportException("can't add event thresholds container json; wrong json ?");
                }
            }

            for (InputEntry e : entries) {
                rInput.addTrace(e.name, e.data);
            }
            // The link map is built from the same raw bytes as the traces, in entry order.
            // macrobendsThresh is used only on this path, so when addMap is false the threshold
            // setting has no effect.
            if (addMap) {
                List<byte[]> datas = new ArrayList<>();
                for (InputEntry e : entries) {
                    datas.add(e.data);
                }
                rInput.addLinkMap(datas, macrobendsThresh);
            }
            for (ImagePage e : imagesPages) {
                rInput.addImage(e.name, e.bitmap);
            }

            return super.generate(reporter, new TraceReport(type, rInput, unit));
        } finally {
            // The input is freed on every exit path, including the ReportException thrown for bad
            // thresholds JSON.
            if (rInput != null) {
                rInput.free();
            }
        }
    }

    /**
     * Page orientation is a parameter here, but both public PDF methods pass landscape, while the
     * OXLTS and scope generators use portrait.
     */
    private PdfReporter.PdfResult generatePdfReport(List<InputEntry> entries,
                                                    boolean addMap,
                                                    double macrobendsThresh,
                                                    List<ImagePage> imagesPages,
                                                    Bitmap logo,
                                                    int pageOrientation,
                                                    TraceReport.TraceReportType type,
                                                    TreportC.DistanceUnit unit,
                                                    String eventThresholdsContainerJson) throws ReportException {
        return generateReport(new PdfReporter(pageOrientation),
                entries, addMap, macrobendsThresh, imagesPages, logo, type, unit, eventThresholdsContainerJson);
    }

    /**
     * htmlTitle and htmlImagesDirName configure only the HtmlReporter; the report body is filled
     * the same way as for PDF.
     */
    private HtmlReporter.HtmlResult generateHtmlReport(List<InputEntry> entries,
                                                       boolean addMap,
                                                       double macrobendsThresh,
                                                       List<ImagePage> imagesPages,
                                                       Bitmap logo,
                                                       String htmlTitle,
                                                       String htmlImagesDirName,
                                                       TraceReport.TraceReportType type,
                                                       TreportC.DistanceUnit unit,
                                                       String eventThresholdsContainerJson) throws ReportException {
        return generateReport(new HtmlReporter(htmlTitle, htmlImagesDirName),
                entries, addMap, macrobendsThresh, imagesPages, logo, type, unit, eventThresholdsContainerJson);
    }

    /**
     * Generates a full PDF report.
     *
     * @param input input information for the report
     * @return PDF report file content
     *
     * @throws ReportException in case of problems with internal native lib
     */
    public PdfReporter.PdfResult generateFullPdfReport(Input input) throws ReportException {
        // This differs from generateBriefPdfReport only in the report type; every other setting
        // comes unchanged from input.
        ExceptionsUtils.throwIfArgumentIsNull(input, "input");
        return generatePdfReport(input.entries, input.addLinkMapPage,
                input.macrobendThreshold,
                input.imagesPages,
                input.logo,
                TreportC.LANDSCAPE_PAGE_ORIENTATION,
                TraceReport.TraceReportType.FULL,
                input.unit,
                input.eventThresholdsContainerJson);
    }

    /**
     * Generates a brief PDF report.
     *
     * @param input         input information for the report
     * @return PDF report file content
     *
     * @throws ReportException in case of problems with internal native lib
     */
    public PdfReporter.PdfResult generateBriefPdfReport(Input input) throws ReportException {
        ExceptionsUtils.throwIfArgumentIsNull(input, "input");
        return generatePdfReport(input.entries, input.addLinkMapPage,
                input.macrobendThreshold,
                input.imagesPages,
                input.logo,
                TreportC.LANDSCAPE_PAGE_ORIENTATION,
                TraceReport.TraceReportType.BRIEF,
                input.unit,
                input.eventThresholdsContainerJson);
    }

    /**
     * Generates a full HTML report.
     *
     * @param input         input information for the report
     * @return HTML report file content
     *
     * @throws ReportException in case of problems with internal native lib
     */
    public HtmlReporter.HtmlResult generateFullHtmlReport(Input input) throws ReportException {
        // This works like the PDF variants, but the title and images directory name from input go
        // to the HtmlReporter, and no page orientation applies.
        ExceptionsUtils.throwIfArgumentIsNull(input, "input");
        return generateHtmlReport(input.entries, input.addLinkMapPage,
                input.macrobendThreshold,
                input.imagesPages,
                input.logo,
                input.title,
                input.imagesDirName,
                TraceReport.TraceReportType.FULL,
                input.unit,
                input.eventThresholdsContainerJson);
    }

    /**
     * Generates a brief HTML report.
     *
     * @param input         input information for the report
     * @return HTML report file content
     *
     * @throws ReportException in case of problems with internal native lib
     */
    public HtmlReporter.HtmlResult generateBriefHtmlReport(Input input) throws ReportException {
        ExceptionsUtils.throwIfArgumentIsNull(input, "input");
        return generateHtmlReport(input.entries, input.addLinkMapPage,
                input.macrobendThreshold,
                input.imagesPages,
                input.logo,
                input.title,
                input.imagesDirName,
                TraceReport.TraceReportType.BRIEF,
                input.unit,
                input.eventThresholdsContainerJson);
    }

    /**
     * The constructor is package-private, so image pages can be created only inside this package;
     * both name and bitmap must be non-null.
     */
    public static final class ImagePage {
        ImagePage(String name, Bitmap bitmap) {
            ExceptionsUtils.throwIfArgumentIsNull(name, "name");
            this.name = name;
            ExceptionsUtils.throwIfArgumentIsNull(bitmap, "bitmap");
            this.bitmap = bitmap;
        }

        final String name;
        final Bitmap bitmap;
    }

    public static final class Input extends ReportGenerator.Input {
        final List<InputEntry> entries = new ArrayList<>();
        /**
         * This is false by default, and once enableLinkMapPage sets it, no builder method clears
         * it again.
         */
        boolean addLinkMapPage;
        /**
         * This value is used only when the link map page is enabled.
         */
        double macrobendThreshold = Constants.DEFAULT_MACROBEND_THRESHOLD;
        /**
         * Miles are used unless setDistanceUnit is called.
         */
        TreportC.DistanceUnit unit = TreportC.DistanceUnit.MILES_DISTANCE_UNIT;
        /**
         * This is null by default, in which case generateReport adds no thresholds.
         */
        String eventThresholdsContainerJson;

        /**
         * Entries are appended in call order, which is also the order in which traces and link map
         * data reach the report input.
         */
        public Input addEntry(String name, byte[] data) {
            entries.add(new InputEntry(name, data));
            return this;
        }

        public Input enableLinkMapPage() {
            addLinkMapPage = true;
            return this;
        }

        /**
         * The value is stored as given and takes effect only together with enableLinkMapPage.
         */
        public Input setMacrobendThreshold(double macrobendThreshold) {
            this.macrobendThreshold = macrobendThreshold;
            return this;
        }

        public Input setDistanceUnit(TreportC.DistanceUnit unit) {
            this.unit = unit;
            return this;
        }

        /**
         * Passing null clears a JSON set earlier, so no thresholds are added.
         */
        public Input setEventThresholdsContainerJson(String eventThresholdsContainerJson) {
            this.eventThresholdsContainerJson = eventThresholdsContainerJson;
            return this;
        }
    }
}
