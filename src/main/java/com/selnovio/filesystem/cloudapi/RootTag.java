/*
 * Stands for the root of the cloud storage: a collection-typed entity built with no underlying
 * entity and no parent. It answers with the provider's root locator and the shared root name,
 * every content or structure change throws UnsupportedOperationException, and the child, id, date
 * and parent queries all return null.
 */
package com.selnovio.filesystem.cloudapi;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.impl.PathsUtils;
import com.selnovio.filesystem.locator.Locator;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class RootTag extends AbstractEntity
{

	public RootTag(TypesMapper typesMapper)
	{
		// Typed as a collection, with null passed for both the entity and the parent.
		super(EntityType.Collection, typesMapper, null, null);
	}

	@Override
	public Locator getLocator()
	{
		// Built from Provider.SCHEME, so the root locator carries the cloud scheme.
		return Locator.makeRootLocator(Provider.SCHEME);
	}

	@Override
	public Name getName()
	{
		return new Name(PathsUtils.ROOT_PATH, MimeType.makeUndefined());
	}

	@Override
	public InputStream getContentsStream() throws FilesystemException
	{
		throw new UnsupportedOperationException("RootTag doesn't supports getContentStream");
	}

	@Override
	public void overwriteContents(InputStream data) throws FilesystemException
	{
		throw new UnsupportedOperationException("RootTag doesn't support overwrite contents");
	}

	@Override
	public void delete() throws FilesystemException
	{
		throw new UnsupportedOperationException("RootTag doesn't supports delete");
	}

	@Override
	public void rename(Name toName) throws FilesystemException
	{
		throw new UnsupportedOperationException("RootTag doesn't supports rename");
	}

	@Override
	public Node getChild(String filename) throws FilesystemException
	{
		// Callers get null here rather than a node, so they must check before use.
		return null;
	}

	@Override
	public List<Node> getChildren(Name filter) throws FilesystemException
	{
		// Returns null, not an empty list, so callers must check for null before iterating.
		return null;
	}

	@Override
	public String getId()
	{
		// The root has no id; it is made directly by Provider.getRoot rather than found by id.
		return null;
	}

	@Override
	public Date getModificationDate()
	{
		return null;
	}

	@Override
	public Node getParentById() throws FilesystemException
	{
		// A null parent marks the top of the tree.
		return null;
	}
}
