/*
 * Turns raw file bytes into Document objects, picking the parser by MIME type, and wraps a list of
 * documents into a measurement-results document. Parse failures in SOR and powermeter data come
 * back as DeserializationException. Any MIME type the factory does not know raises
 * IllegalArgumentException.
 */
package com.selnovio.fiberizer;

import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.document.LinkMapDocument;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.document.PowerMeterDocument;
import com.selnovio.fiberizer.document.ReportDocument;
import com.selnovio.fiberizer.document.ScopeDocument;
import com.selnovio.fiberizer.document.SorDocument;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.powermeter.OpmModel;
import com.selnovio.powermeter.OpmParser;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorUtils;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.EOFException;
import java.util.List;

import org.json.JSONException;

public class DocumentsFactory {
    public Document makeDocument(byte[] data, Locator locator, MimeType type) throws DeserializationException {
        // Only locator and type are checked here; data goes to the per-type builders as given.
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
        ExceptionsUtils.throwIfArgumentIsNull(type, "type");

        if (type.equals(SorDocument.MIME_TYPE))
            return makeSorDocument(data, locator);
        if (type.equals(LinkMapDocument.MIME_TYPE))
            return makeLinkMapDocument(data, locator);
        if (type.equals(ReportDocument.MIME_TYPE))
            return makeReportDocument(data, locator);
        // The SOR-flavoured report type maps to the same ReportDocument as the plain report type,
        // keeping the raw bytes.
        if (type.equals(ReportDocument.MIME_TYPE_SOR))
            return makeReportDocument(data, locator);
        if (type.equals(ScopeDocument.MIME_TYPE))
            return makeScopeDocument(data, locator);
        // This MIME type comes from MimeTypes, while the other types come from their document
        // classes.
        if (type.equals(MimeTypes.OPM_FILE))
            return makePowerMeterDocument(data, locator);
        throw new IllegalArgumentException("unknown mime type");
    }

    /**
     * The results list and sector are passed straight to the constructor; no MIME type is
     * involved.
     */
    public Document makeMeasResultDocument(List<Document> results, int sector) {
        return new MeasResultsDocument(results, sector);
    }

    private SorDocument makeSorDocument(byte[] data, Locator locator) throws DeserializationException {
        try {
            // Only EOFException, meaning the data ended before parsing finished, is wrapped as a
            // DeserializationException.
            SorHandle sor = SorUtils.deserialize(data);
            return new SorDocument(sor, locator);
        } catch (EOFException e) {
            throw new DeserializationException("error during sor document deserialization", e);
        }
    }

    private LinkMapDocument makeLinkMapDocument(byte[] data, Locator locator) {
        // Decodes with the platform default charset; this step does no parsing, so it cannot raise
        // a DeserializationException.
        String linkMapStr = new String(data);
        return new LinkMapDocument(linkMapStr, locator);
    }

    private ReportDocument makeReportDocument(byte[] data, Locator locator) {
        // Keeps the bytes unparsed, so no deserialization error can arise here.
        return new ReportDocument(data, locator);
    }

    private ScopeDocument makeScopeDocument(byte[] data, Locator locator) {
        return new ScopeDocument(data, locator);
    }

    private PowerMeterDocument makePowerMeterDocument(byte[] data, Locator locator) throws DeserializationException {
        try {
            // A JSONException from parsing becomes a DeserializationException with the cause
            // attached.
            OpmModel model = OpmParser.bytesToModel(data);
            return new PowerMeterDocument(model, locator);
        } catch (JSONException e) {
            throw new DeserializationException("error during powermeter document deserialization", e);
        }
    }
}
