/*
 * Configures the shared routing for a plain REST server: GET parameter names are wrapped as
 * query[name] except limit and offset, and the server location comes from one base URL.
 */
package com.branenia.rails_droid.http;

import com.branenia.rails_droid.Actions;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRequest;

import java.net.URI;
import java.net.URISyntaxException;

public class BaseRestRouterAdapter extends RouterAdapter {
  
  public BaseRestRouterAdapter()
  {
    super();
    this.setQueryPrefix("query[%s]");
    unwrappableParams.add("limit");
    unwrappableParams.add("offset");
  }
  
  public String determinePathByTraversingObject(RemoteObject obj)
  {
    return null;
  }
  
  @Override
  public RemoteRequest createRemoteRequest(Actions action, RemoteObject remoteObject) {
    return null;
  }
  
  /**
   * URI.getPort gives -1 when the URL has no port, and setPort turns that into 80. The URL's path
   * becomes basePath, and a malformed URL surfaces as IllegalArgumentException.
   */
  public void setBaseUrl(String baseUrl)
  {
    URI uri;
    try {
      uri = new URI(baseUrl);
      setHost(uri.getHost());
      setScheme(uri.getScheme());
      setPort(uri.getPort());
      setBasePath(uri.getPath());
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public String getRequestIncrementalPath(String requestMethod) {
    return "";
  }
}
