/*
 * Screen pairing the filesystem panel with the power meter document viewer. Replacing the document
 * is forwarded to that viewer's view model, kept in its own field for this.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.PowerMeterDocument;
import com.selnovio.fiberizer.viewmodels.FilesystemViewModel;

public class PowerMeterDocumentScreen extends Screen {
	private PowerMeterDocumentViewModel powerMeterDocumentViewModel;

    public PowerMeterDocumentScreen(
			FilesystemViewModel leftVm,
			PowerMeterDocumentViewModel rightVm) {
        super(leftVm, R.layout.filesystem_panel, rightVm, R.layout.power_meter_viewer_document);
		this.powerMeterDocumentViewModel = rightVm;
    }

    public void replace(PowerMeterDocument pm) {
		powerMeterDocumentViewModel.replace(pm);
	}
}
