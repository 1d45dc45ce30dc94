package com.selnovio.fiberscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;
import android.view.View;

import com.selnovio.fiberanalyser.FiberAnalyser;
import com.selnovio.fiberanalyser.FiberResult;
import com.selnovio.fiberanalyser.FiberTable;
import com.selnovio.fiberanalyser.model.AnalysisParam;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlockerWrapper;
import com.selnovio.fiberizer.document.ScopeDocument;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopeImagePanelViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopePanelViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.ScopePanelViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.ScopeSettingViewModel;
import com.selnovio.fiberscope.helpers.InfoParser;
import com.selnovio.fiberscope.helpers.ScopeInfo;
import com.selnovio.fiberscope.wifi.WifiMonitor;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.observer.Subscriptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.scope.UsbScopeStandIn;
import stubs.scope.WifiDongleStandIn;

/**
 * The fiberscope screen's two view models, joined as MainActivity joins them, against the USB camera
 * and Wi-Fi dongle stand-ins. FiberAnalyser.analyse can't run on a desktop JVM (its
 * ByteBuffer.allocateDirect(..).array() throws), so a live frame is followed up to the image panel's
 * frame callback, and the Wi-Fi dongle is held frozen by its probe button.
 */
@RunWith(RobolectricTestRunner.class)
public class FiberscopeTest {
    private static final File FRAMES = new File("stubs/scope/frames");

    private Activity activity;
    private FiberscopeImagePanelViewModel image;
    private FiberscopePanelViewModel panel;
    private WifiDongleStandIn dongle;

    @Before
    public void openFiberscopeScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        image = new FiberscopeImagePanelViewModel(activity);
        panel = new FiberscopePanelViewModel(activity, new UserInteractionBlockerWrapper(),
                image.mOnDeviceConnectListener, image.mOnWifiDeviceConnectListener);
        image.setFiberscopePanel(panel);
    }

    @After
    public void disconnect() throws Exception {
        if (panel.IsConnected.get()) {
            panel.DisconnectScope.Invoke(null);
        }
        if (dongle != null) {
            dongle.close();
        }
        idleFor(300);
        // the screen goes with the test: no later broadcast reaches this panel
        ((Subscriptions) ReflectionHelpers.getField(panel, "subscriptions")).unsubscribeAll();
    }

    @Test
    public void usbFrameReachesImagePanelAtTheScopesSize() {
        UsbScopeStandIn.plugIn(activity, 0x0ac8, 0x3420);
        AtomicReference<byte[]> frame = captureFrames();

        panel.ConnectScope.Invoke(null);
        await(() -> frame.get() != null);

        assertEquals(ScopeInfo.Scope.FST_LIGTEL_CHN_200, InfoParser.Info.scope);
        assertEquals(320 * 240 * 4, frame.get().length);
        // the cladding disc is bright in the middle of the frame, the surround dark
        int centre = (120 * 320 + 160) * 4;
        assertTrue((frame.get()[centre] & 0xFF) > 150);
        assertTrue((frame.get()[0] & 0xFF) < 60);
        assertTrue(panel.IsConnected.get());
        assertEquals(View.VISIBLE, (int) image.GetImageEnabled.get());
    }

    @Test
    public void probeButtonFreezesTheUsbPicture() {
        // a DI2000, which the panel opens, previews, closes and opens again
        UsbScopeStandIn.plugIn(activity, 0x2aad, 0x6503);
        AtomicReference<byte[]> frame = captureFrames();
        panel.ConnectScope.Invoke(null);
        await(() -> frame.get() != null);
        assertEquals(640 * 480 * 4, frame.get().length);
        assertTrue(image.StateFreeze.get());

        await(() -> {
            UsbDeviceConnection connection =
                    ReflectionHelpers.getField(image.mOnDeviceConnectListener, "usbDeviceConnection");
            try {
                UsbScopeStandIn.pressButton(connection);
                return true;
            } catch (RuntimeException notReadingYet) {
                return false;
            }
        });
        await(() -> !image.StateFreeze.get());
        assertEquals(View.VISIBLE, (int) image.SaveButtonVisibility.get());
        assertEquals(View.VISIBLE, (int) image.TableToggleButtonVisible.get());
    }

    @Test
    public void savedJpegReadsBackItsTable() throws Exception {
        // What analyse() leaves behind for a frozen frame of a failing end face.
        byte[] png = Files.readAllBytes(new File(FRAMES, "endface_defects.png").toPath());
        Bitmap frame = BitmapFactory.decodeByteArray(png, 0, png.length).copy(Bitmap.Config.ARGB_8888, false);
        FiberResult result = new FiberResult();
        result.conclusion = FiberResult.Conclusion.FAIL;
        result.scope = FiberResult.FiberScope.LIGTEL_CHN_200;
        result.analysisParam = 1; // the first IEC profile
        result.bDefectSignificantCount = 6;
        result.resultBitmap = frame.copy(Bitmap.Config.ARGB_8888, true);
        ReflectionHelpers.setField(image, "mFiberResult", result);
        ReflectionHelpers.setField(image, "mBitmapWithoutAnalize", frame);

        // the bytes Save and Save As hand to the document helper
        byte[] jpeg = ReflectionHelpers.callInstanceMethod(image, "getDataFromImage");
        ScopePanelViewModel viewer = new ScopePanelViewModel(activity);
        viewer.replaceDocument(new ScopeDocument(jpeg,
                Locator.makeFromPath("com-selnovio-filesystem-local", "/scope/F12.jpg")));

        FiberTable expected = FiberAnalyser.getDataForTableFromResult(result);
        assertEquals("F12", viewer.Name.get());
        assertEquals("FAIL", viewer.TableTitleText.get());
        assertEquals(image.TableTitleText.get(), viewer.TableTitleText.get());
        assertEquals(activity.getColor(R.color.red_scope_text_color), (int) viewer.TableTitleColor.get());
        Drawable.ConstantState ok = activity.getDrawable(R.drawable.scope_ok).getConstantState();
        Drawable.ConstantState error = activity.getDrawable(R.drawable.scope_error).getConstantState();
        assertEquals(error, ((Drawable) viewer.TableTitleStatus.get()).getConstantState());
        assertEquals(ok, ((Drawable) viewer.TableTitle1.get()).getConstantState());
        assertEquals(error, ((Drawable) viewer.TableTitle2.get()).getConstantState());
        assertEquals(expected.isDContactPass ? ok : error, ((Drawable) viewer.TableTitle4.get()).getConstantState());
        // the saved picture is the analysed and the raw frame side by side
        Bitmap saved = (Bitmap) viewer.Image.get();
        assertEquals(2 * 320, saved.getWidth());
        assertEquals(240, saved.getHeight());
    }

    @Test
    public void unknownScopeIds() throws Exception {
        // USB: the device filter, which lists the scope table's ids, doesn't offer it
        UsbScopeStandIn.plugIn(activity, 0x1234, 0x5678);
        panel.ConnectScope.Invoke(null);
        idleFor(300);
        assertFalse(panel.IsConnected.get());
        assertEquals(View.GONE, (int) image.GetImageEnabled.get());

        // Wi-Fi: InfoParser takes an id it doesn't know for a DI2000
        dongle = startDongle(0, "1234", "5678");
        selectWifi();
        panel.ConnectScope.Invoke(null);
        await(() -> panel.IsConnected.get());
        assertEquals(ScopeInfo.Scope.FST_LIGTEL_DI2000, InfoParser.Info.scope);
        assertEquals(640, (int) InfoParser.Info.size.first);
        assertEquals(480, (int) InfoParser.Info.size.second);
    }

    @Test
    public void droppedWifiLinkReconnectsOnResume() throws Exception {
        dongle = startDongle(0, "2aad", "6503");
        selectWifi();
        panel.ConnectScope.Invoke(null);
        // the dongle's probe button, held since before the app connected, freezes the first START
        await(() -> panel.IsConnected.get() && !image.StateFreeze.get());
        assertEquals(activity.getString(R.string.wifi_dongle_ver) + 5, panel.WifiDongleVer.get());

        int port = dongle.getPort();
        dongle.close();
        await(() -> !panel.IsConnected.get());
        idleFor(300);
        assertEquals("", panel.WifiDongleVer.get());
        assertEquals(View.GONE, (int) image.GetImageEnabled.get());

        dongle = startDongle(port, "2aad", "6503");
        BroadcastCommands.OnResume.send(activity);
        await(() -> panel.IsConnected.get());
        assertEquals(activity.getString(R.string.wifi_dongle_ver) + 5, panel.WifiDongleVer.get());
        assertEquals(View.VISIBLE, (int) image.GetImageEnabled.get());
    }

    @Test
    public void customProfilesReachTheFiberscopePanel() {
        AnalysisParam lab = new AnalysisParam("LAB", "Lab single-mode", false, false,
                AnalysisParam.Limits.getSingleModeAnalysisLimits());
        Application.current().getStorageProvider().provideScopeStorage()
                .saveCustomAnalysisParamList(Collections.singletonList(lab));
        try {
            // built after the fiberscope screen, as MainActivity builds the settings
            ScopeSettingViewModel settings = new ScopeSettingViewModel(activity);
            assertEquals(1, settings.AnalysisProfiles.size());
            assertEquals(5, panel.AnalyseParamsMode.size());
            assertEquals("LAB", panel.AnalyseParamsMode.get(4).Value.get());
        } finally {
            FiberAnalyser.setCustomAnalysisParamList(Collections.emptyList());
        }
    }

    private WifiDongleStandIn startDongle(int port, String vendor, String product) throws Exception {
        WifiDongleStandIn started = new WifiDongleStandIn(port, vendor, product, 640, 480, 5, FRAMES);
        // held frozen, so no live frame needs analyse()
        started.pressButton();
        activity.getSharedPreferences(WifiMonitor.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(WifiMonitor.KEY_HOST, "127.0.0.1").putInt(WifiMonitor.KEY_PORT, started.getPort()).apply();
        return started;
    }

    private void selectWifi() {
        panel.IsIpSelected.set(true);
        panel.IsIpSelectedChange.Invoke(null);
    }

    /** Frames the camera hands the image panel, kept before the panel analyses them. */
    private AtomicReference<byte[]> captureFrames() {
        AtomicReference<byte[]> captured = new AtomicReference<>();
        IFrameCallback panelCallback = ReflectionHelpers.getField(image, "iFrameCallback");
        ReflectionHelpers.setField(image, "iFrameCallback", (IFrameCallback) frame -> {
            byte[] bytes = new byte[frame.remaining()];
            frame.duplicate().get(bytes);
            captured.compareAndSet(null, bytes);
            panelCallback.onFrame(frame);
        });
        return captured;
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }
}
