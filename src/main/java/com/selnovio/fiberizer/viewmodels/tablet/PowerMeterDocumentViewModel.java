/*
 * Power meter viewer for documents, built with the base class flag set to true.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import android.app.Activity;

public class PowerMeterDocumentViewModel extends PowerMeterViewerAbstr {
	public PowerMeterDocumentViewModel(Activity activity) {
		super(activity, true);
	}

}
