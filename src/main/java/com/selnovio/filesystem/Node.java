package com.selnovio.filesystem;

import com.selnovio.filesystem.locator.Locator;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * A file or folder of a filesystem service. Calls may block on storage or network, so the UI goes
 * through AsyncNode.
 */
public interface Node {
    enum CopyingResult {
        Success,
        /**
         * The source can't go into this folder, for example a folder into itself or one of its
         * descendants.
         */
        CantBeCopiedHere
    }

    Locator getLocator();

    Name getName();

    /**
     * Null when the filesystem has no ids or for its root.
     */
    String getId();

    /**
     * The parent this node was reached from, or null when it was not reached through one.
     */
    Node getParent();

    /**
     * Looks the parent up from the storage itself.
     */
    Node getParentById() throws FilesystemException;

    boolean isFolder();

    boolean isFile();

    List<Node> getChildren() throws FilesystemException;

    /**
     * Children with that name, or null (not an empty list) when there is none.
     */
    List<Node> getChildren(Name name) throws FilesystemException;

    Node getChild(String id) throws FilesystemException;

    /**
     * Null when unknown.
     */
    Date getModificationDate();

    /**
     * The caller closes the returned stream.
     */
    InputStream getContentsStream() throws FilesystemException;

    /**
     * Creates a file in this folder. When the name is taken, namesGenerator picks another one.
     */
    Node createNewFile(Name name, NamesGenerator namesGenerator, InputStream contentsStream)
        throws FilesystemException;

    void overwriteContents(InputStream contentsStream) throws FilesystemException;

    /**
     * Null when a folder of that name already exists.
     */
    Node createFolder(String name) throws FilesystemException;

    void delete() throws FilesystemException;

    CopyingResult copyHere(Node sourceNode, NamesGenerator namesGenerator) throws FilesystemException;

    void rename(Name newName) throws FilesystemException;
}
