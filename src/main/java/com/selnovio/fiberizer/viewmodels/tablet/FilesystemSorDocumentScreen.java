/*
 * Screen that shows a trace panel beside the filesystem panel. It lets the owner jump the
 * filesystem view to a node given by URL, or reset that view to its root folder.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import android.app.Activity;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.DocumentScreenFilesystemViewModel;
import com.selnovio.fiberizer.viewmodels.TracePanelViewModel;
import com.selnovio.filesystem.cloudapi.AbstractEntity;
import com.selnovio.filesystem.locator.Locator;

public class FilesystemSorDocumentScreen extends SorDocumentScreen {

	private final DocumentScreenFilesystemViewModel filesystemViewModel;

	public FilesystemSorDocumentScreen(Activity activity,
			DocumentScreenFilesystemViewModel documentScreenFilesystemViewModel,
			TracePanelViewModel tracePanelVmodel) {
		super(activity, documentScreenFilesystemViewModel, R.layout.filesystem_panel,
				tracePanelVmodel);
		this.filesystemViewModel = documentScreenFilesystemViewModel;
	}

	public void showNodeForUrl(String url) {
		// The URL is parsed into a Locator and passed to the view model's emulateNodeClick, the
		// same entry a node click would use.
		Locator selectedNode = Locator.makeFromUrlWithIds(url);
		filesystemViewModel.emulateNodeClick(selectedNode);
	}

	public void showRootNode() {
		filesystemViewModel.showRootFolder();
		// Same rule as the report screen: copied nodes are cleared only when the first one is an
		// AbstractEntity.
		if(filesystemViewModel.CopiedNodes.size() !=0){
			if(filesystemViewModel.CopiedNodes.get(0) instanceof AbstractEntity)
				filesystemViewModel.CopiedNodes.clear();
		}
	}
}
