/*
 * Drives the static OtdrMeasEngine through prepare and load, a TCP connection, parameter
 * selection, measuring, stopping and reanalysis, with a connection listener recording each
 * attempt's outcome. Since the engine and the recorded list are static, listen clears the list
 * before each test and tearDown disconnects and reinitialises the library after it, so no
 * connection or selection carries over. Every test calls prepare and then load before anything
 * else.
 */
package com.selnovio.otdrmeasengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.otdrmeasengine.listeners.DeviceConnectionListener;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine's rules against the OTDR module stand-in (the jobs themselves run from the start: fiberizer.measure). */
@RunWith(RobolectricTestRunner.class)
public class OtdrMeasEngineTest {
    /**
     * The outcome of each connection attempt, in order: the device name on success, null on
     * failure.
     */
    private static final List<String> connected = new ArrayList<>();

    /** The one connection listener the engine keeps hears each attempt's outcome (null: failed). */
    @Before
    public void listen() {
        // The list is static, so it must be emptied before each test's attempts are counted.
        connected.clear();
        OtdrMeasEngine.addConnectionListener(new DeviceConnectionListener() {
            @Override
            public void onConnectingStarted() {
            }

            @Override
            public void onConnectingFinished(String name) {
                connected.add(name);
            }
        });
    }

    /** As the measurement panel leaves the engine after Disconnect. */
    @After
    public void tearDown() throws Exception {
        // Disconnecting and reinitialising leave the static engine with no device and default
        // selections for the next test.
        OtdrMeasEngine.disconnectOtdr();
        OtdrMeasEngine.reinitIITLibrary();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void prepareAndLoad() throws Exception {
        // prepare runs before load, the order every test uses.
        OtdrMeasEngine.prepare(context());
        OtdrMeasEngine.load(context());
    }

    /** Connected over Wi-Fi at this machine, as the IP dialog stores it. */
    private static void connect() {
        // Port 1500 answers; a successful connect returns the device name and hands the same name
        // to the listener once.
        assertEquals("OTDR SimBox 10417", OtdrMeasEngine.connectOtdrByTcp("127.0.0.1", 1500, OtdrMeasEngine.getIniDir() + File.separator));
        assertEquals(Arrays.asList("OTDR SimBox 10417"), connected);
    }

    private static void analyse(SorHandle h, double loss, double reflectance, double end) {
        // The three thresholds go on the handle itself, and measureAutoData reruns the event
        // analysis on it in place, so the new events are read from the same handle.
        SorInfo.setEventLossThreshold(h, loss);
        SorInfo.setReflectanceThreshold(h, reflectance);
        SorInfo.setEndOfFiberThreshold(h, end);
        OtdrMeasEngine.measureAutoData(h);
    }

    private static int eventNear(SorHandle h, double km) {
        // The first event within 0.02 km of the given distance: 5.6 matches an event at 5.59 or
        // 5.61 but not at 5.58; with none the result is -1.
        for (int i = 0; i < SorInfo.getEventsCount(h); i++)
            if (Math.abs(SorInfo.getEventDistance(h, i) - km) < 0.02) return i;
        return -1;
    }

    @Test
    public void stopDuringAveragingGivesTheTraceAveragedSoFar() throws Exception {
        prepareAndLoad();
        connect();
        // Index 2 selects 10 s of averaging, as the next checks confirm.
        OtdrMeasEngine.setOtdrSelectedMeasurementTimeIndex(2); // 00:10
        long start = System.currentTimeMillis();
        OtdrMeasEngine.measureInit(false);
        // The first step already reports the full 10 s averaging time.
        SorHandle first = OtdrMeasEngine.measureStep();
        assertEquals(10, OtdrMeasEngine.getOtdrSelectedMeasurementTimeInSeconds());
        assertEquals(10, SorInfo.getAveragingTime(first), 0);
        OtdrMeasEngine.measureStep();

        // Stopping after two steps returns the trace averaged so far, with its events, long before
        // the 10 s are over.
        SorHandle stopped = OtdrMeasEngine.measureStop(true);
        assertTrue(System.currentTimeMillis() - start < 5000);
        // About 2 s averaged, within 0.5 s, and fewer than three times the first step's averages.
        assertEquals(2, SorInfo.getAveragingTime(stopped), 0.5);
        assertTrue(SorInfo.getNumberOfAverages(stopped) < SorInfo.getNumberOfAverages(first) * 3);
        assertTrue(SorInfo.getEventsCount(stopped) > 2); // with its events
        // After a stop, further steps return null.
        assertNull(OtdrMeasEngine.measureStep());
    }

    @Test
    public void parameterListsFollowTheWavelengthAndTheRange() throws Exception {
        prepareAndLoad();
        connect();
        assertArrayEquals(new String[]{"1310", "1550", "1625"}, OtdrMeasEngine.getOtdrAvailableWavelengths());
        // The 80 km range is chosen first, as the longest pulse offered depends on the range.
        OtdrMeasEngine.setOtdrSelectedDistanceRangeIndex(Arrays.asList(OtdrMeasEngine.getOtdrAvailableDistanceRanges()).indexOf("80"));

        OtdrMeasEngine.setOtdrSelectedWavelengthIndex(1);
        List<String> pulses = Arrays.asList(OtdrMeasEngine.getOtdrAvailablePulseWidths());
        assertEquals("20000", pulses.get(pulses.size() - 1));
        assertEquals(1.4682, OtdrMeasEngine.getOtdrRefractiveIndex(), 0);
        OtdrMeasEngine.setOtdrSelectedPulseWidthIndex(pulses.size() - 1);

        // Wavelength 2 is 1625 nm, on its own port: its longest pulse is 10000, the selected pulse
        // moves to the new last index, and the command and refractive index change with it.
        OtdrMeasEngine.setOtdrSelectedWavelengthIndex(2); // its own port, shorter pulses
        String[] shorter = OtdrMeasEngine.getOtdrAvailablePulseWidths();
        assertEquals("10000", shorter[shorter.length - 1]);
        assertEquals(shorter.length - 1, OtdrMeasEngine.getOtdrSelectedPulseWidthIndex());
        assertEquals("2", OtdrMeasEngine.getOtdrCmd());
        assertEquals(1.4686, OtdrMeasEngine.getOtdrRefractiveIndex(), 0);

        // At 1 km the longest pulse is 100 and only the short resolutions and Auto are offered.
        OtdrMeasEngine.setOtdrSelectedDistanceRangeIndex(1); // 1 km
        assertEquals("100", OtdrMeasEngine.getOtdrAvailablePulseWidths()[OtdrMeasEngine.getOtdrAvailablePulseWidths().length - 1]);
        assertArrayEquals(new String[]{"Auto", "0.1", "0.25", "0.5"}, OtdrMeasEngine.getOtdrAvailableResolutions());
    }

    @Test
    public void reanalysingASampleFollowsTheThresholds() throws Exception {
        prepareAndLoad();
        SorHandle sample;
        try (InputStream in = context().getResources().openRawResource(R.raw.sample1310_lowdr)) {
            sample = SorUtils.deserialize(in.readAllBytes());
        }
        // Thresholds: 0.05 dB loss, -65 dB reflectance, 3 dB end of fibre; the 0.08 dB splice at
        // 5.6 km is found, and the last event is a reflective end.
        analyse(sample, 0.05, -65, 3);
        assertTrue(eventNear(sample, 5.6) > 0); // a 0.08 dB splice
        assertTrue(SorInfo.getEventReflectance(sample, eventNear(sample, 4.05)) != null);
        assertEquals(SorInfo.EventKind.END_R, SorInfo.getEventKind(sample, SorInfo.getEventsCount(sample) - 1));

        // A 0.1 dB loss threshold is above the 0.08 dB splice, so no event is found near 5.6 km.
        analyse(sample, 0.1, -65, 3);
        assertEquals(-1, eventNear(sample, 5.6));
        analyse(sample, 0.05, -45, 3); // the -48 dB connector is no reflective event now, its loss keeps it
        assertNull(SorInfo.getEventReflectance(sample, eventNear(sample, 4.05)));
        analyse(sample, 0.05, -65, 15); // the 12 dB drop at 7.3 km is no fibre end now
        assertEquals(SorInfo.EventKind.REFLECTANCE, SorInfo.getEventKind(sample, eventNear(sample, 7.3)));
    }

    @Test
    public void theModuleAnswersOnlyAtItsOwnAddress() throws Exception {
        prepareAndLoad();
        // Port 1501 has no module: the connect returns null, the error names the address tried,
        // and the listener hears a single null.
        assertNull(OtdrMeasEngine.connectOtdrByTcp("127.0.0.1", 1501, OtdrMeasEngine.getIniDir()));
        assertTrue(OtdrMeasEngine.getLastOtdrError(), OtdrMeasEngine.getLastOtdrError().contains("127.0.0.1:1501"));
        assertEquals(Arrays.asList((String) null), connected);
    }
}
