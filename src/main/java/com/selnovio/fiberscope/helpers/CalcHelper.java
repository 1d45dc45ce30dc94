/*
 * Reads a byte array as an unsigned little-endian number, so {0x01, 0x02} gives 0x0201, or 513.
 */
package com.selnovio.fiberscope.helpers;

public class CalcHelper {
    public static long GetNumberFromArray(byte[] arr) {
        long result = 0;
        for (int i = 0; i < arr.length; i++) {
            long shifted = arr[i] & 0xFF;
            shifted = shifted << (i * 8);
            result += shifted;
        }
        return result;
    }
}
