/*
 * Base for documents: it wraps a Locator that supplies URL, path, name and id, and tracks a dirty
 * flag whose changes are announced as broadcasts. Subclasses supply serialization, MIME type and
 * visitor dispatch.
 */
package com.selnovio.fiberizer.document;

import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.SerializationException;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Abstract document. Each specific document must extend this class.
 */
public abstract class Document {

    private boolean dirty;
    protected Locator locator;

    /**
     * Constructor
     * @param locator - locator of document
     */
    public Document(Locator locator) {
        // A null locator is rejected up front, since the getters delegate to it.
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
        this.locator = locator;
        this.dirty = false;
    }

    public Document(String urlWithIds) {
        this(Locator.makeFromUrlWithIds(urlWithIds));
    }

    /**
     * Return serialize documen to the byte array
     * @return bytes array
     */
    public abstract byte[] serialize() throws SerializationException;

    public abstract MimeType getMimeType();

    /**
     * Broadcasts only on a real change. False to true sends FileModified, true to false sends
     * FileCommitedOrReverted, and setting the same value again sends nothing.
     */
    public void setDirty(boolean dirty) {
        if (this.dirty == dirty) return;
        this.dirty = dirty;

        if (dirty)
            BroadcastCommands.FileModified.send(this, getUrlWithIds());
        else
            BroadcastCommands.FileCommitedOrReverted.send(this, getUrlWithIds());
    }

    public String getUrlWithIds() {
        return locator.toStringWithIds();
    }

    public String getScheme() {
        return locator.getScheme();
    }


    /**
     * Always yields one FileModified broadcast. It is sent directly when already dirty; otherwise
     * it comes via setDirty(true), which also raises the flag.
     */
    public void notifyModified() {
        if (dirty)
            BroadcastCommands.FileModified.send(this, getUrlWithIds());
        else
            setDirty(true);
    }

    public boolean isDirty() {
        return dirty;
    }

    public abstract void accept(Visitor visitor);

    public String getPathWithIds() {
        return locator.getPath().toStringWithIds();
    }

    public String getName() { return locator.getName();}

    public String getNameWithoutExtension() {
        return locator.getNameWithoutExtension();
    }

    public void setName(String name){

        // The broadcast carries the name read back from the locator after the change.
        locator.setName(name);
        BroadcastCommands.FileNameModified.send(this, locator.getName());
    }

    public String getId(){ return locator.getId();}

    public Locator getLocator() {
        return locator;
    }

}
