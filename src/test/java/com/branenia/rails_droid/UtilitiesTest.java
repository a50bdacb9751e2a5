/*
 * Checks Utilities against the Gson pair held by RemoteRailsConfig and its ObjectId, date, list
 * and map converters, along with the copy and query-string helpers. Post has one field of each
 * converted type plus one field without @Expose, which shows what the default Gson skips. The
 * custom-builder test swaps the global pair and restores it in finally.
 */
package com.branenia.rails_droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class UtilitiesTest {

	public static class Post {
		@Expose ObjectId _id;
		@Expose String title;
		@Expose Date createdAt;
		@Expose ArrayList<Object> tags;
		@Expose HashMap<String, Object> meta;
		String secret;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getSecret() {
			return secret;
		}
	}

	@Test
	public void jsonIsReadAndWrittenThroughTheConfiguredGson() {
		Post post = (Post) Utilities.transformJsonToObject("{\"_id\":{\"$oid\":\"4f4fc5d1e2\"},\"title\":\"Hi\","
				+ "\"createdAt\":\"2012-03-01T12:00:00+01:00\",\"tags\":[1,\"a\",[true],null],"
				+ "\"meta\":{\"n\":2,\"inner\":{\"k\":\"v\"},\"gone\":null},\"secret\":\"s\"}", Post.class);
		assertEquals("4f4fc5d1e2", post._id.toString());
		// The +01:00 offset puts this instant 3600000 ms earlier than the same clock time in Z,
		// which is checked in the next test.
		assertEquals(1330599600000L, post.createdAt.getTime());
		// The list converter turns the number and the boolean into strings and the inner array
		// into a list, and drops the null element. The map converter below does the same and drops
		// the null-valued key.
		assertEquals(Arrays.asList("1", "a", Arrays.asList("true")), post.tags);
		assertEquals("2", post.meta.get("n"));
		assertEquals(Collections.singletonMap("k", "v"), post.meta.get("inner"));
		assertFalse(post.meta.containsKey("gone"));
		assertNull(post.secret);

		post.title = null;
		post.secret = "s";
		// When written back, the null title is kept and the date is in UTC with milliseconds and
		// Z. The id is a bare string, the numbers stay the strings they became on reading, and
		// secret is left out.
		assertEquals("{\"_id\":\"4f4fc5d1e2\",\"title\":null,\"createdAt\":\"2012-03-01T11:00:00.000Z\","
				+ "\"tags\":[\"1\",\"a\",[\"true\"]],\"meta\":{\"inner\":{\"k\":\"v\"},\"n\":\"2\"}}",
				Utilities.transformObjectToJson(post));
	}

	@Test
	public void datesAndIdsAcceptEveryRailsForm() {
		assertEquals(1330603200000L, ((Post) Utilities.transformJsonToObject("{\"createdAt\":\"2012-03-01T12:00:00Z\"}", Post.class)).createdAt.getTime());
		// Fractional seconds are kept: .250 adds 250 ms.
		assertEquals(1330603200250L, ((Post) Utilities.transformJsonToObject("{\"createdAt\":\"2012-03-01T12:00:00.250Z\"}", Post.class)).createdAt.getTime());
		assertEquals("abc", ((Post) Utilities.transformJsonToObject("{\"_id\":\"abc\"}", Post.class))._id.toString());
		try {
			Utilities.transformJsonToObject("{\"createdAt\":\"March 1st\"}", Post.class);
			throw new AssertionError("not a date");
		} catch (JsonParseException expected) {
		}
	}

	@Test
	public void customGsonBuildersReplaceTheDefaults() {
		RemoteRailsConfig config = RemoteRailsConfig.getInstance();
		try {
			// The plain builders apply no @Expose filter and write no nulls, so secret is read and
			// an empty Post writes as {}.
			config.createGsonDeserializer(new GsonBuilder());
			config.createGsonSerializer(new GsonBuilder());
			assertEquals("s", ((Post) Utilities.transformJsonToObject("{\"secret\":\"s\"}", Post.class)).secret);
			assertEquals("{}", Utilities.transformObjectToJson(new Post()));
		} finally {
			// The no-argument forms bring back the default pair, which the check after the finally
			// confirms.
			config.createGsonDeserializer();
			config.createGsonSerializer();
		}
		assertNull(((Post) Utilities.transformJsonToObject("{\"secret\":\"s\"}", Post.class)).secret);
	}

	@Test
	public void shallowCopyTakesEveryGetterWithAMatchingSetter() throws CopyException {
		Post orig = new Post();
		orig.title = "Hi";
		orig.secret = "s";
		Post dest = new Post();
		Utilities.shallowCopyObjects(dest, orig);
		assertEquals("Hi", dest.title);
		assertNull(dest.secret);
	}

	@Test
	public void queryHelpersEncodeAndPrefixParameters() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("b", "x y");
		params.put("", "skipped");
		params.put("a", null);
		StringBuilder query = new StringBuilder();
		Utilities.constructQueryParam(params, query);
		// Insertion order is kept. The empty key is skipped, a null value becomes empty, spaces
		// become + and pairs are joined by & with none trailing.
		assertEquals("b=x+y&a=", query.toString());

		params.remove("");
		// Each key goes through the pattern and is encoded, so [ and ] become %5B and %5D, and
		// every pair ends in &. Keys come out a before b although b was put in first, and a null
		// map gives an empty string.
		assertEquals("query%5Ba%5D=&query%5Bb%5D=x+y&", Utilities.toQueryString("query[%s]", params));
		params.put("a", "1");
		assertEquals("query%5Ba%5D=1&query%5Bb%5D=x+y&", Utilities.toQueryString("query[%s]", params));
		assertEquals("", Utilities.toQueryString("query[%s]", null));
		// Keys get the prefix while values stay unencoded.
		Map<String, String> prefixed = Utilities.resolveParamsWithQueryPrefix("filter[%s]", params);
		assertEquals("x y", prefixed.get("filter[b]"));
		assertEquals(2, prefixed.size());

		assertTrue(Utilities.containsKeyIgnoreCase("accept", Collections.singleton("Accept")));
		assertFalse(Utilities.containsKeyIgnoreCase("accept", Collections.singleton("Content-Type")));
		assertNull(Utilities.deserializeList(null));
		assertNull(Utilities.deserializeMap(null));
		assertTrue(Utilities.printUrl(new URL("http://rails.example.com:3000/api?q=1")).contains("port = 3000\n"));
	}
}
