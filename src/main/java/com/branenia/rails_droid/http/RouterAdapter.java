/*
 * Holds the server location and naming rules and turns them into RemoteRequest builders and final
 * query parameters. createRemoteRequestBuilder derives a resource path from basePath plus either a
 * registered ObjectMapping or the inflected class name. preProcessRemoteRequest later wraps GET
 * parameter names in queryPrefix. Subclasses set the prefix and the unwrappable names and supply
 * getRequestIncrementalPath.
 */
package com.branenia.rails_droid.http;

import com.branenia.rails_droid.Inflector;
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common implementation of HTTP routing.
 * 
 */
public abstract class RouterAdapter implements IRouterAdapter {

  private static Log log = LogFactory.getLog(RouterAdapter.class);
  
  protected String host;
  /**
   * getFullyQuallifiedBasePath leaves ports 80 and 443 out of the URL.
   */
  protected int port = 80;
  protected String scheme = "http";
  protected String basePath = "";
  protected String suffix = "json";
  /**
   * A String.format pattern with one %s for the parameter name; when it is null or empty, names
   * are sent unwrapped.
   */
  protected String queryPrefix;
  /**
   * Parameter names that preProcessRemoteRequest never wraps, in addition to scope.
   */
  protected List<String> unwrappableParams = new ArrayList<String>();
  
  /**
   * Kept apart from objectNameMappings and not read by any builder method here.
   */
  private String objectNameMapping = "";
  /**
   * One entry per class; registering the same class again replaces its mapping.
   */
  protected Map<Class<?>, ObjectMapping> objectNameMappings = new HashMap<Class<?>,ObjectMapping>();
  
  public void registerObjectNameMappings(Class<?> clazz, String objectNameMapping,
      String objectNameMappingPluralized) {
    this.objectNameMappings.put(clazz, new ObjectMapping(objectNameMapping,
        objectNameMappingPluralized));
  }
  
  public ObjectMapping getObjectNameMappingsByClass(Class<?> clazz) {
    return objectNameMappings.get(clazz);
  }
  
  public String getFullyQuallifiedBasePath() {
    String url = this.scheme + "://" + this.host;
    if(this.port != 80 && this.port != 443) url = url + ":" + this.port;
    url = url + this.basePath;
    return url;
  }

  public String getQueryPrefix() {
    return queryPrefix == null ? "" : queryPrefix;
  }
  
  public void setQueryPrefix(String prefix) {
    this.queryPrefix = prefix;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    // Negative ports, including the -1 that URI.getPort returns when no port is given, fall back
    // to 80.
    if (port < 0) {
      this.port = 80;
    } else {
      this.port = port;
    }
  }

  public String getScheme() {
    return scheme;
  }

  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public String getBasePath() {
    return basePath;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public abstract String  getRequestIncrementalPath(String requestMethod);

  public String getObjectNameMapping() {
    return objectNameMapping;
  }

  public void setObjectNameMapping(String objectNameMapping) {
    this.objectNameMapping = objectNameMapping;
  }

  public RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(String queryScope, RequestMethod requestMethod) {
    return createRemoteRequestBuilder(queryScope, requestMethod, null);
  }

  public RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(String queryScope, RequestMethod requestMethod,
      Class<?> clazz) {
    RemoteRequest.RemoteRequestBuilder builder = new RemoteRequest.RemoteRequestBuilder();
    // The method is stored as its enum name, which preProcessRemoteRequest later compares with
    // RequestMethod.GET.name().
    builder.requestMethod(requestMethod.name());

    String path = "";
    // With a class, the path is basePath, "/", then the registered pluralized name, or failing
    // that the simple class name passed through Inflector.pluralize and then Inflector.underscore.
    // Without a class the path is basePath alone.
    if (clazz != null) {
      if (objectNameMappings.get(clazz) != null) {
        path = this.basePath + "/"
            + objectNameMappings.get(clazz).getObjectNameMappingPluralized();
      } else path = this.basePath + "/"
          + Inflector.underscore((Inflector.pluralize(clazz.getSimpleName())));
    } else {
      path = this.basePath; // base path may be an empty String "" for REST based servers
    }
    builder.suffix(this.suffix);
    builder.path(path);

    // Only send the query scope in the request if we are dealing with a GET by query.
    if (requestMethod == RequestMethod.GET && queryScope != null && !queryScope.isEmpty())
      builder.sendQueryScopeInRequest(true);

    return builder;
  }

  public RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(RequestMethod requestMethod,
      Class<?> clazz) {
    // An empty scope means the query scope is never flagged for sending.
    return createRemoteRequestBuilder("", requestMethod, clazz);
  }

  // Insure returned properties are parameterized within a preset namespace.
  public RemoteRequest preProcessRemoteRequest(RemoteRequest remoteRequest) {

    if (RemoteRailsConfig.DEBUG) {
      log.info("DEBUG pre-process request: " + ReflectionToStringBuilder.toString(remoteRequest));
    }
    // Only GET requests are rewritten; every other request is returned untouched.
    if (remoteRequest.getRequestMethod().equals(RequestMethod.GET.name())) {
      // getQueryPrefix never returns null, so only an empty prefix falls back to "%s", which
      // formats each name to itself.
      String prefix = getQueryPrefix() == null || getQueryPrefix().isEmpty() ? "%s"
          : getQueryPrefix();
      Map<String, String> wrappedQueryParams = new HashMap<String, String>();
      if (remoteRequest.getParameters() != null) {

        for (Map.Entry<String, String> e : remoteRequest.getParameters().entrySet()) {
          // With prefix query[%s], a key such as name becomes query[name], while scope and any
          // unwrappable key, such as limit and offset in BaseRestRouterAdapter, keep their names.
          if (e.getKey().equals("scope") || unwrappableParams.contains(e.getKey())) {
            wrappedQueryParams.put(e.getKey(), e.getValue());
          } else {
            wrappedQueryParams.put(String.format(prefix, e.getKey()), e.getValue());
          }
        }
      }

      // The parameters are replaced by a new map, so a null map becomes an empty one.
      remoteRequest.setParameters(wrappedQueryParams);
    }
    return remoteRequest;
  }
  
  /**
   * Singular and pluralized resource names for a class; only the pluralized name is used when
   * building paths here.
   */
  public static class ObjectMapping {
    private final String objectNameMapping;
    private final String objectNameMappingPluralized;
    
    ObjectMapping(String objectMapping, String objectMappingPluralized) {
      this.objectNameMapping = objectMapping;
      this.objectNameMappingPluralized = objectMappingPluralized;
    }
    
    public String getObjectNameMapping() {
      return objectNameMapping;
    }
    
    public String getObjectNameMappingPluralized() {
      return objectNameMappingPluralized;
    }
  }
  
}
