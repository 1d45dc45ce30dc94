package com.selnovio.rserver.model;

import java.util.Arrays;

/**
 * A device's record on the R-Server, 209 bytes on the wire: type@0 (1), serial number@1 (16),
 * MAC@17 (6), second MAC@23 (6), version@29 (128), technician ID@157 (16), technician name@173
 * (16), company name@189 (20). Texts are one byte per character, padded with zeros.
 */
public class DeviceInfo {
    public static final int LENGTH = 209;

    public byte type;
    public String serialNumber;
    public byte[] mac;
    public byte[] mac2;
    public String versionExt;
    public String technicianIDExt;
    public String technicianNameExt;
    public String companyNameExt;

    public DeviceInfo(byte type, String serialNumber, byte[] mac, byte[] mac2, String versionExt,
                      String technicianIDExt, String technicianNameExt, String companyNameExt) {
        this.type = type;
        this.serialNumber = serialNumber;
        this.mac = mac;
        this.mac2 = mac2;
        this.versionExt = versionExt;
        this.technicianIDExt = technicianIDExt;
        this.technicianNameExt = technicianNameExt;
        this.companyNameExt = companyNameExt;
    }

    /**
     * Returns null when bytes is shorter than a record.
     */
    public static DeviceInfo fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length < LENGTH)
            return null;
        return new DeviceInfo(
                bytes[0],
                text(bytes, 1, 16),
                Arrays.copyOfRange(bytes, 17, 23),
                Arrays.copyOfRange(bytes, 23, 29),
                text(bytes, 29, 128),
                text(bytes, 157, 16),
                text(bytes, 173, 16),
                text(bytes, 189, 20));
    }

    /**
     * The characters before the first zero byte, one per byte.
     */
    private static String text(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && bytes[end] != 0)
            end++;
        char[] chars = new char[end - offset];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (bytes[offset + i] & 0xFF);
        return new String(chars).trim();
    }
}
