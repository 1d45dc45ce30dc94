/*
 * Drives the app under Robolectric through preparing the measurement engine and linking to the
 * OTDR module over Bluetooth, USB and Wi-Fi. It also covers the mail offered after a failed
 * connection, the notification for a measurement that ends in the background, and the warnings for
 * light on the fibre. Each test stores its activity in a, and closeApp closes it after the test,
 * whether it passed or failed. Most checks wait with until(...) rather than asserting at once,
 * because the screen and the engine log change only after the tap has returned.
 */
package com.selnovio.fiberizer.measure;

import static com.selnovio.fiberizer.measure.Ui.close;
import static com.selnovio.fiberizer.measure.Ui.connected;
import static com.selnovio.fiberizer.measure.Ui.pick;
import static com.selnovio.fiberizer.measure.Ui.shows;
import static com.selnovio.fiberizer.measure.Ui.tap;
import static com.selnovio.fiberizer.measure.Ui.text;
import static com.selnovio.fiberizer.measure.Ui.top;
import static com.selnovio.fiberizer.measure.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.activities.EntryActivity;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.viewmodels.ScreenItem;
import com.selnovio.host.StartApp;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.zip.ZipFile;

import stubs.usb.OtdrUsbStandIn;

/** Preparing the engine and linking the OTDR module stand-in, from the start. */
@RunWith(RobolectricTestRunner.class)
public class OtdrConnectJobsTest {
    /**
     * JUnit makes a new instance for each test, so this starts null and is set only once the test
     * has launched the app.
     */
    private Activity a;

    @After
    public void closeApp() throws Exception {
        // A test that fails before launching leaves a null, and then there is nothing to close.
        if (a != null) close(a);
    }

    @Test
    public void enableMeasurementsPreparesTheEngineWithProgress() throws Exception {
        // a user who refused the storage permission at the first start: no service prepared the engine
        Ui.forgetEarlierApps();
        Activity entry = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        a = Robolectric.buildActivity(MainActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        StartApp.run(a, "drawer:5");
        tap(a, "Measurement");
        // The progress bar is taken from the label's parent section before the tap, so the test
        // still holds the same bar after the label has gone.
        View section = (View) text(a.getWindow().getDecorView(), "Enable measurements").getParent();
        ProgressBar bar = Ui.views(section, ProgressBar.class, true).get(0);
        long before = System.currentTimeMillis() / 1000 * 1000;
        tap(a, "Enable measurements");
        // The label disappearing marks the end of preparation; only then must the bar read 100.
        until(() -> !shows(a, "Enable measurements"));
        assertEquals(100, bar.getProgress());
        assertTrue(Application.current().getStorageProvider().provideMeasurementStorage().isMeasurementPrepared());
        // Proves the engine's ini file was written during this run, not left over from an earlier
        // one.
        assertTrue(new File(OtdrMeasEngine.getIniDir(), "engine.ini").lastModified() >= before);
    }

    @Test
    public void theServicePreparesTheEngineAndNotifiesAMeasurementEndedInTheBackground() throws Exception {
        // The toast is expected to have been shown already by the time the test reaches this
        // point, with no tap needed to prepare the engine.
        a = connected();
        assertTrue(ShadowToast.showedToast("The measurement engine is ready"));
        tap(a, "1550"); // 1310 nm for 00:05
        tap(a, "Start");
        NotificationManager notifications = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification exists and reports progress above zero, so the pause on the
        // next line falls mid-measurement.
        until(() -> shadowOf(notifications).getNotification(101) != null
                && shadowOf(notifications).getNotification(101).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        new Instrumentation().callActivityOnPause(a); // the user leaves the app while it measures
        // String.valueOf turns a missing title into "null", so the comparison stays false instead
        // of throwing while the title is unset.
        until(() -> "Measurement done".equals(String.valueOf(
                shadowOf(notifications).getNotification(101).extras.getCharSequence(Notification.EXTRA_TITLE))));
        Notification done = shadowOf(notifications).getNotification(101);
        // Tapping the finished notification must lead through EntryActivity, the launcher entry,
        // rather than opening MainActivity directly.
        assertEquals(EntryActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        // The notification must be posted on a channel that is registered with the
        // NotificationManager.
        assertTrue(notifications.getNotificationChannel(done.getChannelId()) != null);
        new Instrumentation().callActivityOnResume(a);
        // Coming back to the app clears the notification.
        assertEquals(null, shadowOf(notifications).getNotification(101));
    }

    @Test
    public void theLinkIsABluetoothDeviceChosenFromTheListOrUsb() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter with one bonded device named "OPX-BOX 10417" gives the Settings list
        // a single device to choose.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice module = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(module).setName("OPX-BOX 10417");
        shadowOf(adapter).setBondedDevices(Collections.singleton(module));
        a = Ui.start();
        StartApp.run(a, "drawer:1");
        // Waits for the engine to finish loading before the link settings are used.
        until(OtdrMeasEngine::isLoaded);
        tap(a, "Settings");
        tap(a, "OPX-BOX 10417");
        assertTrue(shows(a, "(OPX-BOX 10417)"));
        tap(a, "Connect");
        // The name in brackets changes from the Bluetooth name to the name the connected device
        // reports, which is how the test knows the link is up.
        until(() -> shows(a, "(OTDR SimBox 10417)"));
        assertTrue(OtdrMeasEngine.getLatestLog(300).contains("connected over Bluetooth to 00:11:22:AA:BB:CC"));

        tap(a, "Disconnect");
        until(() -> shows(a, "Connect"));
        // The module is plugged in before the link is switched to USB and connected.
        OtdrUsbStandIn.plugIn(a);
        pick(a, "Bluetooth", "USB");
        tap(a, "Connect");
        until(() -> shows(a, "Disconnect"));
        assertTrue(OtdrMeasEngine.getLatestLog(300).contains("connected over USB to /dev/bus/usb/001/013"));
    }

    @Test
    public void connectsOverWiFiAtTheDialogsAddressKeepsItAndDisconnects() throws Exception {
        a = connected();
        until(() -> shows(a, "|10417|") && shows(a, "93%")); // the device info arrives after the button turns
        assertTrue(OtdrMeasEngine.getLatestLog(300).contains("connected over Wi-Fi to 127.0.0.1:1500"));
        new Instrumentation().callActivityOnPause(a);
        // The Wi-Fi address is kept in the measurement panel's shared preferences and is expected
        // to be there once onPause has run.
        assertEquals("127.0.0.1", a.getSharedPreferences(
                "com.selnovio.fiberizer.viewmodels.measurement.MeasurementPanelViewModel", Context.MODE_PRIVATE)
                .getString("IP_PARAMETERS_ADDRESS_PARAM", null));
        // The activity is resumed before Disconnect is tapped, so the screen is active again.
        new Instrumentation().callActivityOnResume(a);

        tap(a, "Disconnect");
        until(() -> shows(a, "Connect"));
        // Connect and Disconnect never show together: the label turns rather than a second button
        // appearing.
        assertFalse(shows(a, "Disconnect"));
        // the button turns at once; the engine is disconnected on a worker thread after it
        until(() -> OtdrMeasEngine.getLatestLog(300).contains("disconnected (Wi-Fi)"));
    }

    @Test
    public void aFailedConnectionOffersItsLogByMail() throws Exception {
        a = Ui.start();
        StartApp.run(a, "drawer:1");
        pick(a, "Bluetooth", "Wi-Fi");
        tap(a, "Settings");
        Ui.type(a, "127.0.0.1", "1501");
        tap(a, "OK");
        until(OtdrMeasEngine::isLoaded);
        // Turns on the option that makes a failed connection offer its log by mail.
        tap(a, "Send the system log on failure");
        tap(a, "Connect");
        until(() -> shows(a, "(connecting over Wi-Fi: no OTDR answers at 127.0.0.1:1501)"));
        // A one-element array lets the lambda store the started intent, since a lambda may capture
        // only effectively final locals.
        Intent[] chooser = new Intent[1];
        until(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null);
        // The started activity is a chooser; the mail intent itself travels as its EXTRA_INTENT.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File zip = new File(a.getExternalCacheDir(), "logcat.zip");
        // The attachment must point at logcat.zip in the external cache directory.
        assertEquals(zip.getName(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The zip must hold logcat.txt, read as UTF-8, and that text must contain the connection
        // failure.
        try (ZipFile log = new ZipFile(zip)) {
            assertTrue(new String(log.getInputStream(log.getEntry("logcat.txt")).readAllBytes(), "UTF-8")
                    .contains("Failed to connect to OTDR"));
        }
    }

    @Test
    public void aModulePluggedInOpensTheMeasurementScreenConnectedByUsb() throws Exception {
        Ui.forgetEarlierApps();
        // The app is started from the plug-in alone, with no earlier start; the test then expects
        // a USB link and the measurement screen stored as the start screen.
        a = StartApp.launch(OtdrUsbStandIn.plugIn(RuntimeEnvironment.getApplication()));
        until(() -> shows(a, "(OTDR SimBox 10417)"));
        assertTrue(shows(a, "Disconnect"));
        // The stored start screen is the position of ScreenItem.MEASUREMENT.
        assertEquals(ScreenItem.MEASUREMENT.position(),
                Application.current().getStorageProvider().provideStartScreenStorage().getStartScreen());
        assertTrue(OtdrMeasEngine.getLatestLog(300).contains("connected over USB to /dev/bus/usb/001/013"));
    }

    @Test
    public void batteryIsShownAndLightOnTheFibreWarns() throws Exception {
        a = connected();
        until(() -> shows(a, "93%"));
        // The finally block sets the light back to NaN, so a failing assertion cannot leave light
        // on the fibre for later tests.
        try {
            OtdrUsbStandIn.setLight(-20);
            // the status poll (every 5 s) finds the live fibre; Continue waits until it is dark
            until(() -> Ui.texts(top(a)).contains("Input power detected"));
            // Continue stays disabled as long as light is detected.
            assertFalse(text(top(a), "Continue").isEnabled());
            OtdrUsbStandIn.setLight(Double.NaN);
            until(() -> text(top(a), "Continue").isEnabled());
            tap(a, "Continue");
            // and before a measurement
            OtdrUsbStandIn.setLight(-25);
            tap(a, "Start");
            // Light on the fibre at Start brings a warning with "Start anyway"; choosing Cancel
            // must leave the engine not measuring.
            until(() -> text(top(a), "Start anyway") != null);
            tap(a, "Cancel");
            assertFalse(OtdrMeasEngine.isMeasuring());
        } finally {
            OtdrUsbStandIn.setLight(Double.NaN);
        }
    }
}
