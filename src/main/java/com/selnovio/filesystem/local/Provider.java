/*
 * Resolves local nodes from a root node that is built from the root location. Nodes are found
 * either by id, which is an absolute path, or by a Locator, and folders can be created from a
 * Locator. Locator operations require the shared local SCHEME. Lookup also requires an absolute
 * path that can be reached from the root; NodeUtils then builds the node together with its chain
 * of parents.
 */
package com.selnovio.filesystem.local;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.FilesystemUtils;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.impl.NodeUtils;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;

public class Provider implements com.selnovio.filesystem.Provider {
    /**
     * Shared with File, so locators produced by File.getLocator are accepted here.
     */
    public static final String SCHEME = File.SCHEME;

    private com.selnovio.filesystem.local.File rootNode;
    private TypesMapper typesMapper;

    public Provider(String rootLocation, TypesMapper typesMapper) {
        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;

        java.io.File rootFile = new java.io.File(rootLocation);
        // The root node has no parent link.
        rootNode = new com.selnovio.filesystem.local.File(rootFile, typesMapper);
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    @Override
    public boolean isNodesIdsSupported() {
        return true;
    }

    @Override
    public Node getNodeById(String id) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(id, "id");
        // The id is read as a path, matching File.getId. The returned node has no parent link, and
        // the method returns null when the path does not exist.
        return new java.io.File(id).exists() ?
            new com.selnovio.filesystem.local.File(new java.io.File(id), typesMapper) : null;
    }

    @Override
    public File getRoot() throws FilesystemException {
        return rootNode;
    }

    @Override
    public String getRootPath() {
        // The result is absolute, because File.getLocator builds the locator from getAbsolutePath.
        return rootNode.getLocator().getPath().toString();
    }

    @Override
    public Node createFolderRecursivelly(Locator locator) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");

        if(!locator.getScheme().equals(SCHEME)) {
            throw new IllegalArgumentException(
                "can't create folder using locator with incompatible scheme");
        }

        java.io.File folder = new java.io.File(locator.getPath().toString());
        // mkdirs returns false when the folder already exists, so an existing folder yields null
        // instead of its node.
        return folder.mkdirs() ? nodeForLocator(locator) : null;
    }

    @Override
    public Node nodeForLocator(Locator locator) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
        if(!locator.getScheme().equals(SCHEME)) {
            throw new IllegalArgumentException(
                "can't retreive node for locator with incompatible scheme");
        }

        String path = locator.getPath().toString();
        // Relative paths are rejected before the reachability check runs.
        if(!new java.io.File(path).isAbsolute()) {
            throw new IllegalArgumentException("path should be absolute");
        }

        if(!FilesystemUtils.isPathReachable(this, path)) {
            throw new IllegalArgumentException("path should be child of root path");
        }

        // Builds the node along with its parent chain, so getParent works on the returned node.
        return NodeUtils.nodeForPathWithParents(this, path);
    }
}
