/*
 * Implements Node on top of a cloud API entity. type decides whether the node behaves as a folder
 * (Collection) or a file. cloudEntry supplies the parent id when new items are created, and a null
 * cloudEntry sends a null parent id. Folder operations go through the OkHttpService singleton.
 * Each returned entity is wrapped in a new CloudTag that has this node as its parent. File content
 * is GZIP-compressed in memory before upload.
 */
package com.selnovio.filesystem.cloudapi;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.FilesystemUtils;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.NamesGenerator;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.cloudapi.entity.Collection;
import com.selnovio.filesystem.cloudapi.entity.Entity;
import com.selnovio.filesystem.cloudapi.entity.File;
import com.selnovio.filesystem.impl.NodeUtils;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public abstract class AbstractEntity implements Node {
    public static final String CLOUD_SCHEME = "cloudapi";
    /**
     * Fixed at construction; Collection makes the node a folder and every other value makes it a
     * file.
     */
    protected EntityType type;
    protected Entity cloudEntry;
    protected TypesMapper typesMapper;
    protected Node parent;

    /**
     * Only type and typesMapper are checked for null; cloudEntry and parent may be null.
     */
    public AbstractEntity(EntityType type,
                          TypesMapper typesMapper,
                          Entity cloudEntry,
                          AbstractEntity parent) {
        ExceptionsUtils.throwIfArgumentIsNull(type, "type");
        this.type = type;
        this.cloudEntry = cloudEntry;
        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;
        this.parent = parent;
    }

    @Override
    public Node getParent() {
        return parent;
    }

    @Override
    public boolean isFolder() {
        return type == EntityType.Collection;
    }

    @Override
    public boolean isFile() {
        return !isFolder();
    }

    @Override
    public Node createNewFile(Name name, NamesGenerator namesGenerator, InputStream contentsStream) throws FilesystemException {
        if(!isFolder()) {
            throw new UnsupportedOperationException("createNewFile is undefined for non-folder entities");
        }

        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");
        ExceptionsUtils.throwIfArgumentIsNull(contentsStream, "contentsStream");

        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);

            // The entire input stream is read into memory and then compressed as one block.
            byte[] data = IOUtils.toByteArray(contentsStream);
            gzip.write(data);

            // Closing the GZIP stream writes its trailer into bos; reading bos before this would
            // give incomplete compressed data.
            gzip.close();
            data = bos.toByteArray();
            bos.close();

            // The uploaded name is the base name plus the raw type that typesMapper gives for the
            // MIME type; for example "report" with a type mapped to "txt" becomes "report.txt".
            String nameWithExtension = name.name + "." + typesMapper.toRawType(name.mimeType);

            String parentId = null;
            if(cloudEntry != null) {
                parentId = cloudEntry.id;
            }

            // Uploads the compressed bytes under parentId and wraps the returned File as a file
            // node whose parent is this folder.
            File file = OkHttpService.getInstance().createFileData(nameWithExtension, parentId, data);

            return new CloudTag(EntityType.File, typesMapper, file, this);

        } catch (IOException e) {
            throw new FilesystemException("GZIP files error", e);
        } finally {
            try {
                bos.close();
                gzip.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public Node createFolder(String name) throws FilesystemException {
        // The name is checked for null or empty before the folder check, so an empty name fails
        // even on a file node.
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(name, "name");

        if(!isFolder()) {
            throw new UnsupportedOperationException("createFolder is undefined for non-folder entities");
        }

        Entity entity = createCollection(name);

        return new CloudTag(EntityType.Collection, typesMapper, entity, this);
    }

    private Entity createCollection(String name) throws FilesystemException{
        String parentId = null;
        if(cloudEntry != null) {
            parentId = cloudEntry.id;
        }
        return OkHttpService.getInstance().createCollection(name, parentId);
    }

    @Override
    public List<Node> getChildren() throws FilesystemException {
        if(!isFolder()) {
            throw new UnsupportedOperationException("getChilder is undefined for non-folder enities");
        }

        return getChildAbstractEnities();
    }

    /**
     * Makes two service calls keyed by getId(): the collection call and the file call. Collections
     * are listed first and files after them, each wrapped as a CloudTag with this node as parent.
     */
    protected final List<Node> getChildAbstractEnities() throws FilesystemException {
        List<Node> result;
        List<File> files = getRootFiles();
        List<Collection> collections = getRootCollections();
        result = new ArrayList<>(files.size() + collections.size());
        for (Collection rootCollection : collections) {
            result.add(new CloudTag(EntityType.Collection,
                    typesMapper,
                    rootCollection,
                    this));
        }

        for (File rootFile: files) {
            result.add(new CloudTag(EntityType.File,
                    typesMapper,
                    rootFile,
                    this));
        }
        return result;
    }

    private List<File> getRootFiles() throws FilesystemException {
        return OkHttpService.getInstance().getFilesInCollection(getId());
    }

    private List<Collection> getRootCollections() throws FilesystemException {
        return OkHttpService.getInstance().getCollections(getId());
    }

    @Override
    public CopyingResult copyHere(Node sourceNode, NamesGenerator namesGenerator) throws FilesystemException {
        if(!isFolder()) {
            throw new UnsupportedOperationException("non-folder nodes doesn't support copyHere");
        }

        ExceptionsUtils.throwIfArgumentIsNull(sourceNode, "sourceNode");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");

        // FilesystemUtils.canBeCopied decides from the two locators alone whether the copy is
        // allowed; a refusal returns CantBeCopiedHere with nothing changed.
        Locator sourceLocator = sourceNode.getLocator();
        Locator targetLocator = getLocator();
        if (!FilesystemUtils.canBeCopied(targetLocator, sourceLocator)) {
            return Node.CopyingResult.CantBeCopiedHere;
        }

        // When source and target schemes differ, NodeUtils.copy performs the transfer into this
        // folder with the LeaveAsIs policy for same-named items.
        if (!sourceLocator.getScheme().equals(targetLocator.getScheme())) {
            NodeUtils.copy(this, sourceNode, NodeUtils.SameNamesInSameFolderPolicy.LeaveAsIs, namesGenerator);
            return Node.CopyingResult.Success;
        }

        return Node.CopyingResult.Success;
    }
}
