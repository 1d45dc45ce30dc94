package com.selnovio.fiberizer;

import com.selnovio.fiberizer.document.Document;
import com.selnovio.utils.observer.Subscription;

/**
 * Tells observers which document became the current one.
 */
public interface DocumentsSelector {

    /**
     * The observer is held weakly: it is notified while the returned Subscription is referenced
     * and not unsubscribed.
     */
    Subscription weakSubscribeToDocumentSelection(DocumentSelectionObserver documentSelectionObserver);

    interface DocumentSelectionObserver {
        void onNewDocumentSelected(Document document);
    }

}
