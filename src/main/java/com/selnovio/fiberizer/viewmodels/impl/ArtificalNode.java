/*
 * Implements Node as a fixed placeholder: a root locator under its own scheme and the name "Root
 * node", reported as a folder and not a file. Queries answer with empty lists or nulls rather than
 * failing. Operations that would read or change contents throw FilesystemException, while copyHere
 * reports CantBeCopiedHere instead of throwing. The only fields are two final values set at
 * construction.
 */
package com.selnovio.fiberizer.viewmodels.impl;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.NamesGenerator;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.locator.Locator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The node behind the root row that lists the data sources. It belongs to no filesystem: it has
 * no parent, no id and no children of its own, and every change to it fails with a
 * FilesystemException, which the asynchronous callers report as an error.
 */
public final class ArtificalNode implements Node {

    /**
     * The scheme of this node's root locator, which lets scheme-based code tell it apart from
     * filesystem locators.
     */
    private static final String SCHEME = "com-selnovio-artificial";

    private final Locator locator = Locator.makeRootLocator(SCHEME);
    /**
     * No MIME type, since the node is a folder with no contents.
     */
    private final Name name = Name.makeWithUndefinedMimeType("Root node");

    @Override
    public Locator getLocator() {
        return locator;
    }

    @Override
    public Name getName() {
        return name;
    }

    /**
     * Callers that key nodes by id get null here and must handle it.
     */
    @Override
    public String getId() {
        return null;
    }

    @Override
    public Node getParent() {
        return null;
    }

    @Override
    public Node getParentById() {
        return null;
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    @Override
    public boolean isFile() {
        return false;
    }

    /**
     * A fresh empty list on each call, so a caller that adds to it does not affect later calls.
     */
    @Override
    public List<Node> getChildren() {
        return new ArrayList<>();
    }

    /**
     * Unlike getChildren(), this overload returns null, not an empty list, so callers must check
     * it.
     */
    @Override
    public List<Node> getChildren(Name name) {
        return null;
    }

    @Override
    public Node getChild(String id) {
        return null;
    }

    @Override
    public Date getModificationDate() {
        return null;
    }

    @Override
    public InputStream getContentsStream() throws FilesystemException {
        throw new FilesystemException("the data sources root has no contents");
    }

    @Override
    public Node createNewFile(Name name, NamesGenerator namesGenerator, InputStream contentsStream) throws FilesystemException {
        throw new FilesystemException("files can't be created in the data sources root");
    }

    @Override
    public void overwriteContents(InputStream contentsStream) throws FilesystemException {
        throw new FilesystemException("the data sources root has no contents");
    }

    @Override
    public Node createFolder(String name) throws FilesystemException {
        throw new FilesystemException("folders can't be created in the data sources root");
    }

    @Override
    public void delete() throws FilesystemException {
        throw new FilesystemException("the data sources root can't be deleted");
    }

    /**
     * Reports the refusal as a result rather than an exception, unlike the other changing
     * operations.
     */
    @Override
    public CopyingResult copyHere(Node sourceNode, NamesGenerator namesGenerator) {
        return CopyingResult.CantBeCopiedHere;
    }

    @Override
    public void rename(Name newName) throws FilesystemException {
        throw new FilesystemException("the data sources root can't be renamed");
    }

}
