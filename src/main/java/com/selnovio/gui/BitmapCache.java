package com.selnovio.gui;

import android.graphics.Bitmap;

/**
 * Keeps one back-buffer bitmap. getBitmap reports through MutableBoolean whether the bitmap still
 * holds what was drawn into it last time: false for a new bitmap (first call, or a size or config
 * change) and for the first call after invalidate(), true otherwise.
 */
public class BitmapCache {
    private Bitmap bitmap;
    private boolean isValid;

    public class MutableBoolean {
        public boolean value;
    }

    public Bitmap getBitmap(int width, int height, Bitmap.Config config, MutableBoolean isValidResult) {
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height || bitmap.getConfig() != config) {
            bitmap = Bitmap.createBitmap(width, height, config);
            isValid = false;
        }
        isValidResult.value = isValid;
        // The caller redraws a bitmap reported as not valid, so from now on it is valid.
        isValid = true;
        return bitmap;
    }

    public void invalidate() {
        isValid = false;
    }
}
