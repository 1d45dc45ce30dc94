package com.selnovio.fiberizer.viewmodels;

import com.selnovio.fiberizer.document.ReportDocument;

import gueei.binding.observables.ObjectObservable;
import gueei.binding.observables.StringObservable;

/**
 * Right panel of the report document screens: the name of the report and its PDF bytes, which the
 * PDF view shows.
 */
public class ReportPanelViewModel {
    public final StringObservable Name = new StringObservable();
    public final ObjectObservable PdfBuffer = new ObjectObservable(null);

    public void replaceDocument(ReportDocument document) {
        Name.set(document.getNameWithoutExtension());
        PdfBuffer.set(document.getData());
    }
}
