/*
 * Lets Gson write an ObjectId as a bare string and read it back from either a bare string or an
 * object form that holds it under $oid.
 */
package com.branenia.rails_droid;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes an {@link ObjectId} as its string, and reads it from a string or from {"$oid": "..."}.
 */
public class ObjectIdTypeConverter implements JsonSerializer<ObjectId>, JsonDeserializer<ObjectId> {

	@Override
	public JsonElement serialize(ObjectId src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(src.toString());
	}

	@Override
	public ObjectId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		if (json.isJsonObject()) {
			// For the object form only the $oid member is kept. If that member is absent, json
			// becomes null and the getAsString call below fails.
			json = json.getAsJsonObject().get("$oid");
		}
		return new ObjectId(json.getAsString());
	}
}
