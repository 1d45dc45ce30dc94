/*
 * Groups the SOR results of a measurement, plus an optional link map, into one document addressed
 * by the selected document's locator. The constructor filters the given list and records which SOR
 * entry is current and whether the link map was the selection. Dirty state is delegated to the SOR
 * documents, and the aggregate itself cannot be serialized.
 */
package com.selnovio.fiberizer.document;

import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.SerializationException;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.locator.Locator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MeasResultsDocument extends Document {

    /**
     * Holds only SOR MIME entries, in input order. indexCurrentDocument indexes this filtered
     * list, not the input list.
     */
    private List<Document> sorDocumentList = new ArrayList<>();
    private int indexCurrentDocument;
    private boolean linkMapVisible = false;
    private Document linkMapDocument;
    private String linkMapNameForSaveAs;
    private String pdfNameForSaveAs;

    /**
     * Example: input [SOR, LMAP, SOR] with selectedPosition 2 keeps two SORs and sets the index to
     * 1, while selectedPosition 1 sets linkMapVisible and index 0. When several link maps are
     * passed, the last one is kept. selectedPosition must be valid in documentList, since its
     * locator is read first.
     */
    public MeasResultsDocument(List<Document> documentList, int selectedPosition) {
        super(documentList.get(selectedPosition).getLocator());
        sorDocumentList.clear();
        for (int i = 0; i < documentList.size(); i++) {
            Document document = documentList.get(i);

            if (document.getMimeType().equals(MimeTypes.SOR_FILE)) {
                sorDocumentList.add(document);
                if (i == selectedPosition)
                    setCurrentPositionSorDocument(sorDocumentList.size() - 1);
            }

            if (document.getMimeType().equals(MimeTypes.LMAP_FILE)) {
                if (i == selectedPosition) {
                    linkMapVisible = true;
                    setCurrentPositionSorDocument(0);
                }

                linkMapDocument = document;
            }
        }
    }

    /**
     * Stores the index without a range check; getCurrentSorDocument relies on it lying within the
     * SOR list.
     */
    public void setCurrentPositionSorDocument(int currentPositionSorDocument) {
        if (currentPositionSorDocument == 0)
            this.indexCurrentDocument = currentPositionSorDocument;
        else
            this.indexCurrentDocument = currentPositionSorDocument;
    }
    public int getCurrentPositionSorDocument() {
        return indexCurrentDocument;
    }
    public SorDocument getCurrentSorDocument() {
        // Returns null when the input held no SOR documents.
        return sorDocumentList.size() != 0 ? (SorDocument) sorDocumentList.get(indexCurrentDocument) : null;
    }
    public SorDocument getSorDocummentByIndex(int index) {
        return (SorDocument) sorDocumentList.get(index);
    }
    public int getSizeSorDocumentList() {
        return sorDocumentList.size();
    }
    public LinkMapDocument getLinkMapDocument() {
        return (LinkMapDocument) linkMapDocument;
    }
    public boolean isLinkMapVisible() {
        return linkMapVisible;
    }

    @Override
    public boolean isDirty() {
        for (Document document : sorDocumentList) {
            if (document.isDirty()) return true;
        }
        return false;
    }

    @Override
    public void setDirty(boolean dirty) {
        for (Document document : sorDocumentList) {
            document.setDirty(dirty);
        }
    }

    @Override
    public byte[] serialize() throws SerializationException {
        throw new UnsupportedOperationException("report document doesn't supports serialize");
    }
    @Override
    public MimeType getMimeType() {
        return null;
    }

    public void setLocator(String storageId, String path) {
        if (storageId.equals("cloudapi"))
            locator = Locator.makeFromPathWithIds("cloudapi", File.separator + path);
        else
            locator = Locator.makeFromPath("com-selnovio-filesystem-local", path);
    }

    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public String getLinkMapNameForSaveAs() {
        return linkMapNameForSaveAs;
    }

    public void setLinkMapNameForSaveAs(String linkMapNameForSaveAs) {
        this.linkMapNameForSaveAs = linkMapNameForSaveAs;
    }

    public String getPdfNameForSaveAs() {
        return pdfNameForSaveAs;
    }

    public void setPdfNameForSaveAs(String pdfNameForSaveAs) {
        this.pdfNameForSaveAs = pdfNameForSaveAs;
    }
}
