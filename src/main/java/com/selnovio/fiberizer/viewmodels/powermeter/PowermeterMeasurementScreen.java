package com.selnovio.fiberizer.viewmodels.powermeter;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.tablet.Screen;

/**
 * Power meter controls on the left and the measured results table on the right.
 */
public class PowermeterMeasurementScreen extends Screen {

    public PowermeterMeasurementScreen(PowermeterMeasurementPanelViewModel leftVm,
                                       PowermeterMeasurementResultViewModel rightVm) {
        super(leftVm, R.layout.powermeter_measurement_panel, rightVm, R.layout.powermeter_measurement_result);
    }
}
