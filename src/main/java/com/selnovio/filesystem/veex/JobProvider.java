/*
 * Serves the "com-selnovio-jobs" scheme, the same string Job uses, from a single root Job built
 * from a local path. nodeForLocator checks the scheme, checks that the path is absolute, checks
 * that it is reachable from the root, and then hands the walk down the tree to
 * NodeUtils.nodeForPathWithParents. Node ids are not supported.
 */
package com.selnovio.filesystem.veex;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.FilesystemUtils;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.Provider;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.impl.NodeUtils;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.File;

public class JobProvider implements Provider {

    public static final String SCHEME = "com-selnovio-jobs";

    private Job rootNode;

    @Override
    public Node getNodeById(String id) {
        throw new UnsupportedOperationException("local filesystem doesn't supprots getNodeById");
    }

    @Override
    public Job getRoot() throws FilesystemException {
        return rootNode;
    }

    @Override
    public String getRootPath() {
        // The root's absolute path is turned into a locator and then joined back into a string
        // with the platform separator.
        return rootNode.getLocator().getPath().toString();
    }

    @Override
    public Node createFolderRecursivelly(Locator locator) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
        if(!locator.getScheme().equals(SCHEME))
            throw new IllegalArgumentException("can't create folder using locator with incompatible scheme");
        // mkdirs returns false when the directory already exists, so asking for an existing folder
        // returns null.
        File fileToCreate = new File(locator.getPath().toString());
        return fileToCreate.mkdirs() ? nodeForLocator(locator) : null;
    }

    @Override
    public Node nodeForLocator(Locator locator) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
        if(!locator.getScheme().equals(SCHEME))
            throw new IllegalArgumentException("can't retreive node for locator with incompatible scheme");
        String pathToGo = locator.getPath().toString();
        // The string comes from Path.toString, so this check uses the platform's own rule for
        // absolute paths.
        if(!(new File(pathToGo).isAbsolute())) {
            throw new IllegalArgumentException("path should be absolute");
        }

        // This rejects locators that point outside the root, so the tree walk below always starts
        // at the root Job.
        if(!FilesystemUtils.isPathReachable(this, pathToGo)) {
            throw new IllegalArgumentException("path should be child of root path");
        }

        return NodeUtils.nodeForPathWithParents(this, pathToGo);
    }

    @Override
    public boolean isNodesIdsSupported() {
        return false;
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    public JobProvider(String rootPath, TypesMapper typesMapper) {
        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");

        File rootFile = new File(rootPath);
        rootNode = new Job(rootFile, typesMapper);
    }
}
