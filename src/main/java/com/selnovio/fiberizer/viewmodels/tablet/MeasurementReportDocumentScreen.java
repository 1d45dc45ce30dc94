/*
 * Report document screen with the measurement panel on its left. MainActivityViewModel shows it
 * for reports with the measurement scheme.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.ReportPanelViewModel;
import com.selnovio.fiberizer.viewmodels.measurement.MeasurementPanelViewModel;

public class MeasurementReportDocumentScreen extends ReportDocumentScreen {

    public MeasurementReportDocumentScreen(MeasurementPanelViewModel leftVm,
                                           ReportPanelViewModel rightVm) {
        super(leftVm, R.layout.measurement_panel, rightVm);
    }

}
