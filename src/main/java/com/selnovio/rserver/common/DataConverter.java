package com.selnovio.rserver.common;

/**
 * Converts 32-bit integers to and from the 4-byte form used in the R-Server messages. The flag
 * picks the byte order: true for big-endian (most significant byte first), false for
 * little-endian, which is the order of the message framing and the upload headers.
 */
public final class DataConverter {

    private DataConverter() {
    }

    public static byte[] intToBytes(int value, boolean bigEndian) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[bigEndian ? 3 - i : i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    /**
     * Reads the 4 bytes at offset. Throws ArrayIndexOutOfBoundsException when fewer remain.
     */
    public static int bytesToInt(byte[] bytes, int offset, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (bytes[offset + (bigEndian ? 3 - i : i)] & 0xFF) << (8 * i);
        }
        return value;
    }
}
