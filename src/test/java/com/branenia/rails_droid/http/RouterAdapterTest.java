/*
 * Checks how the router adapter taken from RemoteRailsConfig turns a model class, an HTTP method
 * and parameters into a request, by reading the results back through RemoteRequest's URL and
 * header building. Each test starts from the base URL set in pointAtServer, so every expected URL
 * begins with it.
 */
package com.branenia.rails_droid.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class RouterAdapterTest {

  /**
   * Empty model classes whose names alone drive the expected paths, with BlogPost giving
   * blog_posts and Person giving people.
   */
  static class BlogPost {
  }

  static class Person {
  }

  private RouterAdapter adapter;

  /**
   * Runs before each test and sets the base URL on the shared singleton config, so every test sees
   * the same base.
   */
  @Before
  public void pointAtServer() {
    RemoteRailsConfig.getInstance().setUrl("http://rails.example.com/api");
    adapter = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(BlogPost.class);
  }

  /**
   * Builds a map from alternating keys and values, so params("a", "1", "b", "2") gives {a=1, b=2};
   * an odd count throws ArrayIndexOutOfBoundsException on the last key.
   */
  private static Map<String, String> params(String... keysAndValues) {
    Map<String, String> params = new LinkedHashMap<String, String>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      params.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return params;
  }

  @Test
  public void classNamesBecomeResourcePaths() {
    assertEquals("http://rails.example.com/api/blog_posts.json", RemoteRequest.buildUrlFromRemoteRequest(
        adapter.createRemoteRequestBuilder(RequestMethod.POST, BlogPost.class).build()).toString());
    assertEquals("http://rails.example.com/api/people.json", RemoteRequest.buildUrlFromRemoteRequest(
        adapter.createRemoteRequestBuilder(RequestMethod.GET, Person.class).build()).toString());
    // A null class with an empty suffix is expected to give the bare base URL, with no resource
    // path and no .json.
    assertEquals("http://rails.example.com/api", RemoteRequest.buildUrlFromRemoteRequest(
        adapter.createRemoteRequestBuilder(RequestMethod.GET, null).suffix("").build()).toString());

    // A registered mapping replaces the derived name, so a GET on Person uses the plural humans.
    BaseRestRouterAdapter mapped = new BaseRestRouterAdapter();
    mapped.setBaseUrl("http://rails.example.com/api");
    mapped.registerObjectNameMappings(Person.class, "human", "humans");
    assertEquals("/api/humans.json", RemoteRequest.buildUrlFromRemoteRequest(
        mapped.createRemoteRequestBuilder(RequestMethod.GET, Person.class).build()).getPath());
  }

  @Test
  public void getParametersAreWrappedAndScopeSentOnlyForQueries() {
    // For a GET, plain parameters are expected to be wrapped as query[name], while limit, offset
    // and scope keep their names.
    RemoteRequest query = adapter.preProcessRemoteRequest(adapter
        .createRemoteRequestBuilder("recent", RequestMethod.GET, Person.class)
        .parameters(params("name", "Ann", "limit", "5", "offset", "10", "scope", "recent")).build());
    assertEquals(params("query[name]", "Ann", "limit", "5", "offset", "10", "scope", "recent"),
        query.getParameters());
    String url = RemoteRequest.buildUrlFromRemoteRequest(query).toString();
    // Four parameters give three & separators, so split yields four pieces.
    assertEquals(4, url.split("&").length);
    assertTrue(url.contains("scope=recent") && url.contains("query%5Bname%5D=Ann"));

    // For a POST, scope is expected to be dropped and name to stay unwrapped on the query string.
    RemoteRequest post = adapter.preProcessRemoteRequest(adapter
        .createRemoteRequestBuilder("recent", RequestMethod.POST, Person.class)
        .parameters(params("name", "Ann", "scope", "recent")).build());
    assertEquals("http://rails.example.com/api/people.json?name=Ann",
        RemoteRequest.buildUrlFromRemoteRequest(post).toString());
  }

  @Test
  public void headersDefaultToJsonUnlessSetInAnyCase() {
    // The caller's lower-case accept header is expected to count as Accept, so only Content-Type
    // is added.
    RemoteRequest request = adapter.createRemoteRequestBuilder(RequestMethod.GET, Person.class)
        .headers(params("accept", "text/html")).build();
    assertEquals(params("accept", "text/html", "Content-Type", "application/json"),
        RemoteRequest.resolveHeaders(request, request.getHeaders()));
    assertEquals(params("Content-Type", "application/json", "Accept", "application/json"),
        RemoteRequest.resolveHeaders(request, null));
  }
}
