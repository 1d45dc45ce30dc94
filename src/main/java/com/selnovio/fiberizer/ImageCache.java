package com.selnovio.fiberizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.selnovio.utils.common.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One photo kept in a fixed file of the external cache folder: the camera writes into it, a
 * picked gallery image is copied into it, and the report dialogs read it back.
 */
public final class ImageCache {

    private static final String TAG = "ImageCache";
    private static final String FILE_NAME = "photo.jpg";

    private ImageCache() {
    }

    public static Uri getUri(Context context) {
        return Uri.fromFile(getFile(context));
    }

    /**
     * The cached photo at full size, or null when there is none or it can't be decoded.
     */
    public static Bitmap get(Context context) {
        File file = getFile(context);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Replaces the cached photo with the image behind source. On failure the cache is left
     * without a photo.
     */
    public static void save(Context context, Uri source) {
        File file = getFile(context);
        InputStream input = null;
        OutputStream output = null;
        try {
            input = context.getContentResolver().openInputStream(source);
            output = new FileOutputStream(file);
            StreamUtils.copyStreams(input, output);
        } catch (IOException e) {
            Log.e(TAG, "can't copy the image into the cache", e);
            StreamUtils.closeIfPossible(output);
            output = null;
            file.delete();
        } finally {
            StreamUtils.closeIfPossible(input);
            StreamUtils.closeIfPossible(output);
        }
    }

    private static File getFile(Context context) {
        return new File(context.getExternalCacheDir(), FILE_NAME);
    }

}
