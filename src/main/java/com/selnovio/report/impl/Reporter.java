package com.selnovio.report.impl;

import android.graphics.Bitmap;

import com.selnovio.report.ReportException;

/**
 * Writes a report in one output format. A report tells its reporter what it holds (pages,
 * headings, tables, pictures, attached files) and the reporter lays that out; each reporter makes
 * one report.
 *
 * @param <Result> what the reporter produces
 */
public abstract class Reporter<Result> {
    private boolean used;

    public final Result make(Report report) throws ReportException {
        if (used) {
            throw new IllegalStateException("a reporter makes one report only");
        }
        used = true;
        begin(report.getTitle(), report.getLogo());
        report.write(this);
        return finish();
    }

    abstract void begin(String title, Bitmap logo) throws ReportException;

    /** Starts a new page. */
    abstract void newPage() throws ReportException;

    abstract void heading(String text) throws ReportException;

    /** A line of text; color is an ARGB color. */
    abstract void text(String text, int color) throws ReportException;

    abstract void table(Table table) throws ReportException;

    /**
     * A picture as wide as the page allows, at most heightShare of the page's height high.
     */
    abstract void image(Bitmap bitmap, float heightShare) throws ReportException;

    /** A file carried with the report (PDF only; HTML reports leave it out). */
    abstract void attach(String name, byte[] data) throws ReportException;

    abstract Result finish() throws ReportException;
}
