/*
 * File entity read from explicit values or from a JSON object. In the JSON case, lastModifiedDate
 * is parsed as a UTC timestamp with milliseconds.
 */
package com.selnovio.filesystem.cloudapi.entity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class File extends Entity {

	public int nominalWavelenght;
	public Date dateTime;

	public File(int nominalWavelenght, String id, String type, String name,
			Date dateTime) {
		this.nominalWavelenght = nominalWavelenght;
		this.id = id;
		this.type = type;
		this.name = name;
		this.dateTime = dateTime;
	}

	public File(JSONObject jsonObject) {
		// optInt gives 0 when the key is missing or not numeric.
		this.nominalWavelenght = jsonObject.optInt("nominalWavelenght");
		this.id = jsonObject.optString("id");
		this.type = jsonObject.optString("type");
		this.name = jsonObject.optString("name");
		// The 'Z' is quoted as literal text, so no zone is read and the formatter is set to
		// UTC.
		DateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// A missing key gives an empty string, which fails to parse. The exception is
			// swallowed, so dateTime stays null on any parse failure.
			this.dateTime = format.parse(jsonObject
					.optString("lastModifiedDate"));
		} catch (ParseException e) {

		}
	}
}
