/*
 * Declares the client calls for reading, creating and updating resources. Each call returns the
 * response body as lines and takes either a ready URI or a RemoteRequest.
 */
package com.branenia.rails_droid.http;

import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.RemoteRequestException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Sends requests to the Rails server and returns the lines of the response body.
 */
public interface IRestClient {

  /**
   * Only the get overloads declare URISyntaxException and JSONException.
   */
  List<String> get(URI uri)
      throws IOException, URISyntaxException, JSONException, RemoteRequestException;

  List<String> get(RemoteRequest remoteRequest)
      throws IOException, URISyntaxException, JSONException, RemoteRequestException;

  List<String> get(URI uri, Map<String, String> headers)
      throws IOException, URISyntaxException, JSONException, RemoteRequestException;

  List<String> post(URI uri, String body, Map<String, String> headers)
      throws IOException, RemoteRequestException;

  List<String> post(RemoteRequest remoteRequest, String body)
      throws IOException, RemoteRequestException;

  /**
   * Deleting and signing in are not declared here; the tests call them as static methods of
   * BaseRestClient.
   */
  List<String> post(URI uri, String body) throws IOException, RemoteRequestException;

  List<String> put(URI uri, String body) throws IOException, RemoteRequestException;

  List<String> put(RemoteRequest remoteRequest, String body)
      throws IOException, RemoteRequestException;
}
