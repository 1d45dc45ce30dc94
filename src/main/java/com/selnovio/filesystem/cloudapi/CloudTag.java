/*
 * A filesystem Node for one cloud entity, either a file or a collection, that wraps an Entity and
 * sends network work to OkHttpService by the entity's id. getLocator walks the parent chain into a
 * path whose segments read "name (id)". Contents are read back as raw bytes, while writes are
 * gzip-compressed before upload. rename and delete use isFolder to choose between the collection
 * call and the file call. getChildren, getChild and getModificationDate return null.
 */
package com.selnovio.filesystem.cloudapi;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.cloudapi.entity.Collection;
import com.selnovio.filesystem.cloudapi.entity.Entity;
import com.selnovio.filesystem.impl.PathsUtils;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class CloudTag extends AbstractEntity
{
    public CloudTag(EntityType entityType, TypesMapper typesMapper, Entity cloudEntry)
    {
        // Builds a node with no parent; buildPathToParent then yields a path of this node alone.
        super(entityType, typesMapper, cloudEntry, null);
    }

    public CloudTag(EntityType entityType, TypesMapper typesMapper, Entity cloudEntry, AbstractEntity parent)
    {
        super(entityType, typesMapper, cloudEntry, parent);
    }

    @Override
    public Locator getLocator()
    {
        // Ids are embedded in every path segment, so siblings that share a name still get distinct
        // locators.
        return Locator.makeFromPathWithIds(CloudService.CLOUD_SCHEME, buildPathToParent(this));
    }

    @Override
    public Name getName()
    {
        String cleanName = cloudEntry.name;
        String rawType = cloudEntry.type;
        // A type the mapper doesn't know yields null and is replaced by an undefined MimeType, so
        // the returned Name always carries a type.
        MimeType mimeType = typesMapper.toMimeType(rawType);
        if (mimeType == null)
            mimeType = MimeType.makeUndefined();
        return new Name(cleanName, mimeType);
    }

    @Override
    public List<Node> getChildren(Name rawName) throws FilesystemException
    {
        return null;
    }

    @Override
    public String getId()
    {
        return cloudEntry.id;
    }

    @Override
    public Node getParentById() throws FilesystemException
    {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(getId(), "id");

        // Finding the parent takes two requests: this collection is fetched to read its parentId,
        // then the parent itself is fetched.
        Collection childCollection = OkHttpService.getInstance().getCollection(getId());

        // An empty parentId means this collection sits at the top, so a node wrapping new
        // Collection(true) is returned instead of a third request.
        if (StringUtils.isEmpty(childCollection.parentId)){
            return new CloudTag(EntityType.Collection, typesMapper, new Collection(true));
        }

        Collection currentCollection = OkHttpService.getInstance().getCollection(childCollection.parentId);

        return new CloudTag(EntityType.Collection, typesMapper, currentCollection);
    }

    @Override
    public Node getChild(String rawName) throws FilesystemException
    {
        return null;
    }

    @Override
    public InputStream getContentsStream() throws FilesystemException
    {
        // Non-files throw UnsupportedOperationException, which is not a FilesystemException, so
        // callers catching only FilesystemException won't handle it.
        if (!isFile())
            throw new UnsupportedOperationException("getContentsStream is undefined for non-file entities");
        try
        {
            // The whole file is held in memory, and its bytes are returned without any
            // decompression step.
            byte[] encodedFile = OkHttpService.getInstance().getFileData(getId());

            return new ByteArrayInputStream(encodedFile);
        }
        catch (Exception ex)
        {
            throw new FilesystemException("error during retreiving contents", ex);
        }
    }

    @Override
    public void overwriteContents(InputStream newContentsStream) throws FilesystemException
    {
        try {

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // The whole input is read into memory before compressing. close() must come before
            // toByteArray, or the gzip trailer would be missing and the upload truncated.
            GZIPOutputStream gzip = new GZIPOutputStream(byteStream);
            gzip.write(IOUtils.toByteArray(newContentsStream));
            gzip.close();
            byte[] encoded = byteStream.toByteArray();

            OkHttpService.getInstance().updateFile(cloudEntry.id,encoded);

        } catch (IOException e) {
            throw new FilesystemException("error during overwriting contents", e);
        }
    }

    @Override
    public void rename(Name rawNewName) throws FilesystemException
    {
        try {
            // Folders are renamed through the collection call and everything else through the file
            // call, both by id.
            if (isFolder())
                OkHttpService.getInstance().renameCollection(rawNewName.name, getId());
            else
                OkHttpService.getInstance().renameFile(rawNewName.name, getId());
        }
        catch(Exception ex)
        {
            throw new FilesystemException("error during renaming of cloud node");
        }


    }

    @Override
    public void delete() throws FilesystemException
    {
        try {
            // The call is chosen the same way as in rename: collection deletion for folders, file
            // deletion otherwise.
            if (isFolder())
                OkHttpService.getInstance().deleteCollection(getId());
            else
                OkHttpService.getInstance().deleteFile(getId());

        }
        catch(Exception ex)
        {
            throw new FilesystemException("error during delete of cloud node");
        }
    }

    @Override
    public Date getModificationDate()
    {
        return null;
    }

    // Static methods

    private static String buildPathToParent(Node target)
    {
        ExceptionsUtils.throwIfArgumentIsNull(target, "target");

        // Ancestors are pushed to the front, so the list ends up ordered from the top down and
        // ends with the target.
        LinkedList<Node> pathAccumulator = new LinkedList<Node>();
        pathAccumulator.add(target);
        Node currentNode = target.getParent();
        while (true)
        {
            if (currentNode == null)
                break;
            Node parentNode = currentNode.getParent();
            // The topmost ancestor, whose own parent is null, is never added, so the root adds no
            // segment beyond ROOT_PATH.
            if (parentNode == null)
                break;
            pathAccumulator.addFirst(currentNode);
            currentNode = parentNode;
        }

        // build result

        StringBuilder resultBuilder = new StringBuilder(PathsUtils.ROOT_PATH);
        for (Node node : pathAccumulator)
        {
            String name = node.getName().name;
            String id = node.getId();
            // Nodes without an id keep their bare name as the segment.
            if (id != null)
            {
                name = makeNameWithId(name, id);
            }
            resultBuilder.append(name);
            resultBuilder.append(File.separator);
        }
        String result = resultBuilder.toString();
        // Example: file f (id 7) in folder A (id 3) under a root gives ROOT_PATH + "A (3)/f (7)".
        // Only a folder keeps the trailing separator.
        if (!target.isFolder())
        {
            result = result.substring(0, result.length() - 1); // to remove last separator
        }
        return result;
    }

    private static String makeNameWithId(String name, String id)
    {
        // For example, name "Docs" with id "42" gives "Docs (42)".
        return name + " (" + id + ")";
    }
}
