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
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.selnovio.fiberscope.IFrameCallback;
import com.selnovio.fiberscope.helpers.ImageProcessor;
import com.selnovio.fiberscope.wifi.WifiMonitor;
import com.selnovio.host.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubs.scope.UsbScopeStandIn;
import stubs.scope.WifiDongleStandIn;

/**
 * The fiberscope jobs of 01-jobs.md (G1-G5, D3, A3) from the start, against the USB camera and Wi-Fi dongle
 * stand-ins. FiberAnalyser.analyse can't run on a desktop JVM (its allocateDirect(..).array() throws): a live frame
 * is followed up to the image panel, and where a job needs the analysed frame, the test runs analyse()'s own steps
 * on a frame of the stand-in and leaves the result in the panel as the panel's frame callback does.
 */
@RunWith(RobolectricTestRunner.class)
public class ScopeJobsTest {
    private static final File FRAMES = new File("stubs/scope/frames");

    private Activity app;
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
        FiberAnalyser.setCustomAnalysisParamList(Collections.emptyList());
    }

    @Test
    public void g1UsbScopeLiveAndItsProbeButtonFreezes() throws Exception {
        // a DI2000, which the panel opens, previews, closes and opens again
        UsbScopeStandIn.plugIn(RuntimeEnvironment.getApplication(), 0x2aad, 0x6503);
        app = StartApp.launch("");
        StartApp.run(app, "drawer:3");
        AtomicReference<byte[]> frame = new AtomicReference<>();
        IFrameCallback panel = ReflectionHelpers.getField(image(), "iFrameCallback");
        ReflectionHelpers.setField(image(), "iFrameCallback", (IFrameCallback) buffer -> {
            frame.compareAndSet(null, new byte[buffer.remaining()]);
            buffer.duplicate().get(frame.get());
            panel.onFrame(buffer);
        });
        StartApp.run(app, "tap:text/Connect");
        waitFor(() -> frame.get() != null);
        assertEquals(640 * 480 * 4, frame.get().length); // the DI2000's size
        assertTrue(screen().contains("Disconnect\n") && screen().contains("\nFreeze\nAnalysis\nShake\n"));

        waitFor(() -> {
            try {
                UsbScopeStandIn.pressButton(ReflectionHelpers.<UsbDeviceConnection>getField(
                        image().mOnDeviceConnectListener, "usbDeviceConnection"));
                return true;
            } catch (RuntimeException notReadingYet) {
                return false;
            }
        });
        waitFor(() -> screen().contains("\nTable\nResume\nAnalysis\nShake\nSave\nSave as\n"));
    }

    @Test
    public void g2WifiScopeConnectsAndFollowsItsButton() throws Exception {
        dongle = new WifiDongleStandIn(0, "2aad", "6503", 640, 480, 5, FRAMES);
        dongle.pressButton(); // held since before the app connects: the live frame needs analyse()
        app = StartApp.launch("");
        app.getSharedPreferences(WifiMonitor.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(WifiMonitor.KEY_HOST, "127.0.0.1").putInt(WifiMonitor.KEY_PORT, dongle.getPort()).apply();
        StartApp.run(app, "drawer:3");
        StartApp.run(app, "tap:text/Wi-Fi");
        StartApp.run(app, "tap:text/Connect");
        waitFor(() -> screen().contains("\n" + app.getString(R.string.wifi_dongle_ver) + "5\nDisconnect\n"));
        waitFor(() -> screen().contains("\nResume\nAnalysis\nShake\nSave\nSave as\n"));
    }

    @Test
    public void g3FreezeResumeTableShakeAndAutoFreeze() throws Exception {
        // plugged in with "auto-connect USB" on (A3): the fiberscope screen opens and connects
        app = StartApp.launch(UsbScopeStandIn.plugIn(RuntimeEnvironment.getApplication(), 0x0ac8, 0x3420));
        waitFor(() -> screen().contains("Fiberscope\n") && screen().contains("\nFreeze\nAnalysis\nShake\n"));
        StartApp.run(app, "tap:text/Freeze"); // no more live frames go to the analyser
        // shake mode: a fibre that moved since the last frame is judged SHAKE, unless Shake is off
        StartApp.run(app, "tap:text/Shake");
        StartApp.run(app, "tap:text/Shake");
        analysedFrame("endface_clean.png");
        assertEquals(FiberResult.Conclusion.SHAKE, analysedFrame("endface_defects.png").conclusion);
        StartApp.run(app, "tap:text/Shake");
        analysedFrame("endface_clean.png");
        assertEquals(FiberResult.Conclusion.FAIL, analysedFrame("endface_defects.png").conclusion);
        assertTrue(screen().contains("\nTable\nResume\nAnalysis\nShake\nSave\nSave as\nFAIL\nCore\n"));
        StartApp.run(app, "tap:text/Table");
        WebView table = (WebView) StartApp.find(app, "id/wvTableData");
        assertTrue(shadowOf(table).getLastLoadDataWithBaseURL().data.contains("<h2>FAIL</h2>"));
        find(app.getWindow().getDecorView(), ToggleButton.class, "Analysis", 0).performClick(); // the raw frame
        StartApp.idle();
        assertFalse(screen().contains("Core"));

        StartApp.run(app, "tap:text/Auto freeze");
        assertFalse(Application.current().getStorageProvider().provideScopeStorage().isAutoFreeze());
        StartApp.run(app, "tap:text/Resume");
        assertTrue(screen().contains("\nFreeze\nAnalysis\nShake\n") && !screen().contains("Save"));
    }

    @Test
    public void g4FrozenImageSavedAsJpegWithItsAnalysis() throws Exception {
        app = StartApp.launch(UsbScopeStandIn.plugIn(RuntimeEnvironment.getApplication(), 0x0ac8, 0x3420));
        waitFor(() -> screen().contains("\nFreeze\nAnalysis\nShake\n"));
        StartApp.run(app, "tap:text/Freeze");
        analysedFrame("endface_defects.png");
        StartApp.run(app, "tap:text/Save");
        File folder = Application.current().getDataFolderPath();
        waitFor(() -> folder.list((dir, name) -> name.matches("default\\d{14}\\.jpg")).length == 1);
        File saved = folder.listFiles((dir, name) -> name.endsWith(".jpg"))[0];
        assertEquals("FAIL", tableOf(saved).status);

        StartApp.run(app, "tap:text/Save as");
        find(dialog(), EditText.class, null, 0).setText("F12"); // in place of the auto name
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File named = new File(folder, "F12.jpg");
        waitFor(named::isFile);
        FiberTable table = tableOf(named);
        assertEquals("FAIL", table.status);
        assertFalse(table.isBCladdingPass);
    }

    @Test
    public void g5ScopeSettingsAndACustomProfile() throws Exception {
        app = StartApp.launch("");
        StartApp.run(app, "drawer:5");
        Ui.tapRow(app.getWindow().getDecorView(), app.getString(R.string.setting_scope));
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
        Spinner profiles = find(app.getWindow().getDecorView(), Spinner.class, null, 2);
        assertEquals(5, profiles.getCount());
        profiles.setSelection(4);
        StartApp.idle();
        assertEquals(4, storage.getAnalysisParams());
    }

    @Test
    public void d3ScopeJpegShownWithItsTable() throws Exception {
        // as the fiberscope saves a failing end face: the JPEG with the analysis in its EXIF
        FiberResult result = new FiberResult();
        result.conclusion = FiberResult.Conclusion.FAIL;
        result.scope = FiberResult.FiberScope.LIGTEL_CHN_200;
        result.analysisParam = 1;
        result.bDefectSignificantCount = 6;
        byte[] png = Files.readAllBytes(new File(FRAMES, "endface_defects.png").toPath());
        Bitmap frame = BitmapFactory.decodeByteArray(png, 0, png.length);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        File file = new File(Application.current().getDataFolderPath(), "F12.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), FiberAnalyser.setExifForScopeJpeg(jpeg.toByteArray(), result));

        app = StartApp.launch(file.getPath());
        assertTrue(screen(), screen().contains("\nF12\nFAIL\nCore\nCladding\nAdhesive\nContact\n"));
    }

    /** The analysis table a saved scope JPEG carries, as the scope document screen reads it. */
    private static FiberTable tableOf(File jpeg) throws Exception {
        return FiberAnalyser.getDataForTableFromJpeg(ByteBuffer.wrap(Files.readAllBytes(jpeg.toPath())));
    }

    private FiberscopeImagePanelViewModel image() {
        return ((FiberscopeScreen) ReflectionHelpers.getField(((MainActivity) app).mainActivityViewModel,
                "fiberscopeScreen")).fiberscopeImagePanelViewModel;
    }

    /**
     * A frame of the stand-in's, analysed by analyse()'s own steps (allocateDirect(..).get in place of .array())
     * and left in the image panel as its frame callback leaves it.
     */
    private FiberResult analysedFrame(String name) throws Exception {
        byte[] png = Files.readAllBytes(new File(FRAMES, name).toPath());
        Bitmap frame = BitmapFactory.decodeByteArray(png, 0, png.length).copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        byte[] rgb = ImageProcessor.to3ByteRgb(pixels.array());
        ByteBuffer buffer = ByteBuffer.allocateDirect(rgb.length).put(rgb);
        FiberResult result = ReflectionHelpers.callStaticMethod(Class.forName(FiberAnalyser.class.getName() + "$Native"),
                "analyse", ClassParameter.from(ByteBuffer.class, buffer));
        buffer.rewind().get(rgb);
        Bitmap analysed = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        analysed.copyPixelsFromBuffer(ByteBuffer.wrap(ImageProcessor.to4ByteRgb(rgb)));
        result.resultBitmap = analysed;
        ReflectionHelpers.setField(image(), "mFiberResult", result);
        ReflectionHelpers.setField(image(), "mBitmapWithoutAnalize", frame);
        ReflectionHelpers.callInstanceMethod(image(), "addImageViewWithAnalize", ClassParameter.from(FiberResult.class, result));
        StartApp.idle();
        return result;
    }

    private String screen() {
        return Ui.screen(app);
    }
}
