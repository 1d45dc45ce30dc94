package com.selnovio.utils.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    /**
     * Folder under external storage that content shared with the application is saved into. It
     * is the application's data folder, so saved files show up in the local files list.
     */
    private static final String SAVED_FILES_FOLDER_NAME = "Fiberizer";

    private FileUtils() {
    }

    private static void deleteRecursively(File file) throws IOException {
        File[] children = file.listFiles();
        if(children != null) {
            for(File child : children) {
                deleteRecursively(child);
            }
        }

        if(!file.delete()) {
            throw new IOException("can't delete " + file.getAbsolutePath());
        }
    }

    /**
     * Leaves dir as an existing empty directory: whatever was there before, its contents included,
     * is deleted first.
     */
    public static void forceCreateEmptyDir(File dir) throws IOException {
        ExceptionsUtils.throwIfArgumentIsNull(dir, "dir");

        if(dir.exists()) {
            deleteRecursively(dir);
        }

        if(!dir.mkdirs()) {
            throw new IOException("can't create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Display name of a content uri, falling back to its last path segment.
     */
    private static String getDisplayName(Context context, Uri uri) {
        String result = null;
        Cursor cursor = context.getContentResolver().query(
            uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if(cursor != null) {
            try {
                if(cursor.moveToFirst() && !cursor.isNull(0)) {
                    result = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        if(StringUtils.isEmpty(result)) {
            result = uri.getLastPathSegment();
        }
        // A display name may hold separators, and only its last part is a file name.
        return result == null ? "file" : new File(result).getName();
    }

    /**
     * Picks a name not yet taken in folder: "a.sor", then "a (1).sor", "a (2).sor" and so on.
     */
    private static File makeNotExistingFile(File folder, String fileName) {
        File result = new File(folder, fileName);
        int dotPosition = fileName.lastIndexOf('.');
        String baseName = dotPosition > 0 ? fileName.substring(0, dotPosition) : fileName;
        String extension = dotPosition > 0 ? fileName.substring(dotPosition) : "";
        for(int index = 1; result.exists(); ++index) {
            result = new File(folder, baseName + " (" + index + ")" + extension);
        }
        return result;
    }

    /**
     * Copies the contents behind a content uri into a new file in the data folder on external
     * storage. The file keeps the display name and so its extension; an existing file is never
     * overwritten.
     */
    public static File saveFileIntoExternalStorageByUri(Context context, Uri uri) throws IOException {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(uri, "uri");

        File folder = new File(Environment.getExternalStorageDirectory(), SAVED_FILES_FOLDER_NAME);
        if(!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("can't create directory " + folder.getAbsolutePath());
        }

        InputStream input = context.getContentResolver().openInputStream(uri);
        if(input == null) {
            throw new FileNotFoundException("can't open " + uri);
        }

        File result = makeNotExistingFile(folder, getDisplayName(context, uri));
        OutputStream output = null;
        try {
            output = new FileOutputStream(result);
            StreamUtils.copyStreams(input, output);
        } finally {
            StreamUtils.closeIfPossible(input);
            StreamUtils.closeIfPossible(output);
        }

        return result;
    }
}
