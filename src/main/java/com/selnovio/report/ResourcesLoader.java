package com.selnovio.report;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the reports the application's resources: strings, the font asset and the resources of the
 * PDF library. The application calls init once at start, before any report is made or read.
 */
public final class ResourcesLoader {
    /**
     * The font of every report's text; it covers Latin, Cyrillic and Greek text.
     */
    public static final String FONT_ASSET = "roboto_regular.ttf";

    private static Context context;

    private ResourcesLoader() {
    }

    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext();
        ResourcesLoader.context = application != null ? application : context;
        PDFBoxResourceLoader.init(ResourcesLoader.context);
    }

    /**
     * @throws IllegalStateException when init has not run yet
     */
    public static synchronized Context getContext() {
        if (context == null) {
            throw new IllegalStateException("ResourcesLoader.init must be called before reports are made");
        }
        return context;
    }

    public static String getString(int id) {
        return getContext().getString(id);
    }

    public static InputStream openFont() throws IOException {
        return getContext().getAssets().open(FONT_ASSET);
    }
}
