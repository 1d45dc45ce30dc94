package com.selnovio.fiberizer.viewmodels.tablet;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.ReportDocument;
import com.selnovio.fiberizer.viewmodels.ReportPanelViewModel;

/**
 * Base for screens that show a report document in the right panel; the left panel is the
 * subclass's own.
 */
public abstract class ReportDocumentScreen extends Screen {
    private final ReportPanelViewModel reportPanelViewModel;

    protected ReportDocumentScreen(Object leftVm, int leftLayoutId, ReportPanelViewModel rightVm) {
        super(leftVm, leftLayoutId, rightVm, R.layout.report_panel);
        this.reportPanelViewModel = rightVm;
    }

    public void replaceDocument(ReportDocument document) {
        reportPanelViewModel.replaceDocument(document);
    }
}
