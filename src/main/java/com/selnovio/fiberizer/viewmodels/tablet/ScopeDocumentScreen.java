package com.selnovio.fiberizer.viewmodels.tablet;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.ScopeDocument;
import com.selnovio.fiberizer.viewmodels.FilesystemViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.ScopePanelViewModel;

/**
 * Filesystem panel on the left and the stored fiberscope image on the right. replaceDocument
 * forwards each document to the right view model.
 */
public class ScopeDocumentScreen extends Screen {
    private final ScopePanelViewModel scopePanelViewModel;

    public ScopeDocumentScreen(FilesystemViewModel leftVm, ScopePanelViewModel rightVm) {
        super(leftVm, R.layout.filesystem_panel, rightVm, R.layout.scope_panel);
        this.scopePanelViewModel = rightVm;
    }

    public void replaceDocument(ScopeDocument document) {
        scopePanelViewModel.replaceDocument(document);
    }
}
