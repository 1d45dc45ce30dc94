/*
 * Represents one path on the device as a Node of the local filesystem, keeping an optional parent
 * link and a cached display Name that is derived through the TypesMapper. The application data
 * folder is treated as the root: it has a null id and the fixed name "Local files", while every
 * other node uses its absolute path as its id. Listing, creating and renaming convert between a
 * Name and the raw on-disk file name through PathsUtils, and after writing they look the result up
 * again through getChildren(Name). Content writes go through writeFile, which copies a stream into
 * the target and closes the target afterwards.
 */
package com.selnovio.filesystem.local;

import com.selnovio.fiberizer.Application;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.FilesystemUtils;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.NamesGenerator;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.impl.NodeUtils;
import com.selnovio.filesystem.impl.PathsUtils;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.StreamUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class File implements Node {
    /**
     * Provider reuses this value as its own SCHEME, so every locator built by getLocator passes
     * the scheme check in Provider.nodeForLocator.
     */
    public static final String SCHEME = "com-selnovio-filesystem-local";

    /**
     * Not final, because rename points it at the renamed path.
     */
    private java.io.File file;
    private TypesMapper typesMapper;
    /**
     * Null when the two-argument constructor is used. getParentById builds a fresh parent node
     * instead of reading this field.
     */
    private File parent;
    /**
     * Cached display name. Once it is set, getName returns it without looking at the disk again,
     * so rename must clear it first.
     */
    private Name name;

    public File(java.io.File file, TypesMapper typesMapper) {
        this(file, typesMapper, null);
    }

    public File(java.io.File file, TypesMapper typesMapper, File parent) {
        ExceptionsUtils.throwIfArgumentIsNull(file, "file");
        this.file = file;

        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;

        this.parent = parent;
        // The name field is still null at this point, so getName computes the name from the file
        // and the result becomes the cache.
        this.name = getName();
    }

    @Override
    public Locator getLocator() {
        // The absolute path keeps the locator independent of the process working directory.
        return Locator.makeFromPath(SCHEME, file.getAbsolutePath());
    }

    @Override
    public Name getName() {
        if(null != name) {
            return name;
        } else if(null == getId()) {
            return new Name("Local files", MimeType.makeUndefined());
        }

        // Directories keep their raw name with an undefined MIME type. For files, PathsUtils maps
        // the raw name, extension included, to a Name using the typesMapper.
        return file.isDirectory() ?
            Name.makeWithUndefinedMimeType(file.getName()) :
            PathsUtils.makeNameFromRawName(file.getName(), typesMapper);
    }

    @Override
    public String getId() {
        // The id is the absolute path, except for the data folder itself, which yields null. Both
        // getName and getParentById depend on that null.
        java.io.File dataFolder = Application.current().getDataFolderPath();
        return dataFolder.getAbsolutePath().equals(file.getAbsolutePath()) ?
            null : file.getAbsolutePath();
    }

    @Override
    public File getParent() {
        return parent;
    }

    @Override
    public Node getParentById() throws FilesystemException {
        // the data folder itself has no id, so its path is used instead
        String path = getId() != null ?
                getId() :
                Application.current().getDataFolderPath().getAbsolutePath();
        // For D/a.txt this returns a node for D. The new node has no parent link, and if D is the
        // data folder its id is null. A node for the data folder resolves to the folder that
        // contains it.
        java.io.File parent = new java.io.File(path);
        return new File(parent.getParentFile(), typesMapper);
    }

    @Override
    public boolean isFolder() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        // Anything that is not a directory counts as a file, including a path that does not exist.
        return !isFolder();
    }

    @Override
    public List<Node> getChildren() throws FilesystemException {
        if(!file.isDirectory()) {
            throw new UnsupportedOperationException("file is not a directory");
        }
        java.io.File[] files = file.listFiles();
        List<Node> result = new ArrayList<Node>(files.length);
        for(java.io.File f : files) {
            // Directories are always listed. Files are listed only when typesMapper maps their
            // extension, so other files are hidden from the tree.
            if(f.isDirectory() || PathsUtils.hasOneOfMappedExtensions(f.getName(), typesMapper)) {
                // Each child gets this node as its parent, so getParent works on it without a
                // lookup.
                result.add(new com.selnovio.filesystem.local.File(f, typesMapper, this));
            }
        }
        return result;
    }

    @Override
    public List<Node> getChildren(Name name) throws FilesystemException {
        if(!isFolder()) {
            throw new UnsupportedOperationException(
                "non-folder nodes doesn't supports getChild operation");
        }

        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        if(name.isEmpty()) {
            throw new IllegalArgumentException("name can't be empty string");
        }

        // The inverse of the getName mapping. A folder holds at most one entry per raw name, so
        // the list has one item, or the method returns null when nothing exists under that name.
        String rawName = PathsUtils.makeRawNameFromName(name, typesMapper);
        java.io.File targetFile = new java.io.File(file.getAbsolutePath(), rawName);
        return targetFile.exists() ? NodeUtils.makeOneItemList(new File(targetFile, typesMapper, this)) : null;
    }

    @Override
    public Node getChild(String id) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(id, "id");
        return null;
    }

    @Override
    public Date getModificationDate() {
        long result = file.lastModified();
        // java.io.File.lastModified returns 0 when the file is missing or cannot be read, and that
        // case is reported as null.
        return result == 0 ? null : new Date(result);
    }

    @Override
    public InputStream getContentsStream() throws FilesystemException {
        if(file.isDirectory()) {
            throw new UnsupportedOperationException(
                "getContentStream can't be applied to directories");
        }

        try {
            // The caller owns the returned stream and must close it.
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new FilesystemException(e);
        }
    }

    /**
     * Creates the target or truncates it, then copies the source stream into it. The finally block
     * closes only the target stream, even when copying fails, and it prints any close failure
     * instead of throwing it so that an earlier exception is not replaced.
     */
    private void writeFile(java.io.File targetFile, InputStream sourceStream)
        throws FilesystemException
    {
        FileOutputStream targetStream = null;
        try {
            try {
                targetStream = new FileOutputStream(targetFile);
            } catch(FileNotFoundException e) {
                throw new FilesystemException(
                    "can't open target file (" + targetFile.getAbsolutePath() + ")");
            }

            try {
                StreamUtils.copyStreams(sourceStream, targetStream);
            } catch(FileNotFoundException e) {
                throw new FilesystemException(
                    "can't open target file (" + targetFile.getAbsolutePath() + ")");
            } catch (IOException e) {
                throw new FilesystemException(
                    "can't copy file from source to target (" +
                        targetFile.getAbsolutePath() + ")");
            }

        } finally {
            // Stays null when opening the target failed, so there is nothing to close.
            if(null != targetStream) {
                try {
                    targetStream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public File createNewFile(Name name, NamesGenerator namesGenerator, InputStream contentsStream)
        throws FilesystemException
    {
        if(!isFolder()) {
            throw new UnsupportedOperationException("can't create file for non-folder node");
        }

        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        if(name.isEmpty()) {
            throw new IllegalArgumentException("wrong name");
        }
        ExceptionsUtils.throwIfArgumentIsNull(contentsStream, "contentsStream");

        // NodeUtils may replace the name using namesGenerator. That happens before the raw name is
        // computed, so the file that is written and the node looked up afterwards share the same
        // final name.
        name = NodeUtils.generateUniqueNameIfRequired(this, name, namesGenerator);
        String rawName = PathsUtils.makeRawNameFromName(name, typesMapper);
        // This local variable hides the field; this.file here is the folder that receives the new
        // file.
        java.io.File file = new java.io.File(this.file, rawName);
        writeFile(file, contentsStream);
        // Looking the child up again produces a node whose parent is this folder.
        return (File)getChildren(name).get(0);
    }

    @Override
    public void overwriteContents(InputStream contentsStream) throws FilesystemException {
        // Truncates the current path and replaces all of its contents with the stream.
        writeFile(file, contentsStream);
    }

    @Override
    public File createFolder(String folderName) throws FilesystemException {
        if(!isFolder()) {
            throw new UnsupportedOperationException();
        }

        java.io.File folder = new java.io.File(file, folderName);
        // mkdir creates only one level. It returns false when the folder already exists or its
        // parent is missing, and the method then returns null.
        if(!folder.mkdir()) {
             return null;
        }
        // An undefined MIME type matches how getName names directories, so the raw name maps back
        // to folderName unchanged.
        return (File)getChildren(Name.makeWithUndefinedMimeType(folderName)).get(0);
    }

    /**
     * Works depth-first, because java.io.File.delete fails on a non-empty directory. The first
     * entry that fails to delete stops the walk with an exception, and entries already deleted
     * stay deleted.
     */
    private void deleteRecursivelly(java.io.File file) throws FilesystemException {
        if(file.isDirectory()) {
            for(java.io.File subFile : file.listFiles()) {
                deleteRecursivelly(subFile);
            }
        }

        if(!file.delete()) {
            throw new FilesystemException("can't delete file " + file.getAbsolutePath());
        }
    }

    @Override
    public void delete() throws FilesystemException {
        deleteRecursivelly(file);
    }

    @Override
    public Node.CopyingResult copyHere(Node sourceNode, NamesGenerator namesGenerator)
        throws FilesystemException
    {
        if(!isFolder()) {
            throw new UnsupportedOperationException("non-folder nodes doesn't support copyHere");
        }

        ExceptionsUtils.throwIfArgumentIsNull(sourceNode, "sourceNode");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");

        Locator sourceLocator = sourceNode.getLocator();
        Locator targetLocator = getLocator();
        // When FilesystemUtils refuses this pair of locators, the method returns CantBeCopiedHere
        // without touching the disk.
        if(!FilesystemUtils.canBeCopied(targetLocator, sourceLocator)) {
            return Node.CopyingResult.CantBeCopiedHere;
        }

        // When a copied name clashes with an entry already in this folder, namesGenerator produces
        // a unique name instead.
        NodeUtils.copy(
            this, sourceNode, NodeUtils.SameNamesInSameFolderPolicy.GenerateUniqueNames, namesGenerator);
        return Node.CopyingResult.Success;
    }

    @Override
    public void rename(Name newName) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(newName, "newName");

        String rawName = PathsUtils.makeRawNameFromName(newName, typesMapper);
        // The node stays in the same parent directory. The extension can still change, because the
        // raw name is rebuilt from newName through the typesMapper.
        java.io.File renamedFile = new java.io.File(file.getParent(), rawName);
        // renameTo would replace an existing file of that name, so an existing name is refused.
        if(renamedFile.exists() || !file.renameTo(renamedFile)) {
            throw new FilesystemException("local filesystem node renaming error");
        }

        // Only after a successful rename does the node point at the new path. The cache is cleared
        // so that getName recomputes the name instead of returning the old one.
        file = renamedFile;
        name = null;
        name = getName();
    }
}
