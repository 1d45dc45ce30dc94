package com.selnovio.report;

import android.graphics.Bitmap;

import com.selnovio.report.impl.Report;
import com.selnovio.report.impl.Reporter;
import com.selnovio.utils.common.ExceptionsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the report generators: the input they share and the step that writes a report through a
 * reporter (PDF or HTML).
 */
public class ReportGenerator {

    /**
     * Writes the report through the reporter and returns the reporter's result.
     */
    protected <Result> Result generate(Reporter<Result> reporter, Report report) throws ReportException {
        return reporter.make(report);
    }

    /**
     * One input file of a report: its name as shown in the report, and its content.
     */
    public static class InputEntry {
        public InputEntry(String name, byte[] data) {
            ExceptionsUtils.throwIfArgumentIsNull(name, "name");
            this.name = name;
            ExceptionsUtils.throwIfArgumentIsNull(data, "data");
            this.data = data;
        }

        public final String name;
        public final byte[] data;
    }

    /**
     * What every report may hold besides its entries: a logo on its pages, extra image pages at its
     * end, and the title and images folder name of an HTML report (the report's own title and
     * "images" when not set).
     */
    public static class Input {
        Bitmap logo;
        final List<TraceReportGenerator.ImagePage> imagesPages = new ArrayList<>();
        String title;
        String imagesDirName;

        public Input setLogo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        public Input addImagePage(String name, Bitmap bitmap) {
            imagesPages.add(new TraceReportGenerator.ImagePage(name, bitmap));
            return this;
        }

        public Input setTitle(String title) {
            this.title = title;
            return this;
        }

        public Input setImagesDirName(String imagesDirName) {
            this.imagesDirName = imagesDirName;
            return this;
        }
    }
}
