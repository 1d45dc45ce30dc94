/*
 * A Document that holds scope JPEG bytes. serialize and getData both return that array, accept
 * dispatches to the visitor's ScopeDocument overload, and getMimeType reports MIME_TYPE.
 */
package com.selnovio.fiberizer.document;

import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Holds a fiber scope picture (JPEG bytes) as given, and serializes it as those bytes.
 */
public class ScopeDocument extends Document {

    public static MimeType MIME_TYPE = MimeTypes.SCOPE_FILE;

    private byte[] jpeg;

    public ScopeDocument(byte[] jpeg, Locator locator) {
        super(locator);
        // Null is rejected, but an empty array is accepted.
        ExceptionsUtils.throwIfArgumentIsNull(jpeg, "jpeg");
        this.jpeg = jpeg;
    }

    @Override
    public byte[] serialize() {
        // Returns the held array itself, so a caller that edits the result also changes what
        // getData returns.
        return jpeg;
    }

    @Override
    public void accept(Visitor visitor) {
        // Calls the visit overload for ScopeDocument, letting the visitor act on the concrete
        // type.
        visitor.visit(this);
    }

    public byte[] getData() {
        return jpeg;
    }

    @Override
    public MimeType getMimeType() {
        return MIME_TYPE;
    }

}
