/*
 * Report document screen with the filesystem panel on its left, which can be reset to its root
 * folder.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.DocumentScreenFilesystemViewModel;
import com.selnovio.fiberizer.viewmodels.ReportPanelViewModel;
import com.selnovio.filesystem.cloudapi.AbstractEntity;

public class FilesystemReportDocumentScreen extends ReportDocumentScreen {

	private final DocumentScreenFilesystemViewModel filesystemViewModel;

	public FilesystemReportDocumentScreen(
			DocumentScreenFilesystemViewModel filesystemViewModel, ReportPanelViewModel model) {
		super(filesystemViewModel, R.layout.filesystem_panel, model);
		this.filesystemViewModel = filesystemViewModel;
	}

	public void showRootNode() {
		filesystemViewModel.showRootFolder();
		// Only the first copied node is checked: if it is an AbstractEntity, the whole list is
		// cleared; otherwise all copied nodes are kept.
		if(filesystemViewModel.CopiedNodes.size() !=0){
			if(filesystemViewModel.CopiedNodes.get(0) instanceof AbstractEntity)
				filesystemViewModel.CopiedNodes.clear();
		}
	}
}
