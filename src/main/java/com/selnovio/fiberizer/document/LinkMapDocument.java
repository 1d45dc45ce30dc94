/*
 * Holds a link map as a raw JSON string and serializes it to bytes without parsing it.
 */
package com.selnovio.fiberizer.document;

import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.File;

public class LinkMapDocument extends Document {

    public static MimeType MIME_TYPE = MimeTypes.LMAP_FILE;

    private String json;

    public LinkMapDocument(String json, Locator locator) {
        super(locator);
        ExceptionsUtils.throwIfArgumentIsNull(json, "json");
        this.json = json;
    }

    @Override
    public byte[] serialize() {
        // String.getBytes uses the platform default charset.
        return json.getBytes();
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    /**
     * For storage id cloudapi the path gets a leading File.separator, so maps/a.lmap becomes
     * /maps/a.lmap. Any other id builds a locator from the path as given, with the fixed scheme
     * string shown.
     */
    public void setLocator(String storageId, String path) {
        if (storageId.equals("cloudapi"))
            locator = Locator.makeFromPathWithIds("cloudapi", File.separator + path);
        else
            locator = Locator.makeFromPath("com-selnovio-filesystem-local", path);
    }

    public String getData() {
        return json;
    }

    @Override
    public MimeType getMimeType() {
        return MIME_TYPE;
    }

}
