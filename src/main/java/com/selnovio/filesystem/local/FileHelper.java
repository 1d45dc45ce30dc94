/*
 * Keeps one lazily created shared helper that saves, appends to and deletes raw byte data on local
 * storage. Each save or update result is a Pair: a success flag together with either the absolute
 * path of the file or a localized message taken from the app resources. saveFileShortPath resolves
 * its path under the application data folder and hands off to saveFileFullPath. That method forms
 * "name.extension" and calls saveFile, which refuses to overwrite an existing file.
 */
package com.selnovio.filesystem.local;

import android.util.Pair;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.StreamUtils;
import com.selnovio.utils.common.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileExistsException;

public class FileHelper {

    private static final String DOT = ".";

    private static FileHelper instance;


    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized FileHelper getInstance() {
        if (instance == null) {
            instance = new FileHelper();
        }

        return instance;
    }

    public String createFolder(String folderName, String relativeFilePath) throws FileExistsException {
        // The path is plain string concatenation of relativeFilePath, a separator and folderName.
        // The method returns its absolute path.
        java.io.File file = new java.io.File(relativeFilePath + java.io.File.separator + folderName);
        file.mkdirs();
        if(!file.exists() && !file.isDirectory()) {
            if (!file.mkdirs()) {
                throw new FileExistsException("Unable to create app dir!");
            }
        }
        return file.getAbsolutePath();
    }

    public Pair<Boolean, String> saveFileShortPath(String fileName, String extension, String relativeFilePath, byte[] data) {
        String mainFolderPath = Application.current().getDataFolderPath().getAbsolutePath();
        // A null or empty relative path resolves to the data folder itself. For example, "docs"
        // resolves to the data folder followed by a separator and "docs".
        if (StringUtils.isEmpty(relativeFilePath)) {
            relativeFilePath = "";
        }
        String targetFilePath = mainFolderPath + java.io.File.separator + relativeFilePath;
        return saveFileFullPath(targetFilePath, fileName, extension, data);
    }

    public Pair<Boolean, String> saveFileFullPath(String targetFilePath, String fileName, String extension, byte[] data) {
        if (StringUtils.isEmpty(targetFilePath)) {
            targetFilePath = Application.current().getDataFolderPath().getAbsolutePath();
        }

        // The extension always follows a dot, so "report" and "txt" give "report.txt", while an
        // empty extension gives "report.".
        return saveFile(targetFilePath, fileName + DOT + extension, data);
    }


    private Pair<Boolean, String> saveFile(String absoluteFolderPath, String fileName, byte[] data) {
        Application app = Application.current();
        java.io.File folder = new java.io.File(absoluteFolderPath);
        // Also fails when the folder does not exist, since isDirectory is false for a missing
        // path.
        if (!folder.isDirectory()) {
            return new Pair<Boolean, String>(false, String.format(app.getString(R.string.directory_no_valid), absoluteFolderPath));
        }

        java.io.File newFile;
        FileOutputStream out = null;
        try {
            newFile = new java.io.File(folder, fileName);
            // An existing file is never overwritten; the method reports a message with its name
            // instead.
            if (newFile.exists()) {
                return new Pair<Boolean, String>(false, String.format(app.getString(R.string.file_already_exists), fileName));
            }

            newFile.createNewFile();

            out = new FileOutputStream(newFile);
            out.write(data);
            // On success the Pair carries the absolute path. The finally block closes the stream
            // on every path.
            return new Pair<Boolean, String>(true, newFile.getAbsolutePath());

        } catch (IOException e) {
            return new Pair<Boolean, String>(false, String.format(app.getString(R.string.file_could_not_be_saved_becose_of_ioexception), fileName));
        } finally {
            StreamUtils.closeIfPossible(out);
        }
    }


    public Pair<Boolean, String> updateFile(String absoluteFilePath, byte[] data, boolean append) {
        Application app = Application.current();
        FileOutputStream out = null;
        java.io.File updatedFile = null;
        try {
            updatedFile = new java.io.File(absoluteFilePath);
            if (!updatedFile.exists()) {
                return new Pair<Boolean, String>(false, String.format(app.getString(R.string.file_does_not_exist), updatedFile.getName()));
            }
            // When append is true the bytes go to the end of the file; otherwise the file is
            // truncated first.
            out = new FileOutputStream(updatedFile, append);
            out.write(data);
            return new Pair<Boolean, String>(true, updatedFile.getAbsolutePath());

        } catch (IOException e) {
            return new Pair<Boolean, String>(false, String.format(app.getString(R.string.file_could_not_be_updated_because_of_ioexception), updatedFile.getName()));
        } finally {
            StreamUtils.closeIfPossible(out);
        }
    }

    /**
     * Deletes only the direct entries of the folder; the result of each delete is ignored.
     * listFiles returns null when the path is not a readable directory, and the method then does
     * nothing.
     */
    public void deleteFilesFromFolder(java.io.File folderForDelete) {
        java.io.File[] files = folderForDelete.listFiles();
        if (files == null) {
            return;
        }
        for (java.io.File file : files) {
            file.delete();
        }
    }

    public boolean isExistFolder(java.io.File folder) {
        return folder.exists();
    }
}
