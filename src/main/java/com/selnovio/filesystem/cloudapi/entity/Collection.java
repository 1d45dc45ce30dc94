/*
 * Cloud collection entity built from explicit values, from a JSON object or as a default
 * placeholder. Every constructor sets type to "collection".
 */
package com.selnovio.filesystem.cloudapi.entity;

import org.json.JSONObject;

public class Collection extends Entity {

	public String parentId;
	public String lastModifiedDate;
	public boolean isDefault;

	public Collection(String id, String name, String parentId,
			String lastModifiedDate) {
		this.id = id;
		this.name = name;
		this.parentId = parentId;
		this.lastModifiedDate = lastModifiedDate;
		this.type = "collection";
	}

	/**
	 * optString yields an empty string for missing keys, so absent fields become "" rather than
	 * null.
	 */
	public Collection(JSONObject jsonObject) {
		id = jsonObject.optString("id");
		name = jsonObject.optString("name");
		parentId = jsonObject.optString("parentId");
		lastModifiedDate = jsonObject.optString("lastModifiedDate");
		this.type = "collection";
	}

	/**
	 * Only isDefault, the fixed display name and type are set; id, parentId and lastModifiedDate
	 * stay null.
	 */
	public Collection(boolean isDefault) {
		this.isDefault = isDefault;
		this.name = "Fiberizer Cloud";
		this.type = "collection";
	}
}
