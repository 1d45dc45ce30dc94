package com.selnovio.fiberscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlockerWrapper;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopeImagePanelViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopePanelViewModel;
import com.selnovio.fiberscope.helpers.InfoParser;
import com.selnovio.fiberscope.helpers.ScopeInfo;
import com.selnovio.fiberscope.wifi.WifiMonitor;
import com.selnovio.utils.observer.Subscriptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.scope.UsbScopeStandIn;
import stubs.scope.WifiDongleStandIn;

/**
 * The fiberscope screen's two view models, joined as MainActivity joins them, against the USB camera
 * and Wi-Fi dongle stand-ins: the rules the scope jobs rest on (the jobs themselves run from the start in
 * fiberizer.meters.ScopeJobsTest). The Wi-Fi dongle is held frozen by its probe button, as no live frame can
 * be analysed on a desktop JVM.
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
