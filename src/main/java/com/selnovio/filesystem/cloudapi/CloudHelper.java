/*
 * Wraps cloud API calls for callers that work with ids and byte arrays rather than Node objects.
 * It is used through a lazily created singleton. createFolder returns the id of an existing
 * same-named collection under the parent, or of a newly created one. createFile and updateFile
 * GZIP the data before upload. Both return a Pair whose flag marks success and whose string is
 * either an id-tagged display path or a localized error message.
 */
package com.selnovio.filesystem.cloudapi;

import android.util.Pair;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.cloudapi.entity.Collection;
import com.selnovio.filesystem.cloudapi.entity.File;
import com.selnovio.utils.common.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class CloudHelper {

    private static final String DOT = ".";

    private static CloudHelper instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CloudHelper getInstance() {
        if (instance == null) {
            instance = new CloudHelper();
        }

        return instance;
    }

    public String createFolder(String name, String parentId) throws FilesystemException {
        // Scans the parent's collections and returns the id of the first exact name match, so
        // repeated calls with the same name do not create duplicates.
        List<Collection> collections = OkHttpService.getInstance().getCollections(parentId);
        for (Collection item : collections) {
            if (item.name.equals(name)) {
                return item.id;
            }
        }

        Collection collection = OkHttpService.getInstance().createCollection(name, parentId);
        return collection.id;
    }

    /**
     * Joins name and extension with a dot, so "notes" and "txt" are uploaded as "notes.txt".
     */
    public Pair<Boolean, String> createFile(String name,
                                            String extension,
                                            String folderId,
                                            byte[] data) {
        return createFile(name + DOT + extension, folderId, data);
    }

    public Pair<Boolean, String> createFile(String name,
                                            String folderId,
                                            byte[] data) {
        Application application = Application.current();

        byte[] gzip = toGzipByteArray(data);

        try {
            File fileEntry = OkHttpService.getInstance().createFileData(name, folderId, gzip);
            // A non-empty folderId adds a "default (id)/" prefix; with folderId "42" and an
            // uploaded file "a.txt" with id "7" the result is "default (42)/a.txt (7)", and with
            // no folderId it is just "a.txt (7)".
            String folderPath = StringUtils.isNotEmpty(folderId) ? makeNameFolderWithId("default", folderId) : "";

            return new Pair<>(true, folderPath + makeNameFileWithId(fileEntry.name, fileEntry.id));

        } catch (FilesystemException e) {
            // On failure the flag is false and the string is the localized message formatted with
            // the requested name instead of a path.
            return new Pair<>(false, String.format(application.getString(R.string.file_could_not_be_saved_because_of_error), name));
        }
    }

    /**
     * Replaces the content of the file with the given id; name is used only to build the returned
     * label or error text.
     */
    public Pair<Boolean, String> updateFile(String name,
                                            String id,
                                            byte[] data) {
        Application application = Application.current();
        byte[] gzip = toGzipByteArray(data);

        try {
            OkHttpService.getInstance().updateFile(id, gzip);
            return new Pair<>(true, makeNameFileWithId(name, id));

        } catch (FilesystemException e) {
            return new Pair<>(false, String.format(application.getString(R.string.file_could_not_be_updated_because_of_error), name));
        }

    }

    /**
     * Produces "name (id)/", the trailing slash marking a folder segment ahead of a file label.
     */
    public String makeNameFolderWithId(String folderName, String folderId) {
        return folderName + " (" + folderId + ")/";
    }

    public String makeNameFileWithId(String fileName, String fileId) {
        return fileName + " (" + fileId + ")";
    }

    /**
     * Compresses data into a new array; any exception during compression makes it return null.
     */
    private byte[] toGzipByteArray(byte[] data) {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            // Closing before toByteArray flushes the GZIP trailer so the returned bytes form a
            // complete stream.
            gzip.close();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                gzip.close();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
