/*
 * Measures through the connected app and checks the traces that result. The checks cover the
 * chosen parameters, the span, each wavelength, the Auto and V-Scout modes, stopping, live mode,
 * the light source, GPS, VEEX autosaving, reanalysis with new thresholds and saving an edited
 * trace first. Results are checked in two places: in the open result through result() and
 * trace(i), and in the files the app writes, namely last_meas_result.sor in the external files
 * directory, lastmeas.sor in the internal files directory and the VEEX job folders. Expected
 * numbers follow the link's events at 0, 1.8, 4.2, 6.1 and 9.4 km. Each test stores its activity
 * in a so that closeApp can close it.
 */
package com.selnovio.fiberizer.measure;

import static com.selnovio.fiberizer.measure.Ui.close;
import static com.selnovio.fiberizer.measure.Ui.connected;
import static com.selnovio.fiberizer.measure.Ui.measure;
import static com.selnovio.fiberizer.measure.Ui.pick;
import static com.selnovio.fiberizer.measure.Ui.result;
import static com.selnovio.fiberizer.measure.Ui.shows;
import static com.selnovio.fiberizer.measure.Ui.tap;
import static com.selnovio.fiberizer.measure.Ui.text;
import static com.selnovio.fiberizer.measure.Ui.top;
import static com.selnovio.fiberizer.measure.Ui.trace;
import static com.selnovio.fiberizer.measure.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selnovio.fiberizer.Application;
import com.selnovio.gui.marker.EventLabels;
import com.selnovio.host.StartApp;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Measuring with the OTDR module stand-in (a 9.4 km link), and the trace jobs that meet a measurement. */
@RunWith(RobolectricTestRunner.class)
public class OtdrMeasureJobsTest {
    /**
     * Null until a test launches the app; closeApp skips it while it is null.
     */
    private Activity a;

    @After
    public void closeApp() throws Exception {
        if (a != null) close(a);
    }

    private static File lastResult() {
        return new File(Application.current().getExternalFilesDir(null), "last_meas_result.sor");
    }

    /**
     * Reads the whole .sor file into memory and deserialises it into a SorHandle.
     */
    private static SorHandle read(File sor) throws Exception {
        return SorUtils.deserialize(Files.readAllBytes(sor.toPath()));
    }

    @Test
    public void theChosenParametersMeasureAndStay() throws Exception {
        a = connected();
        pick(a, "10.0000", "2.0000");
        pick(a, "30", "10");
        // The refractive-index field is found by its current text, 1.4677, so a different default
        // would make this lookup return nothing.
        EditText ior = (EditText) text(a.getWindow().getDecorView(), "1.4677");
        ior.setText("1.47");
        tap(a, "1550"); // 1310 nm only
        measure(a);
        // With 1550 nm turned off, only one trace results.
        assertEquals(1, result().getSizeSorDocumentList());
        assertTrue(shows(a, "|10ns_1310nm_AB|"));
        SorHandle t = trace(0);
        assertEquals(10, SorInfo.getPulseWidth(t), 0);
        assertEquals(1.47, SorInfo.getRefractionIndex(t), 1e-6);
        assertEquals(2, SorInfo.getMaxLength(t), 0.01);
        // After the measurement the screen still shows the three chosen values.
        assertTrue(shows(a, "|2.0000|") && shows(a, "|10|") && shows(a, "|1.47|"));
        assertEquals(10, SorInfo.getPulseWidth(read(lastResult())), 0);
    }

    @Test
    public void theSpanSetIsWrittenIntoTheTraces() throws Exception {
        a = connected();
        tap(a, "Span");
        tap(a, "Distance (km)");
        // Index 1 among the dialog's EditTexts is taken as the begin distance, so this depends on
        // the order of the fields.
        EditText beginDistance = Ui.views(top(a), EditText.class).get(1);
        beginDistance.setText("1.8");
        tap(a, "OK");
        tap(a, "1550");
        measure(a);
        assertEquals(1.8, SorInfo.getSectionBegin(trace(0)), 0.02);
        // Only the begin was entered; the end is expected at the end of the 9.4 km link, within
        // 0.02 km.
        assertEquals(9.4, SorInfo.getSectionEnd(trace(0)), 0.02);
        // The span is also stored, exactly as it was typed.
        assertEquals(1.8, Application.current().getStorageProvider().provideSpanStorage().getSpan()
                .getBeginSpanEdge().getDistance(), 1e-9);
    }

    @Test
    public void eachChosenWavelengthIsMeasuredAndItsTraceOpened() throws Exception {
        a = connected();
        measure(a);
        // By default both wavelengths are measured, giving two traces.
        assertEquals(2, result().getSizeSorDocumentList());
        assertTrue(shows(a, "|30ns_1310nm_AB|"));
        assertEquals(1310, SorInfo.getNominalWavelength(trace(0)), 0);
        // The 1310 nm trace has four events, one fewer than the 1550 nm trace checked next.
        assertEquals(4, SorInfo.getEventsCount(trace(0)));
        double[] link = {0, 1.8, 4.2, 6.1, 9.4}; // where the stand-in's events are; the bend at 6.1 km shows at 1550 nm
        assertEquals(link.length, SorInfo.getEventsCount(trace(1)));
        for (int i = 0; i < link.length; i++) assertEquals(link[i], SorInfo.getEventDistance(trace(1), i), 0.02);
        // Index 3 is the 6.1 km bend, with about 0.55 dB of loss.
        assertEquals(0.55, SorInfo.getEventLoss(trace(1), 3), 0.03);
        assertEquals(3, SorInfo.getAveragingTime(trace(1)), 0);
        assertEquals(1550, SorInfo.getNominalWavelength(read(lastResult())), 0);
        // The two result files hold different traces: the external one the last wavelength
        // measured (1550 nm), the internal one the first (1310 nm).
        assertEquals(1310, SorInfo.getNominalWavelength(read(new File(a.getFilesDir(), "lastmeas.sor"))), 0);
        assertTrue(OtdrMeasEngine.getLatestLog(300).contains("averaging: 1550 nm, range 10 km, pulse 30 ns"));
    }

    @Test
    public void autoAndVScoutFitTheSettingsToTheFibre() throws Exception {
        a = connected();
        tap(a, "1550");
        pick(a, "Manual", "Auto");
        // In Auto mode the test expects a 100 ns pulse and a 20 km range for the 9.4 km link.
        measure(a);
        assertTrue(shows(a, "|100ns_1310nm_AB|"));
        assertEquals(20, SorInfo.getMaxLength(trace(0)), 0.01);

        pick(a, "Auto", "V-Scout");
        tap(a, "Start");
        tap(a, "No"); // the unsaved result goes
        // A V-Scout result is complete once its link map document exists and Stop has gone.
        until(() -> result() != null && result().getLinkMapDocument() != null && !shows(a, "Stop"));
        assertEquals(2, result().getSizeSorDocumentList()); // short and fitted pulses; no long pulse on 9.4 km
        assertEquals(10, SorInfo.getPulseWidth(trace(0)), 0);
        assertEquals(100, SorInfo.getPulseWidth(trace(1)), 0);
    }

    @Test
    public void stopDuringAveragingKeepsTheTraceAveragedSoFar() throws Exception {
        a = connected();
        // Averaging is set to 10 s, so stopping after the 2 s wait falls in the middle of it.
        pick(a, "00:05", "00:10");
        tap(a, "Start");
        until(() -> shows(a, "Stop"));
        StartApp.run(a, "wait:2");
        tap(a, "Stop");
        until(() -> result() != null && !shows(a, "Stop"));
        assertEquals(1, result().getSizeSorDocumentList()); // 1550 nm is not measured
        // The kept trace averaged for less than the 10 s asked for, yet already holds its events.
        assertTrue(SorInfo.getAveragingTime(trace(0)) < 10);
        assertTrue(SorInfo.getEventsCount(trace(0)) >= 4);
    }

    @Test
    public void theLiveTraceRefreshesUntilStoppedAndIsKept() throws Exception {
        a = connected();
        tap(a, "Real time");
        // Waits for the engine's live log line, so that Stop lands while live mode is running.
        until(() -> shows(a, "Stop") && OtdrMeasEngine.getLatestLog(300).contains("live: 1310 nm"));
        StartApp.run(a, "wait:2");
        tap(a, "Stop");
        until(() -> result() != null && !shows(a, "Stop"));
        assertEquals(1, result().getSizeSorDocumentList());
        assertTrue(shows(a, "|30ns_1310nm_AB|"));
        // The kept live trace records an averaging time of 1.
        assertEquals(1, SorInfo.getAveragingTime(trace(0)), 0);
        assertEquals(1310, SorInfo.getNominalWavelength(read(lastResult())), 0);
    }

    @Test
    public void theLightSourceShinesModulatedOrNotUntilStopped() throws Exception {
        a = connected();
        tap(a, "Start light source");
        // The laser first shines continuously, then modulated after the Modulation tap; after Stop
        // it is off and the start button is enabled again.
        until(() -> shows(a, "SM 1310 laser on"));
        assertTrue(OtdrMeasEngine.getLatestLog(300).contains("light source: laser 0 on, continuous"));
        tap(a, "Modulation");
        until(() -> OtdrMeasEngine.getLatestLog(300).contains("light source: laser 0 on, modulated"));
        tap(a, "Stop");
        until(() -> OtdrMeasEngine.getLatestLog(300).contains("light source off") && !shows(a, "laser on"));
        assertTrue(text(a.getWindow().getDecorView(), "Start light source").isEnabled());
    }

    @Test
    public void theTraceCarriesThePositionWhenGpsIsOn() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-1.2921); // between -2 and -1: a fix all the same
        here.setLongitude(36.8219);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        a = Ui.start();
        StartApp.run(a, "drawer:5");
        tap(a, "Measurement");
        // GPS data is switched on in the measurement settings before connecting and measuring.
        tap(a, "Add GPS data to SOR");
        Ui.connectedOn(a);
        tap(a, "1550");
        measure(a);
        // The trace's coordinates must match the last known fix to within 1e-4 degrees.
        assertEquals(-1.2921, SorInfo.getGpsLatitudeCoordinate(trace(0)), 1e-4);
        assertEquals(36.8219, SorInfo.getGpsLongitudeCoordinate(trace(0)), 1e-4);
    }

    @Test
    public void eachNewResultIsSavedInItsVeexFolder() throws Exception {
        a = Ui.start();
        StartApp.run(a, "drawer:5");
        tap(a, "File naming");
        tap(a, "VEEX");
        // VEEX naming is chosen and autosaving is set to save traces; the next checks expect the
        // folder names taken from the dialog.
        pick(a, "Off", "Save traces");
        Ui.connectedOn(a);
        measure(a);
        // The autosave dialog lists the default IDs, with the fiber ID shown as "1-fiberId".
        until(() -> Ui.texts(top(a)).contains("Result autosaving|Job ID|jobId|Cable ID|cableId|Fiber ID|1-fiberId|Test ID|testId"));
        tap(a, "OK"); // asked before saving, as set by default
        // The folder is built from the job, cable, fiber and test IDs shown in the dialog, in that
        // order.
        File test = new File(Application.current().getDataJobsFolderPath(), "jobId/cableId/1-fiberId/testId");
        // Waits until the result is no longer dirty, that is, saved, before looking for the files.
        until(() -> !result().isDirty());
        assertEquals(1550, SorInfo.getNominalWavelength(read(new File(test, "30ns_1550nm_AB.sor"))), 0);
        assertTrue(new File(test, "30ns_1310nm_AB.sor").isFile() && new File(test, "V-Scout.lmap").isFile());
        // Once the result is saved, the test expects no "*" text on screen.
        assertFalse(shows(a, "|*|"));
    }

    @Test
    public void reanalysingATraceFollowsTheAnalysisThresholds() throws Exception {
        a = Ui.start();
        Ui.openSample(a);
        // The event count before any reanalysis, used as the baseline.
        int before = SorInfo.getEventsCount(trace(0));
        tap(a, "Events");
        tap(a, "Analyze");
        tap(a, "Yes"); // with the thresholds as they are: the same events, and the trace edited
        assertEquals(before, SorInfo.getEventsCount(trace(0)));
        StartApp.run(a, "drawer:5");
        tap(a, "Measurement");
        tap(a, "0.05"); // analysis threshold: splice loss
        Ui.type(a, "0.1");
        tap(a, "OK");
        StartApp.run(a, "drawer:0");
        tap(a, "Events");
        tap(a, "Analyze");
        tap(a, "Yes");
        assertEquals(0.1, SorInfo.getEventLossThreshold(trace(0)), 1e-9);
        assertEquals(before - 1, SorInfo.getEventsCount(trace(0))); // the 0.08 dB splice at 5.6 km
        // Reanalysis leaves the document with unsaved changes.
        assertTrue(result().isDirty());
        // the plot's labels follow the new events: one a row, and the signal-power label
        EventLabels labels = find(a.getWindow().getDecorView(), EventLabels.class);
        assertEquals(Application.current().eventViewModelList.size() + 1, labels.getMarkers().length);
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null. The
     * ViewGroup test sits in the loop condition, so a plain view skips the loop.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void anEditedTraceIsOfferedForSavingBeforeANewMeasurement() throws Exception {
        a = Ui.start();
        File sample = Ui.openSample(a);
        tap(a, "Events");
        tap(a, "Analyze");
        tap(a, "Yes");
        int edited = SorInfo.getEventsCount(trace(0));
        Ui.connectedOn(a);
        tap(a, "1550");
        pick(a, "00:05", "00:03");
        tap(a, "Start");
        until(() -> Ui.texts(top(a)).contains("The current document has unsaved changes"));
        long saved = System.currentTimeMillis() / 1000 * 1000;
        tap(a, "Yes");
        // The scheme changing to com-selnovio-measurement shows that the new measurement has
        // replaced the opened sample.
        until(() -> result() != null && result().getScheme().equals("com-selnovio-measurement") && !shows(a, "Stop"));
        assertTrue(sample.lastModified() >= saved);
        // Answering Yes wrote the edited trace into the sample file, so it holds the reanalysed
        // event count.
        assertEquals(edited, SorInfo.getEventsCount(read(sample)));
    }
}
