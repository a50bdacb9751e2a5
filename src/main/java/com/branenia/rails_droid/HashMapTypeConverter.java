package com.branenia.rails_droid;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Reads a JSON object into a HashMap of strings, maps and lists.
 */
public class HashMapTypeConverter implements JsonDeserializer<HashMap<String, Object>> {

	@Override
	public HashMap<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		return Utilities.deserializeMap(json.getAsJsonObject());
	}
}
