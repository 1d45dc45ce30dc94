/*
 * Screen with the filesystem panel on the left and a link map viewer on the right; replacing the
 * shown link map is forwarded to the right-hand view model.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import android.app.Activity;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.LinkMapDocument;
import com.selnovio.fiberizer.viewmodels.FilesystemViewModel;

public class LinkMapDocumentScreen extends Screen {

	/**
	 * Kept with its own type so replace can reach it without a cast.
	 */
	private LinkMapDocumentViewModel linkMapDocumentViewModel;

	public LinkMapDocumentScreen(FilesystemViewModel leftVm, LinkMapDocumentViewModel rightVm) {
		super(leftVm, R.layout.filesystem_panel, rightVm, R.layout.link_map_viewer_panel);
		linkMapDocumentViewModel = rightVm;
	}

	public void replace(Activity activity, LinkMapDocument doc) {
		linkMapDocumentViewModel.replaceDocument(activity, doc);
	}
}
