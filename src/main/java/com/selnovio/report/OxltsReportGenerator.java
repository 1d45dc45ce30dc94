/*
 * Builds a portrait PDF report from named OXLTS JSON results, optional image pages and a logo.
 * Callers fill an Input through addEntry or addEntries, which wrap each pair in a checked
 * OxltsEntry, and then call generatePdfReport. That method copies the logo, entries and image
 * pages into one OxltsReportInput and passes it, wrapped in an OxltsReport, with a PdfReporter to
 * the inherited generate. The input is freed afterwards whether generation succeeds or throws.
 */
package com.selnovio.report;

import com.selnovio.report.impl.OxltsReport;
import com.selnovio.report.impl.OxltsReportInput;
import com.selnovio.report.impl.PdfReporter;
import com.selnovio.report.impl.TreportC;
import com.selnovio.utils.common.ExceptionsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to generate PDF report for OXLTS results files.
 */
public class OxltsReportGenerator extends ReportGenerator {
    public OxltsReportGenerator() {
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
        // Null entries are rejected before any report object is created, so a bad list fails with
        // nothing to free.
        for (OxltsEntry e : input.entries) {
            ExceptionsUtils.throwIfArgumentIsNull(e, "e");
        }
        // This stays null until construction succeeds, so the finally block frees only an input
        // that exists.
        OxltsReportInput rInput = null;
        try {
            PdfReporter reporter = new PdfReporter(TreportC.PORTRAIT_PAGE_ORIENTATION);
            rInput = new OxltsReportInput();
            rInput.setLogo(input.logo);
            for (OxltsEntry e : input.entries) {
                rInput.addOxlts(e.name, e.json);
            }
            for (TraceReportGenerator.ImagePage e : input.imagesPages) {
                rInput.addImage(e.name, e.bitmap);
            }
            return super.generate(reporter, new OxltsReport(rInput));
        } finally {
            if (rInput != null) {
                rInput.free();
            }
        }
    }

    public static final class OxltsEntry {
        public OxltsEntry(String name, String json) {
            ExceptionsUtils.throwIfArgumentIsNull(name, "name");
            this.name = name;
            // The name may be empty, but json must be neither null nor empty.
            ExceptionsUtils.throwIfArgumentIsNullOrEmpty(json, "json");
            this.json = json;
        }

        public final String name;
        public final String json;
    }

    public static final class Input extends ReportGenerator.Input {
        final List<OxltsEntry> entries = new ArrayList<>();

        public Input addEntry(String name, String json) {
            entries.add(new OxltsEntry(name, json));
            return this;
        }

        public Input addEntries(List<OxltsEntry> list) {
            for (OxltsEntry e : list) {
                addEntry(e.name, e.json);
            }
            return this;
        }
    }
}
