/*
 * Drives the fiberscope screens end to end under Robolectric. USB tests plug in a UsbScopeStandIn
 * by vendor and product id and choose the PNG end faces its camera plays through the
 * fiberscope.frames system property. The Wi-Fi test serves frames from a WifiDongleStandIn on a
 * local port, whose address is stored in WifiMonitor's preferences. Tests check the screen text,
 * the image panel's bitmaps and verdict read by reflection, and the analysis table carried by
 * saved JPEGs. Teardown closes the app and the dongle, then clears FiberAnalyser's custom profile
 * list and the frames property, since both would otherwise outlive the test in the JVM.
 */
package com.selnovio.fiberizer.meters;

import static com.selnovio.fiberizer.meters.Ui.dialog;
import static com.selnovio.fiberizer.meters.Ui.find;
import static com.selnovio.fiberizer.meters.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.usb.UsbDeviceConnection;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.selnovio.fiberanalyser.FiberAnalyser;
import com.selnovio.fiberanalyser.FiberResult;
import com.selnovio.fiberanalyser.FiberTable;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.storage.ScopeStorage;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopeImagePanelViewModel;
import com.selnovio.fiberizer.viewmodels.tablet.FiberscopeScreen;
import com.selnovio.fiberscope.wifi.WifiMonitor;
import com.selnovio.host.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;

import stubs.scope.UsbScopeStandIn;
import stubs.scope.WifiDongleStandIn;

/**
 * The fiberscope jobs from the start, against the USB camera and Wi-Fi dongle
 * stand-ins: every live frame goes through the image panel's own frame callback and FiberAnalyser.analyse.
 */
@RunWith(RobolectricTestRunner.class)
public class ScopeJobsTest {
    /**
     * The path is relative to the working directory; frames() copies from here and the Wi-Fi
     * dongle reads from here directly.
     */
    private static final File FRAMES = new File("stubs/scope/frames");

    /**
     * Each test's copied frame folders go in this rule's folder, which is removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity app;
    /**
     * Only the Wi-Fi test sets this; teardown closes it when present.
     */
    private WifiDongleStandIn dongle;

    @Before
    public void start() throws Exception {
        Ui.newProcess();
    }

    @After
    public void close() throws Exception {
        if (app != null) {
            Ui.close(app);
        }
        if (dongle != null) {
            dongle.close();
        }
        // Any custom analysis profiles added during a test are dropped so the next test analyses
        // without them.
        FiberAnalyser.setCustomAnalysisParamList(Collections.emptyList());
        System.clearProperty("fiberscope.frames");
    }

    @Test
    public void usbScopeLiveWithItsAnalysisAndTheProbeButtonFreezesAndResumes() throws Exception {
        frames("endface_clean.png");
        // a DI2000, which the panel opens, previews, closes and opens again
        UsbScopeStandIn.plugIn(RuntimeEnvironment.getApplication(), 0x2aad, 0x6503);
        app = StartApp.launch("");
        StartApp.run(app, "drawer:3");
        StartApp.run(app, "tap:text/Auto freeze"); // live until the probe's button freezes it
        StartApp.run(app, "tap:text/Connect");
        // Live state shows Freeze rather than Resume, and a PASS or FAIL verdict followed by Core
        // means a frame has been analysed.
        waitFor(() -> screen().matches("(?s).*\nFreeze\nAnalysis\nShake\n(PASS|FAIL)\nCore\n.*"));
        Bitmap shown = (Bitmap) image().FiberscopeImagePanel.get();
        assertEquals(640, shown.getWidth()); // the DI2000's size
        // mBitmapWithoutAnalize holds the frame before drawing; the shown bitmap differing from it
        // proves the overlay was drawn.
        Bitmap raw = ReflectionHelpers.getField(image(), "mBitmapWithoutAnalize");
        assertFalse(shown.sameAs(raw)); // the analysis drawn over the frame

        // The first press freezes, bringing Table, Resume and the Save buttons; the second resumes
        // live view, with Freeze back and Save gone.
        pressButton();
        waitFor(() -> screen().contains("\nTable\nResume\nAnalysis\nShake\nSave\nSave as\n"));
        pressButton();
        waitFor(() -> screen().contains("\nFreeze\nAnalysis\nShake\n") && !screen().contains("Save"));
    }

    @Test
    public void wifiScopeShowsItsAnalysedLiveImage() throws Exception {
        // The 5 passed here reappears on screen after the dongle version label once connected; 640
        // is the width checked on the shown bitmap.
        dongle = new WifiDongleStandIn(0, "2aad", "6503", 640, 480, 5, FRAMES);
        app = StartApp.launch("");
        // Host and port are saved before Connect is tapped, so the Wi-Fi path reaches the dongle's
        // local port.
        app.getSharedPreferences(WifiMonitor.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(WifiMonitor.KEY_HOST, "127.0.0.1").putInt(WifiMonitor.KEY_PORT, dongle.getPort()).apply();
        StartApp.run(app, "drawer:3");
        StartApp.run(app, "tap:text/Wi-Fi");
        StartApp.run(app, "tap:text/Connect");
        waitFor(() -> screen().contains("\n" + app.getString(R.string.wifi_dongle_ver) + "5\nDisconnect\n"));
        waitFor(() -> screen().contains("\nPASS\nCore\n"));
        assertEquals(640, ((Bitmap) image().FiberscopeImagePanel.get()).getWidth());
    }

    @Test
    public void autoFreezeVerdictTableResumeShakeAndFreeze() throws Exception {
        // The defects frame plays as 0.png and the clean one as 1.png; 1.png is then overwritten.
        File clean = new File(frames("endface_defects.png", "endface_clean.png"), "1.png");
        // the clean fibre where the probe moved to: off the centre of the first
        Bitmap centred = BitmapFactory.decodeFile(clean.getPath());
        // The clean image is redrawn shifted right by a tenth of its width, 64 px for a 640-wide
        // frame, so consecutive frames differ in position.
        Bitmap moved = Bitmap.createBitmap(centred.getWidth(), centred.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(moved).drawBitmap(centred, centred.getWidth() / 10f, 0, null);
        try (FileOutputStream out = new FileOutputStream(clean)) {
            moved.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // plugged in with "auto-connect USB" on: the fiberscope screen opens and connects; a second of
        // verdicts on the defects frame freezes it
        app = StartApp.launch(UsbScopeStandIn.plugIn(RuntimeEnvironment.getApplication(), 0x0ac8, 0x3420));
        waitFor(() -> screen().contains("\nTable\nResume\nAnalysis\nShake\nSave\nSave as\nFAIL\nCore\n"));
        StartApp.run(app, "tap:text/Table");
        WebView table = (WebView) StartApp.find(app, "id/wvTableData");
        // The table WebView receives HTML whose heading carries the verdict.
        assertTrue(shadowOf(table).getLastLoadDataWithBaseURL().data.contains("<h2>FAIL</h2>"));
        // Switching Analysis off shows the raw frame without zone labels, so Core disappears; the
        // second click turns it back on.
        find(app.getWindow().getDecorView(), ToggleButton.class, "Analysis", 0).performClick(); // the raw frame
        StartApp.idle();
        assertFalse(screen().contains("Core"));
        find(app.getWindow().getDecorView(), ToggleButton.class, "Analysis", 0).performClick();

        // The tap turns auto freeze off in storage, so resuming does not freeze again on the next
        // FAIL verdict.
        StartApp.run(app, "tap:text/Auto freeze");
        assertFalse(Application.current().getStorageProvider().provideScopeStorage().isAutoFreeze());
        StartApp.run(app, "tap:text/Resume");
        assertTrue(screen().contains("\nFreeze\nAnalysis\nShake\n") && !screen().contains("Save"));
        // shake mode, on from the connect: the frame after the picture changes is judged SHAKE; off, none is
        waitFor(() -> conclusion() == FiberResult.Conclusion.SHAKE);
        StartApp.run(app, "tap:text/Shake");
        // The wait skips a frame analysed before the tap. The 5 s loop then spans at least two
        // picture changes, and none of them may be judged SHAKE.
        Thread.sleep(500); // a frame analysed before the tap
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            StartApp.idle();
            assertNotEquals(FiberResult.Conclusion.SHAKE, conclusion()); // the picture changes every 2 s
        }
        StartApp.run(app, "tap:text/Freeze");
        assertTrue(screen().contains("\nResume\n"));
    }

    @Test
    public void frozenImageSavedAsJpegWithItsAnalysisAndOpenedAgain() throws Exception {
        frames("endface_defects.png");
        app = StartApp.launch(UsbScopeStandIn.plugIn(RuntimeEnvironment.getApplication(), 0x0ac8, 0x3420));
        waitFor(() -> screen().contains("\nSave\nSave as\nFAIL\n"));
        StartApp.run(app, "tap:text/Save");
        File folder = Application.current().getDataFolderPath();
        // The automatic name is "default" followed by 14 digits; exactly one such JPEG must
        // appear.
        waitFor(() -> folder.list((dir, name) -> name.matches("default\\d{14}\\.jpg")).length == 1);
        File saved = folder.listFiles((dir, name) -> name.endsWith(".jpg"))[0];
        assertEquals("FAIL", tableOf(saved).status);

        StartApp.run(app, "tap:text/Save as");
        // The first field of the Save as dialog holds the automatic name, which is replaced with
        // F12.
        find(dialog(), EditText.class, null, 0).setText("F12"); // in place of the auto name
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File named = new File(folder, "F12.jpg");
        waitFor(named::isFile);
        FiberTable table = tableOf(named);
        assertEquals("FAIL", table.status);
        // The defects frame also fails cladding, and the saved table records that.
        assertFalse(table.isBCladdingPass);

        Ui.close(app);
        // Launching with the JPEG path opens it as a document that lists the saved verdict and
        // zones.
        app = StartApp.launch(named.getPath());
        assertTrue(screen(), screen().contains("\nF12\nFAIL\nCore\nCladding\nAdhesive\nContact\n"));
    }

    @Test
    public void scopeSettingsAndACustomProfile() throws Exception {
        app = StartApp.launch("");
        StartApp.run(app, "drawer:5");
        Ui.tapRow(app.getWindow().getDecorView(), app.getString(R.string.setting_scope));
        // The tap turns auto-connect off, as the storage check right after confirms.
        StartApp.run(app, "tap:text/Connect the USB fiberscope automatically");
        ScopeStorage storage = Application.current().getStorageProvider().provideScopeStorage();
        assertFalse(storage.isAutoConnectUsb());
        StartApp.run(app, "tap:text/" + app.getString(R.string.add_analysis_profile));
        ((EditText) dialog().findViewById(R.id.etShortName)).setText("LAB");
        ((EditText) dialog().findViewById(R.id.etFullName)).setText("Lab single-mode");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        assertTrue(screen().contains("\nLAB - Lab single-mode\n"));
        assertEquals("LAB", storage.getCustomAnalysisParamList().get(0).shortName);

        StartApp.run(app, "drawer:3");
        // The third spinner on the fiberscope screen holds the profiles; it has five entries here,
        // and picking index 4 stores 4 as the analysis parameters.
        Spinner profiles = find(app.getWindow().getDecorView(), Spinner.class, null, 2);
        assertEquals(5, profiles.getCount());
        profiles.setSelection(4);
        StartApp.idle();
        assertEquals(4, storage.getAnalysisParams());
    }

    /** The analysis table a saved scope JPEG carries, as the scope document screen reads it. */
    private static FiberTable tableOf(File jpeg) throws Exception {
        // The whole file is handed to FiberAnalyser, which reads the table stored inside the JPEG.
        return FiberAnalyser.getDataForTableFromJpeg(ByteBuffer.wrap(Files.readAllBytes(jpeg.toPath())));
    }

    private FiberResult.Conclusion conclusion() {
        // The verdict is read from the panel's private mFiberResult field.
        return ReflectionHelpers.<FiberResult>getField(image(), "mFiberResult").conclusion;
    }

    private FiberscopeImagePanelViewModel image() {
        // The panel is reached through MainActivity's view model, so app must be a MainActivity.
        return ((FiberscopeScreen) ReflectionHelpers.getField(((MainActivity) app).mainActivityViewModel,
                "fiberscopeScreen")).fiberscopeImagePanelViewModel;
    }

    /** The USB scope's camera plays these end-face images, in this order, from the folder returned. */
    private File frames(String... names) throws Exception {
        File folder = tmp.newFolder();
        // Copies are named 0.png, 1.png and so on, in argument order, and that order sets the play
        // order.
        for (int i = 0; i < names.length; i++) {
            Files.copy(new File(FRAMES, names[i]).toPath(), new File(folder, i + ".png").toPath());
        }
        System.setProperty("fiberscope.frames", folder.getPath());
        return folder;
    }

    /** Presses the probe button once the panel reads the scope's interrupt endpoint. */
    private void pressButton() throws Exception {
        // Any RuntimeException, for instance while the USB connection is not open yet, makes
        // waitFor try again; the press happens once.
        waitFor(() -> {
            try {
                UsbScopeStandIn.pressButton(ReflectionHelpers.<UsbDeviceConnection>getField(
                        image().mOnDeviceConnectListener, "usbDeviceConnection"));
                return true;
            } catch (RuntimeException notReadingYet) {
                return false;
            }
        });
    }

    private String screen() {
        return Ui.screen(app);
    }
}
