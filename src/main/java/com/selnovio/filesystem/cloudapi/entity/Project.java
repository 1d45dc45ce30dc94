/*
 * Project entity built from explicit values or from a JSON object. In the JSON case, creationDate
 * is parsed as a UTC timestamp and isDefault comes from a JSON boolean.
 */
package com.selnovio.filesystem.cloudapi.entity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Project extends Entity {

	public Date creationDate;
	public Boolean isDefault;

	public Project(String id, String name, Date creationDate, Boolean isDefault) {
		this.id = id;
		this.name = name;
		this.creationDate = creationDate;
		this.isDefault = isDefault;
	}

	public Project(JSONObject jsonObject) {
		this.id = jsonObject.optString("id");
		this.name = jsonObject.optString("name");
		// optBoolean returns false when the key is absent, so isDefault is never null on this
		// path.
		this.isDefault = jsonObject.optBoolean("isDefault");
		// The 'Z' is literal text; the parsed date is read as UTC.
		DateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// On a parse failure, including an absent key, the exception is swallowed and
			// creationDate stays null.
			this.creationDate = format.parse(jsonObject
					.optString("creationDate"));
		} catch (ParseException e) {

		}

	}

}
