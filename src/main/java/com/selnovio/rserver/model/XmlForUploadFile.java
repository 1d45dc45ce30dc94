/*
 * Builds the XML that goes with an upload as a UTF-8 byte array. One Upload root holds nine text
 * elements in a fixed order, and they are written through the platform's XmlPull serializer into
 * memory. The class keeps no state, so each call is independent.
 */
package com.selnovio.rserver.model;

import android.util.Xml;

import com.selnovio.rserver.ResultType;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The XML file sent with each upload: the device's serial number, the job fields and the kind of
 * result, in UTF-8.
 */
public final class XmlForUploadFile {

    private XmlForUploadFile() {
    }

    public static byte[] createXml(String serialNumber, String jobNumber, String nodeId, String account,
                                   String location, String comment, String techId, String techName,
                                   boolean isVscout) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            // The declaration says UTF-8 and standalone="yes", so it must match the output
            // encoding set just above.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "Upload");
            element(serializer, "SerialNumber", serialNumber);
            // DataType carries the title text, not the numeric code: "OTDR V-Scout" when isVscout
            // is true.
            element(serializer, "DataType", ResultType.getResultType(isVscout).second);
            element(serializer, "JobNumber", jobNumber);
            element(serializer, "NodeId", nodeId);
            element(serializer, "Account", account);
            element(serializer, "Location", location);
            element(serializer, "Comment", comment);
            element(serializer, "TechId", techId);
            element(serializer, "TechName", techName);
            serializer.endTag(null, "Upload");
            serializer.endDocument();
            return out.toByteArray();
        } catch (IOException e) {
            // This rethrows any IOException unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static void element(XmlSerializer serializer, String name, String value) throws IOException {
        serializer.startTag(null, name);
        // A null field is written as an empty element, so all nine elements are always present.
        serializer.text(value == null ? "" : value);
        serializer.endTag(null, name);
    }
}
