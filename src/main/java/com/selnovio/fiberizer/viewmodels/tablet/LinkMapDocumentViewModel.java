/*
 * Holds the link map shown in the viewer panel and rebuilds its views. Replacing stores a new
 * document and its name, restoring redraws the stored one, and both go through the private method
 * that regenerates the view tree.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.LinkMapDocument;
import com.selnovio.linkmap.LinkMapViewGenerator;

import gueei.binding.observables.StringObservable;

public class LinkMapDocumentViewModel {
	private LinkMapDocument document;

	public final StringObservable NameDocument = new StringObservable();

	void replaceDocument(Activity activity, LinkMapDocument doc) {
		this.document = doc;
		NameDocument.set(doc.getNameWithoutExtension());
		// restore is false for a new document; restoreDocument passes true, and the flag goes to
		// the generator.
		replaceDocument(activity, false);
	}

	void restoreDocument(Activity activity) {
		replaceDocument(activity, true);
	}

	private void replaceDocument(Activity activity, boolean restore) {
		// Until a document has been set, restoring draws nothing.
		if (document != null) {
			LinearLayout container = (LinearLayout) activity.findViewById(
					R.id.ll_linkmap_viewer_container);
			ScrollView parent = (ScrollView) container.getParent();
			// Scroll to the top and remove the old views first, so the new link map starts at the
			// top and does not stack under the previous one.
			parent.scrollTo(0, 0);
			container.removeAllViews();
			LinkMapViewGenerator generator = new LinkMapViewGenerator();
			View linkMapView = generator.generateLinkMapView(activity, document.getData(), restore);
			container.addView(linkMapView);
		}
	}
}
