/*
 * Shared base for cloud entities, with path defaulting to "" and isDir to true. getEntityType
 * reports File for every instance unless a subclass overrides it.
 */
package com.selnovio.filesystem.cloudapi.entity;

import com.selnovio.filesystem.cloudapi.EntityType;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entity {

	public String id;
	public String type;
	public String name;
	public String path = "";
	public boolean isDir = true;

	public Entity() {

	}

	public EntityType getEntityType() {
		return EntityType.File;
	}

	public String fileName() {
		return name;
	}

	/**
	 * The JSON constructors set nothing, so every field keeps its default.
	 */
	public Entity(JSONObject jsonObject) {

	}

	public Entity(JSONArray jsonArray) {

	}
}
