package com.selnovio.utils.common;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies folders out of the application assets into the filesystem.
 */
public class AssetsUtils {
    /**
     * Progress of extract. For each folder, onDirExtracting comes with the number of files directly
     * in it before any of them is copied, and onFileExtracted follows each copied file.
     */
    public interface ExctractionListener {
        void onDirExtracting(int fileCount);

        void onFileExtracted();
    }

    private final AssetManager assetManager;

    public AssetsUtils(AssetManager assetManager) {
        ExceptionsUtils.throwIfArgumentIsNull(assetManager, "assetManager");
        this.assetManager = assetManager;
    }

    /**
     * Copies the asset folder assetsDir with all its subfolders into targetDir, creating the folders
     * that are missing. Existing files are overwritten.
     */
    public void extract(String assetsDir, File targetDir, ExctractionListener listener) throws IOException {
        ExceptionsUtils.throwIfArgumentIsNull(assetsDir, "assetsDir");
        ExceptionsUtils.throwIfArgumentIsNull(targetDir, "targetDir");
        ExceptionsUtils.throwIfArgumentIsNull(listener, "listener");

        if(!targetDir.isDirectory() && !targetDir.mkdirs()) {
            throw new IOException("can't create directory " + targetDir.getAbsolutePath());
        }

        // Assets have no directory flag: an entry that lists children is a folder.
        List<String> files = new ArrayList<String>();
        List<String> folders = new ArrayList<String>();
        for(String entry : assetManager.list(assetsDir)) {
            String[] children = assetManager.list(assetsDir + "/" + entry);
            if(children != null && children.length > 0) {
                folders.add(entry);
            } else {
                files.add(entry);
            }
        }

        listener.onDirExtracting(files.size());
        for(String file : files) {
            copyAsset(assetsDir + "/" + file, new File(targetDir, file));
            listener.onFileExtracted();
        }

        for(String folder : folders) {
            extract(assetsDir + "/" + folder, new File(targetDir, folder), listener);
        }
    }

    private void copyAsset(String assetPath, File target) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = assetManager.open(assetPath);
            output = new FileOutputStream(target);
            StreamUtils.copyStreams(input, output);
        } finally {
            StreamUtils.closeIfPossible(input);
            StreamUtils.closeIfPossible(output);
        }
    }
}
