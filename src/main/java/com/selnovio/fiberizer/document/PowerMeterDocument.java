/*
 * Wraps a power meter OpmModel as a document and serializes it as the JSON string that OpmParser
 * produces. The model can be replaced after construction through setData.
 */
package com.selnovio.fiberizer.document;

import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.SerializationException;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.powermeter.OpmModel;
import com.selnovio.powermeter.OpmParser;
import com.selnovio.utils.common.ExceptionsUtils;

public class PowerMeterDocument extends Document {

    public static MimeType MIME_TYPE = MimeTypes.OPM_FILE;

    private OpmModel opmModel;

    public PowerMeterDocument(OpmModel data, Locator locator) {
        super(locator);
        ExceptionsUtils.throwIfArgumentIsNull(data, "data");
        opmModel = data;
    }

    public OpmModel getOpmModel() {
        return opmModel;
    }

    public void setData(OpmModel opmModel){
        this.opmModel = opmModel;
    }

    @Override
    public byte[] serialize() throws SerializationException {
        // Any failure, runtime exceptions included, is rethrown as SerializationException, with
        // its text in the message and the original kept as cause.
        try {
            return OpmParser.modelToJsonString(opmModel).getBytes();
        }catch (Exception e){
            SerializationException se = new SerializationException("Failed to serialize power meter model: " + e);
            se.initCause(e);
            throw se;
        }
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public MimeType getMimeType() {
        return MIME_TYPE;
    }
}
