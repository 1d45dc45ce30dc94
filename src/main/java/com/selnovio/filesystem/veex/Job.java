/*
 * Presents a local file or directory as a Node under the "com-selnovio-jobs" scheme, holding the
 * File, a TypesMapper that converts between Name values and raw file names, and an optional parent
 * Job. Listing a folder keeps only subdirectories and files whose names carry an extension known
 * to the mapper, and each child it builds gets this Job as its parent. Creating a file or folder
 * first changes the disk, then finds the new entry again through getChildren(Name) to return a Job
 * for it. Node ids are not used: getId, getParentById and getChild(String) return null.
 */
package com.selnovio.filesystem.veex;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.FilesystemUtils;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.NamesGenerator;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.impl.NodeUtils;
import com.selnovio.filesystem.impl.PathsUtils;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Job implements Node{

    public static final String SCHEME = "com-selnovio-jobs";

    private TypesMapper typesMapper;

    private File file;

    private Job parent;

    @Override
    public Locator getLocator() {
        // The absolute path is used because Path.makeFromPath rejects any path that PathsUtils
        // does not treat as absolute.
        return Locator.makeFromPath(SCHEME, file.getAbsolutePath());
    }

    @Override
    public Name getName() {
        // Directory names are kept as they are, with no MIME type; file names go through the types
        // mapper so that their extensions map to types.
        if(file.isDirectory())
            return Name.makeWithUndefinedMimeType(file.getName());
        else
            return PathsUtils.makeNameFromRawName(file.getName(), typesMapper);
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public Job getParent() {
        return parent;
    }

    @Override
    public Node getParentById() throws FilesystemException {
        return null;
    }

    @Override
    public boolean isFolder() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return !isFolder();
    }

    @Override
    public List<Node> getChildren() throws FilesystemException {
        if(!file.isDirectory())
            throw new UnsupportedOperationException("file is not a directory");

        // Entries whose extension the mapper does not know are skipped, so the result can be
        // shorter than the directory listing.
        File[] filteredFiles = file.listFiles();
        List<Node> children = new ArrayList<Node>(filteredFiles.length);

        for(File eachFile: filteredFiles) {
            if(eachFile.isDirectory() || PathsUtils.hasOneOfMappedExtensions(eachFile.getName(), typesMapper))
                children.add(new Job(eachFile, typesMapper, this));
        }

        return children;
    }

    @Override
    public List<Node> getChildren(Name name) throws FilesystemException {
        if(!isFolder()) {
            throw new UnsupportedOperationException("non-folder nodes doesn't supports getChild operation");
        }

        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        if(name.isEmpty()) {
            throw new IllegalArgumentException("name can't be empty string");
        }
        // The Name is converted back to a raw file name, so lookups use the same mapping as
        // listing. A missing entry gives null, not an empty list, and an existing one is returned
        // even if its extension is not mapped.
        String realName = PathsUtils.makeRawNameFromName(name, typesMapper);
        File child = new File(file.getAbsolutePath(), realName);
        return (child.exists() ? NodeUtils.makeOneItemList(new Job(child, typesMapper, this)) : null);
    }

    @Override
    public Node getChild(String id) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(id, "id");
        return null;
    }

    @Override
    public Date getModificationDate() {
        // File.lastModified returns 0L when the file does not exist or cannot be read, and that
        // case is reported as null.
        long t = file.lastModified();
        return ((t == 0L) ? null : new Date(t));
    }

    @Override
    public InputStream getContentsStream() throws FilesystemException {
        if(file.isDirectory())
            throw new UnsupportedOperationException("getContentStream can't be applied to directories");

        try {
            // The caller owns the returned stream and must close it.
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new FilesystemException(e);
        }
    }

    /**
     * Creates or truncates the target file and copies the stream into it. The output is closed in
     * finally, and a failure to close is only printed, not thrown. The source stream is left open.
     */
    private void writeFile(File file, InputStream contentsStream) throws FilesystemException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            StreamUtils.copyStreams(contentsStream, output);
        } catch (FileNotFoundException e) {
            throw new FilesystemException("can't open target file (" + file.getAbsolutePath() + ")");
        } catch (IOException e) {
            throw new FilesystemException("can't copy file from source to target (" + file.getAbsolutePath() + ")");
        } finally {
            try {
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Job createNewFile(Name name, NamesGenerator namesGenerator, InputStream contentsStream) throws FilesystemException {
        if(!isFolder())
            throw new UnsupportedOperationException("can't create file for non-folder node");

        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        if(name.isEmpty())
            throw new IllegalArgumentException("wrong name");

        ExceptionsUtils.throwIfArgumentIsNull(contentsStream, "contentsStream");

        // The name actually written may differ from the one requested, so every later step uses
        // resolvedName.
        Name resolvedName = NodeUtils.generateUniqueNameIfRequired(this, name, namesGenerator);

        String realName = PathsUtils.makeRawNameFromName(resolvedName, typesMapper);

        File newFile = new File(file, realName);

        writeFile(newFile, contentsStream);

        // Finding the entry again gives a Job whose parent is this folder. getChildren returns
        // null when the entry is missing, so this depends on writeFile having created it.
        List<Node> newFileChildren = getChildren(resolvedName);
        return (Job) newFileChildren.get(0);
    }

    @Override
    public void overwriteContents(InputStream contentsStream) throws FilesystemException {
        writeFile(file, contentsStream);
    }

    @Override
    public Job createFolder(String name) throws FilesystemException {
        if(!isFolder())
            throw new UnsupportedOperationException();

        File newFolder = new File(file, name);
        // mkdir returns false when the folder already exists or cannot be made, and either case
        // returns null instead of throwing.
        if(!newFolder.mkdir()) {
            return null;
        }
        Name folderName = Name.makeWithUndefinedMimeType(name);
        List<Node> children = getChildren(folderName);
        return (Job) children.get(0);
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that is not empty. The first
     * failure throws, and anything already deleted stays deleted.
     */
    private void deleteRecursivelly(File file) throws FilesystemException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File anotherFile : files)
                deleteRecursivelly(anotherFile);
        }

        if (!file.delete())
            throw new FilesystemException("can't delete file " + file.getAbsolutePath());
    }

    @Override
    public void delete() throws FilesystemException {
        deleteRecursivelly(file);
    }

    @Override
    public CopyingResult copyHere(Node sourceNode, NamesGenerator namesGenerator) throws FilesystemException {
        if(!isFolder())
            throw new UnsupportedOperationException("non-folder nodes doesn't support copyHere");

        ExceptionsUtils.throwIfArgumentIsNull(sourceNode, "sourceNode");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");

        Locator sourceLocator = sourceNode.getLocator();
        // When the locators cannot be copied, this returns CantBeCopiedHere instead of throwing.
        // Clashing names in this folder are resolved by generating unique names.
        if(!FilesystemUtils.canBeCopied(this.getLocator(), sourceLocator)) {
            return CopyingResult.CantBeCopiedHere;
        }

        NodeUtils.copy(this, sourceNode, NodeUtils.SameNamesInSameFolderPolicy.GenerateUniqueNames, namesGenerator);

        return CopyingResult.Success;
    }

    @Override
    public void rename(Name newName) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(newName, "newName");
        String realName = PathsUtils.makeRawNameFromName(newName, typesMapper);

        // The file stays in the same parent directory. The file field is reassigned, so this
        // object refers to the new path.
        File renamedFile = new File(file.getParent(), realName);
        // If renameTo fails, the file field is left unchanged. Child Jobs built earlier keep their
        // own File and still point at the old path.
        if(!file.renameTo(renamedFile))
            throw new FilesystemException("local filesystem node renaming error");
        file = renamedFile;
    }

    public Job(File fsNode, TypesMapper typesMapper) {
        this(fsNode, typesMapper, null);
    }

    /**
     * The two-argument constructor passes a null parent, which marks a root node.
     */
    public Job(File job, TypesMapper typesMapper, Job parent) {
        ExceptionsUtils.throwIfArgumentIsNull(job, "job");
        this.file = job;

        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;

        this.parent = parent;
    }
}
