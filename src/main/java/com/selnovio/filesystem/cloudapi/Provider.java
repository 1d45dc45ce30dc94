/*
 * Exposes the cloud storage as a filesystem provider: the root is a fresh RootTag, and any other
 * node is fetched by id through OkHttpService and wrapped in a CloudTag. A lookup tries the id as
 * a file first and then as a collection.
 */
package com.selnovio.filesystem.cloudapi;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.cloudapi.entity.Entity;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Provider for the cloud API storage; nodes are addressed by their ids.
 */
public class Provider implements com.selnovio.filesystem.Provider
{
	/**
	 * Returned by getScheme and used by RootTag to build the root locator.
	 */
	public final static String SCHEME = "cloudapi";

	private TypesMapper typesMapper;

	public Provider(TypesMapper typesMapper)
	{
		this.typesMapper = typesMapper;
	}

	/**
	 * Any failure, whether a network or JSON error or a non-2xx reply, ends as null, so null does
	 * not tell a missing node from a failed request.
	 */
	private Node getNodeById(EntityType et, String id)
	{
		Node result = null;
		try
		{
			Entity entity = OkHttpService.getInstance().getFileById(id, et);
			if (entity != null)
			{
				result = new CloudTag(et, typesMapper, entity, null);
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	@Override
	public Node getNodeById(String id)
	{
		ExceptionsUtils.throwIfArgumentIsNullOrEmpty(id, "id");
		// An id that resolves as a file is never tried as a collection, and an unknown id costs
		// two requests.
		Node node = getNodeById(EntityType.File, id);
		if (node == null)
			node = getNodeById(EntityType.Collection, id);
		return node;
	}

	@Override
	public String getScheme()
	{
		return SCHEME;
	}

	@Override
	public String getRootPath()
	{
		return "/";
	}

	@Override
	public Node getRoot() throws FilesystemException
	{
		return new RootTag(typesMapper);
	}

	@Override
	public Node nodeForLocator(Locator locator) throws FilesystemException
	{
		// Only the locator's id is used; its path plays no part.
		return getNodeById(locator.getId());
	}

	@Override
	public boolean isNodesIdsSupported()
	{
		return true;
	}

	@Override
	public Node createFolderRecursivelly(Locator locator) throws FilesystemException
	{
		// Returns null without sending any request.
		return null;
	}
}
