/*
 * Holds the app's single current Document and informs weakly held DocumentSelectionObservers each
 * time a non-null document is selected. A DocumentsFactory builds documents either from raw bytes
 * plus a Locator and MimeType or from a list of measurement documents. All the set-methods end in
 * setCurrentDocument, and only setCurrentDocument and notifyAboutDocumentPresenceIfRequired
 * trigger notification.
 */
package com.selnovio.fiberizer;

import com.selnovio.fiberizer.document.Document;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.observer.Subscription;
import com.selnovio.utils.observer.WeakObservable;

import java.util.List;

public final class DocumentsList implements DocumentsSelector
{
    /**
     * Observers are held weakly, so a subscriber that nothing else references stops getting
     * selection events without unsubscribing.
     */
    private final WeakObservable<DocumentSelectionObserver> weakObservable;
    private final DocumentsFactory documentsFactory;
    private final int DEFAULT_MEASURE_DOCUMENT_POSITION = 0;

    /**
     * Null until the first set, and setCurrentDocument can put it back to null.
     */
    private Document currentDocument;

    public DocumentsList()
    {
        weakObservable = new WeakObservable<>();
        documentsFactory = new DocumentsFactory();
    }

    public Document getCurrentDocument()
    {
        return currentDocument;
    }

    /**
     * Locator.makeFromUrlWithIds parses the string path, then the call delegates to the Locator
     * overload.
     */
    public void deserializeAndSetCurrentDocument(byte[] documentData, String pathToDocument, MimeType type) throws DeserializationException
    {
        deserializeAndSetCurrentDocument(documentData, Locator.makeFromUrlWithIds(pathToDocument), type);
    }

    public void deserializeAndSetCurrentDocument(byte[] documentData,
                                                  Locator pathToDocument,
                                                  MimeType type) throws DeserializationException
    {
        Document document = makeDocument(documentData, pathToDocument, type);

        // A null result from the factory leaves the previous current document in place and sends
        // no notification.
        if (document != null)
        {
            setCurrentDocument(document);
        }
    }

    public Document makeDocument(byte[] documentData,
                                          String pathToDocument,
                                          MimeType type) throws DeserializationException
    {
        return documentsFactory.makeDocument(documentData, Locator.makeFromUrlWithIds(pathToDocument), type);
    }

    public Document makeDocument(byte[] documentData,
                                 Locator urlToDocument,
                                 MimeType type) throws DeserializationException
    {
        return documentsFactory.makeDocument(documentData, urlToDocument, type);
    }

    /**
     * Works like setMeasResultsDocument, except the combined document is flagged dirty before
     * observers see it.
     */
    public void setMeasResultsDocumentAfterMeasure(List<Document> measResultsDocument,
                                                   final int selectedRefChannelIndex) throws DeserializationException
    {
        Document reflectable = documentsFactory.makeMeasResultDocument(measResultsDocument, selectedRefChannelIndex);
        reflectable.setDirty(true);

        setCurrentDocument(reflectable);
    }

    public void setMeasResultsDocument(List<Document> measResultsDocument, final int selectedRefChannelIndex) throws DeserializationException
    {
        setCurrentDocument(documentsFactory.makeMeasResultDocument(measResultsDocument, selectedRefChannelIndex));
    }

    /**
     * Setting null clears the current document silently, because only non-null documents are
     * announced.
     */
    public void setCurrentDocument(Document document)
    {
        currentDocument = document;

        if (currentDocument != null)
        {
            notifyDocumentSelectionObservers(currentDocument);
        }
    }

    @Override
    public Subscription weakSubscribeToDocumentSelection(DocumentSelectionObserver documentSelectionObserver)
    {
        return weakObservable.weakSubscribe(documentSelectionObserver);
    }

    /**
     * Re-announces the current document, so an observer that subscribed after the selection can
     * catch up. Does nothing while no document is set.
     */
    public void notifyAboutDocumentPresenceIfRequired()
    {
        if(currentDocument != null)
        {
            notifyDocumentSelectionObservers(currentDocument);
        }
    }

    private void notifyDocumentSelectionObservers(final Document newDocument)
    {
        weakObservable.forEachObserver(new WeakObservable.ForEachCallback<DocumentSelectionObserver>()
        {
            @Override
            public void onIteration(DocumentSelectionObserver observer)
            {
                observer.onNewDocumentSelected(newDocument);
            }
        });
    }
}
