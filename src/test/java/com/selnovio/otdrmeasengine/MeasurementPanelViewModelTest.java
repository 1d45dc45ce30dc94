package com.selnovio.otdrmeasengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.viewmodels.CommonToolbarViewModel;
import com.selnovio.fiberizer.viewmodels.TracePanelViewModel;
import com.selnovio.fiberizer.viewmodels.measurement.MeasurementPanelViewModel;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.utils.common.BluetoothManager;
import com.selnovio.utils.common.BroadcastReceiversManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import gueei.binding.Binder;

/** The measurement panel and the trace panel joined as the main activity joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasurementPanelViewModelTest {

    @After
    public void tearDown() throws Exception {
        OtdrMeasEngine.disconnectOtdr();
        OtdrMeasEngine.reinitIITLibrary();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void runMeasuresAtTheIpDialogsAddressAndOpensTheAnalysedTraces() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OtdrMeasEngine.prepare(activity);
        OtdrMeasEngine.load(activity);
        activity.getSharedPreferences(MeasurementPanelViewModel.class.getName(), Context.MODE_PRIVATE).edit()
                .putBoolean("IS_IP_PARAMETERS_STORED_PARAM", true)
                .putString("IP_PARAMETERS_ADDRESS_PARAM", "127.0.0.1")
                .putInt("IP_PARAMETERS_PORT_PARAM", 1500).commit();
        new TracePanelViewModel(activity, null, new CommonToolbarViewModel(activity, null));
        MeasurementPanelViewModel panel = new MeasurementPanelViewModel(activity, null,
                new BluetoothManager(new BroadcastReceiversManager(activity)));
        activity.setContentView(Binder.bindView(activity, Binder.inflateView(activity, R.layout.measurement_panel, null, false), panel));
        panel.restorePreferences(activity);

        panel.ConnectionTypePosition.set(MeasurementPanelViewModel.ConnectionType.WIFI.getPosition());
        panel.Connect.Invoke(null);
        waitFor(() -> panel.IsConnected.get() && !panel.isBlockInteraction());
        assertEquals("(OTDR SimBox 10417)", panel.OtdrName.get());
        assertEquals(3, panel.Wavelengths.size());

        panel.MeasurementTimeSelectedPosition.set(0); // 00:03 for each of 1310 and 1550 (one port)
        panel.Run.Invoke(activity.findViewById(R.id.run));
        waitFor(() -> Application.current().getDocumentsList().getCurrentDocument() instanceof MeasResultsDocument
                && !panel.IsMeasuring.get());

        MeasResultsDocument result = (MeasResultsDocument) Application.current().getDocumentsList().getCurrentDocument();
        assertEquals(2, result.getSizeSorDocumentList());
        SorHandle at1310 = result.getSorDocummentByIndex(0).getSorHandle(), at1550 = result.getSorDocummentByIndex(1).getSorHandle();
        assertEquals(1550, SorInfo.getNominalWavelength(at1550), 0);
        assertEquals(5, SorInfo.getEventsCount(at1550)); // the bend at 6.1 km loses 0.55 dB at 1550 nm
        assertEquals(4, SorInfo.getEventsCount(at1310)); // and too little at 1310 nm to be an event
        assertEquals(9.4, SorInfo.getLength(at1310), 0.01);
    }
}
