package com.branenia.rails_droid;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads a JSON array into an ArrayList of strings, maps and lists.
 */
public class ArrayListTypeConverter implements JsonDeserializer<ArrayList<Object>> {

	@Override
	public ArrayList<Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		return Utilities.deserializeList(json.getAsJsonArray());
	}
}
