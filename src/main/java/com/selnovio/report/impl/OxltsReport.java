/*
 * Turns power meter result files into report pages through a reporter. For each named JSON result,
 * write parses it with OpmParser and opens a page with an identification table. It then adds a
 * dated heading and a measurement table for each table in the model, with one row per present
 * direction of each wavelength. Image pages follow the last result. A result that fails to parse
 * aborts the whole report with a ReportException, even if pages for earlier results were already
 * laid out.
 */
package com.selnovio.report.impl;

import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.powermeter.OpmModel;
import com.selnovio.powermeter.OpmParser;
import com.selnovio.report.ReportException;
import com.selnovio.report.ResourcesLoader;

import org.json.JSONException;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Power meter report: per result file (.oxlts) a page with its identification and, per table of
 * measurements, the insertion loss, ORL, reference and threshold of each wavelength and direction.
 */
public class OxltsReport extends Report {
    /**
     * Kept alongside the superclass's reference because write needs the results list, which only
     * this input type has.
     */
    private final OxltsReportInput input;

    public OxltsReport(OxltsReportInput input) {
        super(input);
        this.input = input;
    }

    @Override
    String getTitle() {
        return ResourcesLoader.getString(R.string.power_meter_report);
    }

    @Override
    void write(Reporter<?> reporter) throws ReportException {
        // An input without result files fails before anything is laid out.
        refuseEmpty(input.results, "power meter results");
        Context context = ResourcesLoader.getContext();
        for (OxltsReportInput.Results results : input.results) {
            OpmModel model;
            try {
                model = OpmParser.jsonToModel(results.json);
            } catch (JSONException e) {
                // The message names the file whose JSON could not be read, so the caller can tell
                // which of several results broke the report.
                throw new ReportException("can't read power meter results " + results.name, e);
            }
            // Every result file starts on a page of its own, even when the previous one left room.
            reporter.newPage();
            reporter.heading(results.name);
            Table info = new Table(context.getString(R.string.report_parameter), context.getString(R.string.report_value));
            info.row(context.getString(R.string.serial_number), model.serialDeviceId);
            info.row(context.getString(R.string.job_id), model.jobId);
            info.row(context.getString(R.string.cable_id), model.cableId);
            info.row(context.getString(R.string.fiber_id), model.fiberId);
            // Always three decimals with a dot, whatever the device locale; e.g. 2.5 km is written
            // "2.500".
            info.row(context.getString(R.string.report_length_km), String.format(Locale.US, "%.3f", model.lengthKm));
            reporter.table(info);
            for (OpmModel.Table table : model.tables) {
                // A table without a date gets an empty date part; dates use a fixed US medium
                // date-time format, so they do not follow the device language.
                String date = table.getDate() != null
                        ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US).format(table.getDate()) : "";
                String note = table.note != null && !table.note.isEmpty() ? context.getString(R.string.report_note) + ": " + table.note : "";
                // trim drops the two-space join when either part is empty; with neither a date nor
                // a note the heading text is empty.
                reporter.heading((date + "  " + note).trim());
                Table rows = new Table(context.getString(R.string.report_wavelength), context.getString(R.string.direction),
                        context.getString(R.string.report_insertion_loss_db), context.getString(R.string.report_orl_db),
                        context.getString(R.string.report_reference_dbm), context.getString(R.string.report_threshold_dbm));
                for (OpmModel.Wavelength wavelength : table.wavelengthList) {
                    // Each wavelength yields up to two rows, A→B before B→A.
                    addDirection(rows, wavelength.wavelengthName, context.getString(R.string.ab), wavelength.ab);
                    addDirection(rows, wavelength.wavelengthName, context.getString(R.string.ba), wavelength.ba);
                }
                reporter.table(rows);
            }
        }
        writeImagePages(reporter);
    }

    private static void addDirection(Table rows, String wavelength, String direction, OpmModel.Direction values) {
        // A direction without values leaves no row, so a wavelength measured in neither direction
        // adds nothing to the table.
        if (values != null) {
            // The values go into the cells as stored; Table.row writes a null one as an empty
            // cell.
            rows.row(wavelength, direction, values.insertionLossdB, values.opticalReturnLossPositivedB,
                    values.referencePowerdBm, values.thresholddBm);
        }
    }
}
