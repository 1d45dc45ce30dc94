package com.selnovio.filesystem;

import com.selnovio.filesystem.locator.Locator;

/**
 * Entry point into the nodes of one filesystem.
 */
public interface Provider {
    String getScheme();

    /**
     * Whether getNodeById can be used.
     */
    boolean isNodesIdsSupported();

    /**
     * Null when there is no node with that id.
     */
    Node getNodeById(String id);

    Node getRoot() throws FilesystemException;

    String getRootPath();

    /**
     * Creates the folder with its missing parents. Null when nothing was created.
     */
    Node createFolderRecursivelly(Locator locator) throws FilesystemException;

    Node nodeForLocator(Locator locator) throws FilesystemException;
}
