/*
 * Produces grayscale copies of bitmaps by drawing them through a zero-saturation color filter.
 */
package com.selnovio.utils.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * Returns a grayscale copy of the bitmap; the source is left unchanged.
     */
    public static Bitmap convertColorIntoBlackAndWhiteImage(Bitmap source) {
        // The result has the source's size and is always ARGB_8888, whatever the source's own
        // config, so transparency is kept.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 turns each pixel's color into a shade of gray.
        colorMatrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
