/*
 * A Document that holds report PDF bytes. serialize and getData both return that array, accept
 * dispatches to the visitor's ReportDocument overload, and getMimeType reports MIME_TYPE.
 */
package com.selnovio.fiberizer.document;

import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Holds a PDF report as given, and serializes it as those bytes.
 */
public class ReportDocument extends Document {

    public static MimeType MIME_TYPE = MimeTypes.REPORT_FILE;
    public static MimeType MIME_TYPE_SOR = MimeTypes.SOR_REPORT_FILE;

    private byte[] pdf;

    public ReportDocument(byte[] pdf, Locator locator) {
        super(locator);
        // Null is rejected, but an empty array is accepted.
        ExceptionsUtils.throwIfArgumentIsNull(pdf, "pdf");
        this.pdf = pdf;
    }

    @Override
    public byte[] serialize() {
        // Returns the held array itself, so a caller that edits the result also changes what
        // getData returns.
        return pdf;
    }

    @Override
    public void accept(Visitor visitor) {
        // Calls the visit overload for ReportDocument, letting the visitor act on the concrete
        // type.
        visitor.visit(this);
    }

    public byte[] getData() {
        return pdf;
    }

    @Override
    public MimeType getMimeType() {
        return MIME_TYPE;
    }

}
