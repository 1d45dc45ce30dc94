/*
 * Trace document screen with the measurement panel on its left. MainActivityViewModel uses it
 * whenever the measurement report screen does not apply.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import android.app.Activity;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.TracePanelViewModel;
import com.selnovio.fiberizer.viewmodels.measurement.MeasurementPanelViewModel;

public class MeasurementSorDocumentScreen extends SorDocumentScreen {

    public MeasurementSorDocumentScreen(Activity mainActivity, MeasurementPanelViewModel leftVm,
                                        TracePanelViewModel rightVm) {
        super(mainActivity, leftVm, R.layout.measurement_panel, rightVm);
    }
}
