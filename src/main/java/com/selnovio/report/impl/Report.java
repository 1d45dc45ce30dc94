package com.selnovio.report.impl;

import android.graphics.Bitmap;

import com.selnovio.report.ReportException;

import java.util.List;

/**
 * The content of one kind of report, written through a reporter.
 */
public abstract class Report {
    private final ReportInput input;

    Report(ReportInput input) {
        if (input == null) {
            throw new IllegalArgumentException("input can't be null");
        }
        this.input = input;
    }

    abstract String getTitle();

    Bitmap getLogo() {
        return input.logo;
    }

    abstract void write(Reporter<?> reporter) throws ReportException;

    /** The image pages at the end of every report: one picture per page under its name. */
    void writeImagePages(Reporter<?> reporter) throws ReportException {
        for (ReportInput.Image image : input.images) {
            reporter.newPage();
            if (!image.name.isEmpty()) {
                reporter.heading(image.name);
            }
            reporter.image(image.bitmap, 1f);
        }
    }

    static <T> void refuseEmpty(List<T> entries, String what) throws ReportException {
        if (entries.isEmpty()) {
            throw new ReportException("nothing to report: no " + what);
        }
    }
}
