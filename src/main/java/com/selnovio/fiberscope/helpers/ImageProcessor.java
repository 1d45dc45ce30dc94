/*
 * Reformats raw camera frames between 3-byte and 4-byte pixel layouts and turns packed YUV into
 * 4-byte pixels with a fixed 255 fourth byte. The methods are independent static functions that
 * share no state. Each one allocates a new output array sized from its input and fills it in one
 * pass.
 */
package com.selnovio.fiberscope.helpers;

import android.os.Build;

public class ImageProcessor {
	
	/**
	 * Keeps the first three bytes of each 4-byte pixel and drops the fourth; 1 to 3 leftover bytes
	 * past the last whole pixel are ignored.
	 */
	public static byte[] to3ByteRgb(byte[] img){
		byte[] result = new byte[img.length / 4 * 3];
		for (int i = 0; i < img.length / 4; i++) {
			result[3 * i] = img[4 * i];
			result[3 * i + 1] = img[4 * i + 1];
			result[3 * i + 2] = img[4 * i + 2];
		}
		return result;
	}
	public static byte[] to4ByteRgb(byte[] img){
		byte[] result = new byte[img.length / 3 * 4];
		// Below LOLLIPOP the three bytes are copied in order; otherwise they are rotated, so input
		// bytes (a, b, c) become (b, c, a, 255).
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			for (int i = 0; i < img.length / 3; i++) {
				result[4 * i] = img[3 * i];
				result[4 * i + 1] = img[3 * i + 1];
				result[4 * i + 2] = img[3 * i + 2];
				result[4 * i + 3] = (byte) 255; //prevent transparency in bitmap
			}
		}
		else
		{
			for (int i = 0; i < img.length / 3; i++) {
				result[4 * i] = img[3 * i + 1];
				result[4 * i + 1] = img[3 * i + 2];
				result[4 * i + 2] = img[3 * i];
				result[4 * i + 3] = (byte) 255; //prevent transparency in bitmap
			}
		}

		return result;
	}

	/**
	 * Converts packed Y0 U Y1 V samples into RGBA pixels, two pixels per sample group.
	 */
	public static byte[] convertYuvToRgbBuffer(byte[] yuv, int length) {

		final int frameSize = length;
		// Each 4-byte Y0 U Y1 V group yields two 4-byte pixels, so the output is twice length.
		// length must be a multiple of 4 and no more than yuv.length, or the four reads per pass
		// run past the input.
		byte[] rgb = new byte[frameSize * 2];

		int yIndex = 0;

		int y0 = 0;
		int y1 = 0;
		int u = 0;
		int v = 0;

		int y01, y11;

		for (int i = 0; i < frameSize; ) {
			y0 = yuv[i++];
			u = yuv[i++];
			y1 = yuv[i++];
			v = yuv[i++];

			// Java bytes are signed, so adding 256 restores the 0 to 255 sample value before the
			// 16 and 128 offsets are removed.
			if (y0 < 0) {
				y0 += 256;
			}
			y0 -= 16;

			if (y1 < 0) {
				y1 += 256;
			}
			y1 -= 16;

			if (u < 0) {
				u += 256;
			}
			u -= 128;
			if (v < 0) {
				v += 256;
			}
			v -= 128;

			// Fixed-point coefficients scaled by 256 and undone by the >> 8; for example Y=235,
			// U=V=128 gives 298*219 = 65262, and 65262 >> 8 = 254 for each of R, G and B.
			int v409 = 409 * v;
			int v208 = 208 * v;
			int u100 = 100 * u;
			int u516 = 516 * u;

			y01 = 298 * y0;

			// R
			int r = (y01 + v409) >> 8;

			// G
			int g = (y01 - u100 - v208) >> 8;

			// B
			int b = (y01 + u516) >> 8;

			// A
			int a = 255;

			// The fixed-point sums can fall outside 0..255, so each channel is clamped before it
			// is narrowed to a byte.
			if (r > 255) {
				r = 0xff;
			} else if (r < 0) {
				r = 0;
			}

			if (g > 255) {
				g = 0xff;
			} else if (g < 0) {
				g = 0;
			}

			if (b > 255) {
				b = 0xff;
			} else if (b < 0) {
				b = 0;
			}

			rgb[yIndex++] = (byte) r;
			rgb[yIndex++] = (byte) g;
			rgb[yIndex++] = (byte) b;
			rgb[yIndex++] = (byte) a;

			// The second pixel uses its own luma but the same U and V products as the first.
			y11 = 298 * y1;

			// R
			r = (y11 + v409) >> 8;

			// G
			g = (y11 - u100 - v208) >> 8;

			// B
			b = (y11 + u516) >> 8;

			// A
			a = 255;
			if (r > 255) {
				r = 0xff;
			} else if (r < 0) {
				r = 0;
			}

			if (g > 255) {
				g = 0xff;
			} else if (g < 0) {
				g = 0;
			}

			if (b > 255) {
				b = 0xff;
			} else if (b < 0) {
				b = 0;
			}

			rgb[yIndex++] = (byte) r;
			rgb[yIndex++] = (byte) g;
			rgb[yIndex++] = (byte) b;
			rgb[yIndex++] = (byte) a;
		}
		return rgb;
	}

}
