package com.selnovio.utils.common;

import android.content.Context;

import java.io.File;

/**
 * Folders of the application, as the context tells them.
 */
public class ContextUtils {
    private static final String LOG_DIR_NAME = "log";
    private static final String LIB_DIR_NAME = "lib";

    private final Context context;

    public ContextUtils(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;
    }

    /**
     * The private data folder of the application.
     */
    public File getDataDir() {
        return new File(context.getApplicationInfo().dataDir);
    }

    /**
     * Logs go to the application folder on external storage, where they can be read and sent. If
     * external storage is unavailable they stay in the private data folder. The folder is made if
     * it does not exist yet, as Context.getDir does.
     */
    public File getLogDir() {
        File externalDir = context.getExternalFilesDir(null);
        File logDir = new File(externalDir != null ? externalDir : getDataDir(), LOG_DIR_NAME);
        logDir.mkdirs();
        return logDir;
    }

    /**
     * The folder the installed native libraries live in.
     */
    public File getLibDir() {
        String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        return nativeLibraryDir != null ? new File(nativeLibraryDir) : new File(getDataDir(), LIB_DIR_NAME);
    }
}
