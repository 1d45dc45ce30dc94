/*
 * Builds the fiber scope pages. For each stored JPEG it decodes the picture and draws it on a new
 * page under its name, using at most 60% of the page height. It then reads the analysis result
 * from the same bytes and writes an overall result line and a four-zone table. A picture that
 * can't be decoded stops the report, while one without an analysis gets a grey note instead of a
 * result. Image pages end the report.
 */
package com.selnovio.report.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.selnovio.fiberanalyser.FiberAnalyser;
import com.selnovio.fiberanalyser.FiberTable;
import com.selnovio.fiberizer.R;
import com.selnovio.report.ReportException;
import com.selnovio.report.ReportGenerator;
import com.selnovio.report.ResourcesLoader;

import java.nio.ByteBuffer;

/**
 * Fiber scope report: per picture a page with the end-face image and the analysis result stored
 * in the picture, zone by zone.
 */
public class ScopeReport extends Report {
    private final ScopeReportInput input;

    public ScopeReport(ScopeReportInput input) {
        super(input);
        this.input = input;
    }

    @Override
    String getTitle() {
        return ResourcesLoader.getString(R.string.fiberscope_analysis_report);
    }

    @Override
    void write(Reporter<?> reporter) throws ReportException {
        // An input without pictures fails before anything is laid out.
        refuseEmpty(input.pictures, "scope pictures");
        Context context = ResourcesLoader.getContext();
        for (ReportGenerator.InputEntry picture : input.pictures) {
            Bitmap image = BitmapFactory.decodeByteArray(picture.data, 0, picture.data.length);
            // BitmapFactory returns null for bytes it can't decode; the whole report stops and
            // names the picture.
            if (image == null) {
                throw new ReportException("can't decode scope picture " + picture.name);
            }
            reporter.newPage();
            reporter.heading(picture.name);
            reporter.image(image, 0.6f);
            // The analyser gets the same JPEG bytes, not the decoded bitmap; a null result is
            // treated as a picture without a stored analysis.
            FiberTable result = FiberAnalyser.getDataForTableFromJpeg(ByteBuffer.wrap(picture.data));
            if (result == null) {
                reporter.text(context.getString(R.string.report_no_scope_analysis), Color.DKGRAY);
                continue;
            }
            // Only the exact status "PASS" is shown green; any other status, including other
            // letter case, is shown red.
            boolean pass = "PASS".equals(result.status);
            reporter.text(context.getString(R.string.report_result) + ": " + result.status, pass ? 0xFF2E7D32 : 0xFFC62828);
            // One row per zone, A to D, in that order.
            Table zones = new Table(context.getString(R.string.report_zone), context.getString(R.string.report_result));
            zoneRow(context, zones, R.string.report_zone_a, result.isACorePass);
            zoneRow(context, zones, R.string.report_zone_b, result.isBCladdingPass);
            zoneRow(context, zones, R.string.report_zone_c, result.isCAdhesivePass);
            zoneRow(context, zones, R.string.report_zone_d, result.isDContactPass);
            reporter.table(zones);
        }
        writeImagePages(reporter);
    }

    private static void zoneRow(Context context, Table table, int zoneId, boolean pass) {
        // Index 1 of the array is the pass text and index 2 the fail text; the array is loaded
        // again for each zone.
        String[] status = context.getResources().getStringArray(R.array.status_scope);
        // Only the result column is coloured; the zone name keeps no background.
        table.row(context.getString(zoneId), pass ? status[1] : status[2]).color(1, pass ? Table.PASS_COLOR : Table.FAIL_COLOR);
    }
}
