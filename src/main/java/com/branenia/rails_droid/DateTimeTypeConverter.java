/*
 * Lets Gson read and write java.util.Date as ISO 8601 text. It always writes UTC with milliseconds
 * and accepts text with or without them.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts dates from and to ISO 8601, as Rails writes them (e.g. 2012-03-01T12:00:00.000+01:00).
 */
public class DateTimeTypeConverter implements JsonSerializer<Date>, JsonDeserializer<Date> {
	private static final String WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	private static final String WITHOUT_MILLIS = "yyyy-MM-dd'T'HH:mm:ssXXX";

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// calls. With the UTC zone, XXX prints Z, so noon at +01:00 is written as 11:00:00.000Z.
		SimpleDateFormat format = new SimpleDateFormat(WITH_MILLIS, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new JsonPrimitive(format.format(src));
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		String date = json.getAsString();
		try {
			// The offset in the text fixes the instant, so the formatter's default zone does not
			// change the result. Text without fractional seconds fails here and is retried with
			// the second pattern.
			return new SimpleDateFormat(WITH_MILLIS, Locale.US).parse(date);
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat(WITHOUT_MILLIS, Locale.US).parse(date);
			} catch (ParseException e2) {
				throw new JsonParseException("Not an ISO 8601 date: " + date, e2);
			}
		}
	}
}
