/*
 * Drives the power-meter screens end to end under Robolectric, from launch through to the files
 * written. Each test launches the app from a plugged-in USB device, a file path or an empty
 * string. It then works the screen through StartApp.run commands and direct view calls, and checks
 * the screen text, the stored settings and the .oxlts files. Readings are set on the UpmStandIn
 * meter with setLight and awaited with waitFor, because the screen catches up asynchronously. The
 * app field is the only state a test hands to teardown, which closes whatever was launched.
 */
package com.selnovio.fiberizer.meters;

import static com.selnovio.fiberizer.meters.Ui.dialog;
import static com.selnovio.fiberizer.meters.Ui.find;
import static com.selnovio.fiberizer.meters.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.ScreenItem;
import com.selnovio.fiberizer.viewmodels.powermeter.PowermeterMeasurementPanelViewModel;
import com.selnovio.host.StartApp;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import stubs.usb.Fx80UsbStandIn;
import stubs.usb.UpmStandIn;

/** The power-meter jobs from the start, against the meter stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PowerMeterJobsTest {
    /**
     * Set by each test at launch and read by close(); it stays null when a test fails before
     * launching.
     */
    private Activity app;

    @Before
    public void start() throws Exception {
        Ui.newProcess();
    }

    @After
    public void close() throws Exception {
        // Skipping a null app keeps a failure before launch from being hidden by a second error in
        // teardown.
        if (app != null) {
            Ui.close(app);
        }
    }

    @Test
    public void meterPluggedInOpensThePowerMeterScreenConnected() throws Exception {
        // an FX80 at a cold start: the meter's engine opens its log before the measurement engine is prepared
        app = StartApp.launch(Fx80UsbStandIn.plugIn(RuntimeEnvironment.getApplication()));
        // (?s) lets . cross newlines, so this waits until some screen line ends in a digit
        // followed by dBm, such as "-12.34dBm", meaning a first reading has arrived.
        waitFor(() -> screen().matches("(?s).*\\ddBm\n.*"));
        // The screen text has one view per line, so the pattern requires Power meter, an FX- model
        // with digits and Disconnect on consecutive lines.
        assertTrue(screen(), screen().matches("(?s).*\nPower meter\nFX-\\d+\nDisconnect\n.*"));
        // Plugging in the meter also stores the power-meter screen as the start screen.
        assertEquals(ScreenItem.POWER_METER.position(),
                Application.current().getStorageProvider().provideStartScreenStorage().getStartScreen());
    }

    @Test
    public void fxMeterConnectsByBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One bonded device with this address, so that the Bluetooth settings dialog has a row to
        // choose.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        app = StartApp.launch("");
        StartApp.run(app, "drawer:4");
        // USB needs no meter chosen; back on Bluetooth, Connect waits for one
        StartApp.run(app, "tap:text/USB");
        assertTrue(StartApp.find(app, "text/Connect").isEnabled());
        StartApp.run(app, "tap:text/Bluetooth");
        assertFalse(StartApp.find(app, "text/Connect").isEnabled());
        StartApp.run(app, "tap:text/Settings");
        // Choosing the bonded row is what enables Connect on Bluetooth, after it was disabled just
        // above.
        Ui.tapRow(dialog(), "00:11:22:33:44:55");
        engineLoaded();
        StartApp.run(app, "tap:text/Connect");
        waitFor(() -> screen().contains("Disconnect"));
        // over Bluetooth the meter gives its stored results, no live reading
        assertTrue(screen(), screen().matches("(?s).*\nFX-\\d+\nDisconnect\n.*\nDownload results\n.*"));
    }

    @Test
    public void livePowerInDbmAndDbAgainstThresholdsAndReference() throws Exception {
        UpmStandIn meter = UpmStandIn.plugIn(RuntimeEnvironment.getApplication());
        app = StartApp.launch(meter.getDevice());
        // Index 3 of the first spinner is the entry that sets the meter to 1550 nm, as the wait
        // that follows confirms.
        find(root(), Spinner.class, null, 0).setSelection(3);
        waitFor(() -> meter.getWavelength() == 1550);
        // The threshold fields are found by their default texts, -55 and 10, and set to -30 and
        // -20. A reading of -25.5 falls within them and shows green; -31 falls below -30 and shows
        // red.
        StartApp.run(app, "tap:text/Threshold");
        ((EditText) StartApp.find(app, "text/-55")).setText("-30");
        ((EditText) StartApp.find(app, "text/10")).setText("-20");
        meter.setLight(-25.5);
        waitFor(() -> shownIn("-25.50dBm", Color.GREEN));
        meter.setLight(-31);
        waitFor(() -> shownIn("-31.00dBm", Color.RED));

        // The reference is taken while the meter reads -31. After switching to dBm / dB, -33.5
        // gives a loss of -33.5 - (-31) = -2.50 dB, shown before the reading and the reference.
        StartApp.run(app, "tap:text/Set reference");
        StartApp.run(app, "tap:text/dBm / dB");
        meter.setLight(-33.5);
        waitFor(() -> screen().contains("-2.50dB\n-33.50dB\n-31.00dB\n"));
        // the loss in white, on the reading's dark field
        TextView loss = find(root(), TextView.class, "-2.50dB", 0);
        assertEquals(Color.WHITE, loss.getCurrentTextColor());
        assertEquals(app.getColor(R.color.dark_background), ((ColorDrawable) loss.getBackground()).getColor());

        // a meter pulled out ends the readings with one error
        ShadowToast.reset();
        meter.unplug(RuntimeEnvironment.getApplication());
        waitFor(() -> !screen().contains("Disconnect"));
        // Running idle lets a toast posted after Disconnect disappears be counted.
        StartApp.idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void readingsAreStoredInACreatedFileAndInAnOpenedOne() throws Exception {
        // An existing file with one table: fiber F1, 1310 nm, A→B, loss 1.5.
        File older = write("older.oxlts", "{\"fiberId\":\"F1\",\"tables\":[{\"dateTime\":\"2019-05-04T10:20:30.000Z\","
                + "\"rows\":{\"1310\":{\"ab\":{\"insertionLossdB\":\"1.5\"}}}}]}");
        UpmStandIn meter = UpmStandIn.plugIn(RuntimeEnvironment.getApplication());
        app = StartApp.launch(meter.getDevice());
        // in text mode a cleared starting number counts as 0, so the next file is number 1
        PowermeterMeasurementPanelViewModel panel = (PowermeterMeasurementPanelViewModel) Ui.left(app);
        // The test comment treats prefix-2 position 1 as text mode; an empty starting number there
        // counts as 0.
        panel.FilePrefix2SelectedPosition.set(1);
        panel.FileStartingNumber.set("");
        StartApp.run(app, "tap:text/Create file");
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.dialog_opm_et_name)).setText("route7");
        ((EditText) create.findViewById(R.id.dialog_opm_et_fiber_id)).setText("F7");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        File created = new File(Application.current().getDataFolderPath(), "route7.oxlts");
        assertTrue(screen().contains("\nroute7\n"));
        // Creating the file advances the starting number from the cleared 0 to "1".
        assertEquals("1", panel.FileStartingNumber.get());
        meter.setLight(-7.25);
        waitFor(() -> screen().contains("-7.25dBm"));
        StartApp.run(app, "tap:text/Save result");
        waitFor(() -> read(created).contains("-7.25"));
        // The saved JSON carries the fiber id typed in the dialog and stores the reading under
        // wavelength key 850, direction ab.
        assertTrue(read(created), read(created).matches("(?s).*\"fiberId\": \"F7\".*\"850\": \\{\\s*\"ab\".*"));

        StartApp.run(app, "tap:text/Open file");
        waitFor(() -> find(dialog(), TextView.class, "older.oxlts", 0) != null);
        Ui.tapRow(dialog(), "older.oxlts");
        // Opening the older file shows its name without extension, the formatted date, direction,
        // wavelength and the loss rounded to 1.50.
        assertTrue(screen().contains("\nolder\n2019-05-04 10:20:30\nA→B\n1310\n1.50\n"));
        StartApp.run(app, "tap:text/Save result");
        waitFor(() -> read(older).contains("-7.25"));
        // Saving into the opened file adds the new reading and keeps the existing 1.50 row.
        assertTrue(read(older).contains("\"1.50\""));
    }

    @Test
    public void theMetersResultsDownloadOverADateRange() throws Exception {
        Fx80UsbStandIn.plugIn(RuntimeEnvironment.getApplication());
        app = StartApp.launch("");
        StartApp.run(app, "drawer:4");
        StartApp.run(app, "tap:text/USB");
        engineLoaded();
        StartApp.run(app, "tap:text/Connect");
        waitFor(() -> screen().matches("(?s).*\\ddBm\n.*"));
        // on to another wavelength: the meter keeps its reading at the first
        find(root(), Spinner.class, null, 0).setSelection(2);
        StartApp.run(app, "tap:text/Download results by date");
        // The from-date button is found by the text the view model currently gives it, and tapping
        // it opens a DatePickerDialog.
        StartApp.run(app, "tap:text/" + ((PowermeterMeasurementPanelViewModel) Ui.left(app)).DownloadResultsDateFromText.get());
        DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        from.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        // %tF formats the date as year-month-day, e.g. 2024-03-07, and both range ends are
        // expected to show today.
        String day = String.format(Locale.US, "%tF", today);
        assertTrue(screen(), screen().contains("Download results by date\n" + day + "\n" + day + "\n"));

        StartApp.run(app, "tap:text/Download results");
        // The downloaded row is dated today, A→B at 850 nm, followed by a two-decimal value, an
        // empty --.-- field and -20.00.
        waitFor(() -> screen().matches("(?s).*\n" + day + " [0-9:]+\nA→B\n850\n\\d+\\.\\d\\d\n--\\.--\n-20\\.00\n.*"));
    }

    @Test
    public void oxltsFileIsViewedEditedSavedAndSavedAs() throws Exception {
        // Two directions at 1310 nm: 1.234 is shown as 1.23 and 0.987 as 0.99.
        File file = write("run.oxlts", "{\"fiberId\":\"F3\",\"tables\":[{\"dateTime\":\"2019-05-04T10:20:30.000Z\",\"rows\":"
                + "{\"1310\":{\"ab\":{\"insertionLossdB\":\"1.234\"},\"ba\":{\"insertionLossdB\":\"0.987\"}}}}]}");
        app = StartApp.launch(file.getPath());
        assertTrue(screen(), screen().contains("\nrun\n2019-05-04 10:20:30\nA→B\n1310\n1.23\n--.--\n--.--\nB→A\n1310\n0.99\n"));
        // The second checkbox belongs to the B→A row; unticking it makes Save drop "ba" from the
        // file and keep "ab".
        find(root(), CheckBox.class, null, 1).performClick(); // B->A left out
        StartApp.run(app, "tap:text/Save");
        waitFor(() -> !read(file).contains("\"ba\""));
        assertTrue(read(file).contains("\"ab\""));

        StartApp.run(app, "tap:text/Save as");
        // The Save as field starts with the current name "run"; renaming it to run2 writes
        // run2.oxlts in the same folder.
        find(dialog(), EditText.class, "run", 0).setText("run2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File saved = new File(file.getParentFile(), "run2.oxlts");
        waitFor(() -> screen().contains("\nrun2\n"));
        assertTrue(read(saved).contains("\"ab\"") && !read(saved).contains("\"ba\""));
    }

    /** Connect waits for the measurement engine, which loads once in this JVM. */
    private void engineLoaded() throws InterruptedException {
        waitFor(OtdrMeasEngine::isLoaded);
    }

    /**
     * Both the exact text and the colour must match in the same check, so waitFor only stops once
     * the reading has been recoloured.
     */
    private boolean shownIn(String text, int color) {
        TextView view = find(root(), TextView.class, text, 0);
        return view != null && view.getCurrentTextColor() == color;
    }

    private android.view.View root() {
        return app.getWindow().getDecorView();
    }

    private String screen() {
        return Ui.screen(app);
    }

    /**
     * mkdirs covers a data folder that does not exist yet; Files.write returns the path, which
     * becomes the returned File.
     */
    private static File write(String name, String json) throws IOException {
        File file = new File(Application.current().getDataFolderPath(), name);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), json.getBytes()).toFile();
    }

    /**
     * Returning "" on IOException lets waitFor poll a file that has not been written yet without
     * the lambda throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}
