/*
 * Builds a portrait PDF report from named raw scope data buffers, optional image pages and a logo.
 * Entries gathered in Input are checked for null and copied, with the logo and image pages, into a
 * ScopeReportInput. That input goes, wrapped in a ScopeReport, with a PdfReporter to the inherited
 * generate, and the finally block frees it on success or failure.
 */
package com.selnovio.report;

import com.selnovio.report.impl.PdfReporter;
import com.selnovio.report.impl.ScopeReport;
import com.selnovio.report.impl.ScopeReportInput;
import com.selnovio.report.impl.TreportC;
import com.selnovio.utils.common.ExceptionsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to generate PDF report for scope data.
 */
public class ScopeReportGenerator extends ReportGenerator {
    public ScopeReportGenerator() {

    }

    /**
     * Generates a PDF report.
     *
     * @param input         input information for the report
     * @return PDF report file content
     *
     * @throws ReportException in case of problems with internal native lib
     */
    public PdfReporter.PdfResult generatePdfReport(Input input) throws ReportException {
        for (InputEntry e : input.entries) {
            ExceptionsUtils.throwIfArgumentIsNull(e, "e");
        }
        // This stays null if the reporter or input constructor throws, which the null check in
        // finally relies on.
        ScopeReportInput rInput = null;
        try {
            PdfReporter reporter = new PdfReporter(TreportC.PORTRAIT_PAGE_ORIENTATION);
            rInput = new ScopeReportInput();
            rInput.setLogo(input.logo);
            for (InputEntry e : input.entries) {
                rInput.addScopeData(e.name, e.data);
            }
            for (TraceReportGenerator.ImagePage e : input.imagesPages) {
                rInput.addImage(e.name, e.bitmap);
            }
            return super.generate(reporter, new ScopeReport(rInput));
        } finally {
            if (rInput != null) {
                rInput.free();
            }
        }
    }

    public static final class Input extends ReportGenerator.Input {
        final List<InputEntry> entries = new ArrayList<>();

        public Input addEntry(String name, byte[] data) {
            entries.add(new InputEntry(name, data));
            return this;
        }

        /**
         * Each entry is rebuilt through addEntry rather than stored, so the list holds new
         * InputEntry objects in the given order.
         */
        public Input addEntries(List<InputEntry> list) {
            for (InputEntry e : list) {
                addEntry(e.name, e.data);
            }
            return this;
        }
    }
}
