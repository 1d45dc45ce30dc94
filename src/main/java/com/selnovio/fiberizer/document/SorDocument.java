/*
 * Wraps a parsed SOR trace handle as a document, serializes it through SorUtils and builds
 * file-name suffixes from its wavelength, pulse width and the stored measurement direction
 * setting. Both suffix methods first write that direction setting into the handle and then use it
 * in the result.
 */
package com.selnovio.fiberizer.document;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.SerializationException;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorUtils;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.EOFException;
import java.io.File;

/**
 * Document for *.sor files.
 */
public class SorDocument extends Document {

    public static MimeType MIME_TYPE = MimeTypes.SOR_FILE;

    private final String[] DIRECTION_NAMES = {"AB", "BA"};
    private final String SUFFIX_PULSE_WIDTH = "ns";
    private final String SUFFIX_NAME_WAVE = "nm";
    private String nameForSaveAs;
    private SorHandle sorHandle;

    /**
     * The base class parses this URL into a Locator. The Locator overload below first turns its
     * locator into this string form.
     */
    public SorDocument(SorHandle sorHandle, String urlWithIds) {
        super(urlWithIds);
        ExceptionsUtils.throwIfArgumentIsNull(sorHandle, "sorHandle");
        this.sorHandle = sorHandle;
    }

    public SorDocument(SorHandle sorHandle, Locator locator) throws EOFException {
        this(sorHandle, locator.toStringWithIds());
    }

    @Override
    public byte[] serialize() throws SerializationException {
        byte[] data;

        try {
            data = SorUtils.serialize(sorHandle);
        } catch (EOFException e) {
            throw new SerializationException("error during sor document serialization");
        }

        return data;
    }

    @Override
    public void accept(Visitor visitor) {}

    public void setLocator(String storageId, String path) {
        if (storageId.equals("cloudapi"))
            locator = Locator.makeFromPathWithIds("cloudapi", File.separator + path);
        else
            locator = Locator.makeFromPath("com-selnovio-filesystem-local", path);
    }

    /**
     * Values are truncated by the int cast. For example, pulse 100.0, wavelength 1550.7 and
     * direction off give 100ns_1550nm_AB; with direction on the ending is BA.
     */
    public String getSuffixName() {
        SorHandle sorHandle = getSorHandle();
        String waveLength = String.valueOf((int) SorInfo.getNominalWavelength(sorHandle));
        String pulseWidth = String.valueOf((int) SorInfo.getPulseWidth(sorHandle));
        boolean directionEnable = Application.current().getStorageProvider().provideMeasurementStorage().isDirectionEnable();
        // Side effect: the handle's direction is overwritten with the stored setting each time a
        // suffix is built.
        SorInfo.setDirection(sorHandle, directionEnable);

        return pulseWidth + SUFFIX_PULSE_WIDTH + "_" + waveLength + SUFFIX_NAME_WAVE + "_"
                + (directionEnable ? DIRECTION_NAMES[1] : DIRECTION_NAMES[0]);
    }

    /**
     * Uses the same data as getSuffixName, in the other order and joined by hyphens. For example,
     * wavelength 1550, pulse 10 and direction off give 1550nm-10ns-AB.
     */
    public String getSuffixForRSever() {
        SorHandle sorHandle = getSorHandle();
        String waveLength = String.valueOf((int) SorInfo.getNominalWavelength(sorHandle));
        String pulseWidth = String.valueOf((int) SorInfo.getPulseWidth(sorHandle));
        boolean directionEnable = Application.current().getStorageProvider().provideMeasurementStorage().isDirectionEnable();
        SorInfo.setDirection(sorHandle, directionEnable);

        return waveLength + SUFFIX_NAME_WAVE + "-" + pulseWidth + SUFFIX_PULSE_WIDTH + "-"
                + (directionEnable ? DIRECTION_NAMES[1] : DIRECTION_NAMES[0]);
    }

    public SorHandle getSorHandle() {
        return sorHandle;
    }

    @Override
    public MimeType getMimeType() {
        return MIME_TYPE;
    }

    public String getNameForSaveAs() {
        return nameForSaveAs;
    }

    public void setNameForSaveAs(String nameForSaveAs) {
        this.nameForSaveAs = nameForSaveAs;
    }
}
