/*
 * Both public methods write a zip into a cache folder and then hand it to
 * askUserToSendEmailWithAttachment, which wraps a content URI for the zip in a send intent shown
 * through a chooser. Each zip stream is closed in a finally block before the intent is built, so
 * the archive is complete when another application reads it. The file name is fixed per call
 * ("fileName.zip" or "files.zip"), so a later call overwrites the previous archive.
 */
package com.selnovio.utils.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs data into a zip file in the cache folder and lets the user pick an application to mail it
 * with. The zip is shared through the application's FileProvider ("<package>.provider").
 */
public final class EmailUtils {
    private static final String ZIP_MIME_TYPE = "application/zip";

    private EmailUtils() {
    }

    private static File getCacheDir(Context context) {
        File result = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is not available, and the internal
        // cache is used instead; the FileProvider paths must cover whichever folder is chosen, or
        // getUriForFile throws.
        return result != null ? result : context.getCacheDir();
    }

    /**
     * Sends contents as the entry "fileName.txt" of "fileName.zip".
     */
    public static void askUserToSendEmailWithZippedString(Context context, String subject,
                                                          String fileName, String contents)
        throws IOException
    {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(fileName, "fileName");

        File zipFile = new File(getCacheDir(context), fileName + ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            zip.putNextEntry(new ZipEntry(fileName + ".txt"));
            // Null contents give an empty entry instead of an exception, and the text is stored as
            // UTF-8 bytes.
            zip.write((contents == null ? "" : contents).getBytes("UTF-8"));
            zip.closeEntry();
        } finally {
            zip.close();
        }

        askUserToSendEmailWithAttachment(context, subject, zipFile);
    }

    /**
     * Sends the files in one zip. Entries are named by their path relative to basePath; a folder
     * is added with everything inside it.
     */
    public static void askUserToSendEmailWithZippedFiles(Context context, String basePath,
                                                         List<String> absolutePaths, String subject)
        throws IOException
    {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(absolutePaths, "absolutePaths");

        File zipFile = new File(getCacheDir(context), "files.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for(String path : absolutePaths) {
                File file = new File(path);
                // Example: basePath "/data/logs" and path "/data/logs/a/b.txt" give the entry
                // "/a/b.txt", keeping the leading slash. The match is a plain string prefix, so
                // "/data/logs2/x" gives "2/x". A null basePath, or a path outside it, uses only
                // the file name.
                String entryName = basePath != null && path.startsWith(basePath) ?
                    path.substring(basePath.length()) : file.getName();
                addToZip(zip, file, entryName);
            }
        } finally {
            zip.close();
        }

        askUserToSendEmailWithAttachment(context, subject, zipFile);
    }

    private static void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
        // Folders are walked recursively, and each file inside gets an entry named entryName plus
        // its sub-path. Folders get no entry of their own, so an empty folder adds nothing;
        // listFiles returns null on an I/O error, and that folder is then skipped.
        if(file.isDirectory()) {
            File[] children = file.listFiles();
            if(children != null) {
                for(File child : children) {
                    addToZip(zip, child, entryName + "/" + child.getName());
                }
            }
            return;
        }

        // The input is opened before the entry starts, so a missing file throws before anything is
        // added for it; only the input is closed here, and the zip stays open for the caller.
        InputStream input = new FileInputStream(file);
        try {
            zip.putNextEntry(new ZipEntry(entryName));
            StreamUtils.copyStreams(input, zip);
            zip.closeEntry();
        } finally {
            StreamUtils.closeIfPossible(input);
        }
    }

    private static void askUserToSendEmailWithAttachment(Context context, String subject, File attachment) {
        // The authority is the package name plus ".provider" and has to match the FileProvider
        // declared in the manifest, otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", attachment);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(ZIP_MIME_TYPE);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The receiving application can read the URI only through this grant, since the cache file
        // itself is private to this application.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, subject);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if(!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
