package com.selnovio.powermeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlockerWrapper;
import com.selnovio.fiberizer.activities.DialogDateAsker;
import com.selnovio.fiberizer.viewmodels.PowerMeterItemChild;
import com.selnovio.fiberizer.viewmodels.powermeter.PowermeterMeasurementPanelViewModel;
import com.selnovio.fiberizer.viewmodels.powermeter.PowermeterMeasurementResultViewModel;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.utils.common.BluetoothManager;
import com.selnovio.utils.common.BroadcastReceiversManager;
import com.selnovio.utils.common.ContextUtils;
import com.selnovio.utils.observer.Subscription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import gueei.binding.Binder;
import stubs.usb.Fx80UsbStandIn;
import stubs.usb.UpmStandIn;

/**
 * The power meter screen as the app joins it: the panel, the result panel bound into the activity,
 * the broadcasts between them and OpmParser, against the UPM-100 and FX80 stand-ins: the rules the
 * power-meter jobs rest on (the jobs themselves run from the start in fiberizer.meters.PowerMeterJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PowerMeterScreenTest {
    private Activity activity;
    private PowermeterMeasurementPanelViewModel panel;
    private PowermeterMeasurementResultViewModel result;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Application.current().prepareDataFolder();
        panel = new PowermeterMeasurementPanelViewModel(activity, new BluetoothManager(new BroadcastReceiversManager(activity)),
                new UserInteractionBlockerWrapper(), new DialogDateAsker(activity));
        result = new PowermeterMeasurementResultViewModel(activity);
        activity.setContentView(Binder.bindView(activity,
                Binder.inflateView(activity, R.layout.powermeter_measurement_result, null, false), result));
        result.restoreExpandedForTable();
    }

    @After
    public void tearDown() throws Exception {
        // The broadcasts are app-wide: this screen's view models leave them with the test.
        panel.subscriptions.unsubscribeAll();
        result.subscriptions.unsubscribeAll();
        panel.DisconnectCommand.Invoke(null);
        Thread.sleep(600); // the poll loop ends
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The meter plugged in: MainActivity sends PowerMeterUsbAttach for a device its OPM filter matches. */
    private UpmStandIn plugInUpm() throws InterruptedException {
        UpmStandIn meter = UpmStandIn.plugIn(activity);
        BroadcastCommands.PowerMeterUsbAttach.send(this);
        waitFor(panel.IsConnected::get);
        assertEquals("UPM-100", panel.ConnectedDevice.get());
        return meter;
    }

    private void showReading(UpmStandIn meter, double dBm, String shown) throws InterruptedException {
        meter.setLight(dBm);
        waitFor(() -> shown.equals(result.MainInfo.get()));
    }

    private ExpandableListAdapter table() {
        return ((ExpandableListView) activity.findViewById(R.id.elv_power_meter)).getExpandableListAdapter();
    }

    /** In dB a saved reading is the loss against the reference, kept with it (here in the unsaved results). */
    @Test
    public void aLossSavedInDbCarriesItsReference() throws Exception {
        UpmStandIn meter = plugInUpm();
        showReading(meter, -12.0, "-12.00dBm");
        panel.SetRefLevelCommand.Invoke(null);
        panel.ChangeUnitCommand.Invoke(null);
        showReading(meter, -15.5, "-3.50dB");
        panel.SaveResultCommand.Invoke(null);
        assertEquals(1, table().getGroupCount());
        PowerMeterItemChild row = (PowerMeterItemChild) table().getChild(0, 0);
        assertEquals("-3.50", row.ILPowerMeterItem.get());
        assertEquals("-12.00", row.REFPowerMeterItem.get());
    }

    /** Both bounds are strict: a reading on either edge fails (red), just inside passes (green). */
    @Test
    public void passAndFailAtTheMinAndMaxEdges() throws Exception {
        UpmStandIn meter = plugInUpm();
        panel.ThresholdChecked.set(true);
        panel.ThresholdMin.set("-30.4");
        panel.ThresholdMax.set("-20.3");
        double[] light = {-30.4, -30.39, -20.31, -20.3, -40};
        String[] shown = {"-30.40dBm", "-30.39dBm", "-20.31dBm", "-20.30dBm", "-40.00dBm"};
        int[] colour = {Color.RED, Color.GREEN, Color.GREEN, Color.RED, Color.RED};
        for (int i = 0; i < light.length; i++) {
            showReading(meter, light[i], shown[i]);
            assertEquals(shown[i], colour[i], (int) result.MainInfoColor.get());
        }
        panel.ThresholdChecked.set(false);
        showReading(meter, -41, "-41.00dBm");
        assertEquals(Color.WHITE, (int) result.MainInfoColor.get());
    }

    @Test
    public void aDownloadOverADateRangeWithNoResultsAddsNone() throws Exception {
        // Connect waits for the measurement engine, as the panel's Connect does.
        OtdrMeasEngine.prepare(activity.getApplication());
        OtdrMeasEngine.load(activity.getApplication());
        // The engine keeps the folders of the first test that prepared it; this test's log folder, as preparing makes it.
        new ContextUtils(activity.getApplication()).getLogDir().mkdirs();
        Fx80UsbStandIn.plugIn(activity);
        panel.IsUsbSelected.set(true);
        panel.IsUsbSelectedChange.Invoke(null);
        panel.ConnectCommand.Invoke(null);
        waitFor(panel.IsConnected::get);
        assertTrue(panel.IsDownloadResults.get());
        waitFor(() -> result.MainInfo.get().endsWith("dBm"));
        panel.WavelengthSelectedPosition.set(2); // on to 1310 nm: the meter keeps its 850 nm reading

        List<String> downloads = new ArrayList<>();
        Subscription subscription = BroadcastCommands.PowermeterDownloadResults.subscribe(
                (name, sender, bundle) -> downloads.add(bundle.getString(BroadcastCommands.PowermeterDownloadResults.RESULTS)));
        panel.DateDownloadResultsChecked.set(true);
        panel.DateDownloadResultsCommand.Invoke(null);
        Calendar day = Calendar.getInstance();
        day.set(2016, Calendar.MARCH, 1, 0, 0, 0);
        Application.current().getStorageProvider().providePowerMeterStorage().saveDownloadFromDate(day.getTimeInMillis());
        day.set(2016, Calendar.MARCH, 31, 23, 59, 59);
        Application.current().getStorageProvider().providePowerMeterStorage().saveDownloadToDate(day.getTimeInMillis());
        panel.DownloadResultsCommand.Invoke(null);
        waitFor(() -> downloads.size() == 1);
        assertEquals(0, OpmParser.jsonToModel(downloads.get(0)).tables.size());
        assertEquals(0, table().getGroupCount());
        subscription.unsubscribe();
    }
}
