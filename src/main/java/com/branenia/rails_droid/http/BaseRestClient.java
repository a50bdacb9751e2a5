/*
 * Sends GET, POST, PUT and DELETE requests over HttpURLConnection and returns each response body
 * as a list of lines, or only the status code for DELETE. Every request goes through
 * getConnection, which sets up cookie handling, collapses leading slashes in the path, adds a
 * cached Basic Authorization header for the origin and may wrap the connection for certificate
 * pinning. Caller headers are applied after that. consumeRequest then reads the body and turns an
 * unreadable response into a RemoteRequestException that carries the status code. authenticate
 * records Basic credentials in a static cache shared by all instances, so later requests to the
 * same origin reuse them until the timeout passes.
 */
package com.branenia.rails_droid.http;

import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.rails_droid.SilentRemoteRequestException;
import com.branenia.rails_droid.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class BaseRestClient implements IRestClient {

  /**
   * Age limit checked in appendAuthentication: 3 * 60 * 60 * 1000 = 10,800,000 ms, and an entry
   * older than this is dropped on its next lookup instead of being sent.
   */
  private static long authTimeout = 3 * 60 * 60 * 1000;// 3 hours in ms
  /**
   * Static and keyed by scheme, host and port, so every client instance shares one entry per
   * origin, and credentials given over https are never sent over http.
   */
  private static Map<String, AuthCache> authCacheMap = new HashMap<String, AuthCache>();
  /**
   * Set only by getConnection, and only when no custom cookie manager is configured; until then it
   * stays null.
   */
  private static CookieHandler cookieManager;

  /**
   * Opens the connection for uri with cookies and cached authorization already applied. Request
   * properties must be set before the connection connects, so callers add their own headers after
   * this returns, and a caller's Authorization header replaces the cached one.
   */
  protected HttpURLConnection getConnection(URI uri) throws IOException {

      // Cookie setup uses exactly one source. A configured custom manager sets and stores cookies
      // per connection, so the JVM-wide handler is left alone. Otherwise an already-known handler
      // is kept, a new CookieManager is installed as the default if none exists, or the existing
      // default is adopted.
      if(RemoteRailsConfig.getInstance().getCustomCookieManager() != null){}
      else if (cookieManager != null) {}
      else if (CookieHandler.getDefault() == null) {
          cookieManager = new CookieManager();
          CookieHandler.setDefault(cookieManager);
      } else cookieManager = CookieHandler.getDefault();

      // must take care of extra slash, i.e 'http://some.host.com//some_path' will kill
      // the request
      String path = uri.getPath();
      // group(1) is everything after the leading run of slashes, so a path of three slashes then
      // a/b gives a/b and the rebuilt path /a/b. A path with a single leading slash also matches
      // and is rebuilt unchanged, and slashes inside the path are not touched.
      Pattern p = Pattern.compile("^\\/+(.*)");
      Matcher m = p.matcher(path);
      URI newUri = null;
      if (m.matches()) {
          path = "/" + m.group(1);
          try {
              // The rebuilt URI keeps scheme, user info, host and port but gets no query or
              // fragment. The raw query is appended as text so the multi-argument constructor does
              // not quote its percent signs a second time.
              newUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, null, null);
              if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()){
                  newUri = new URI(newUri.toURL().toString() + "?" + uri.getRawQuery());
              }
          } catch (URISyntaxException e) { e.printStackTrace(); }

      }

      URL targetUrl = null;
      // newUri stays null when the path did not match or the rebuild threw; the original URI is
      // then used after normalize(), which removes . and .. segments.
      if (newUri != null){
          targetUrl = newUri.toURL();
      } else {
          targetUrl = uri.normalize().toURL();
      }
      if (RemoteRailsConfig.DEBUG) {
          System.out.println("Resolved final url to: " + targetUrl.toString());
      }
      // openConnection does not contact the server yet, so the cookie, auth and pinning steps
      // below can still set request properties.
      HttpURLConnection connection = (HttpURLConnection)targetUrl.openConnection();

      if(RemoteRailsConfig.getInstance().getCustomCookieManager() != null){
          RemoteRailsConfig.getInstance().getCustomCookieManager().setCookies(connection);
      }

      appendAuthentication(connection);
      // Pinning applies only to an https scheme, compared case-insensitively.
      if(RemoteRailsConfig.getInstance().isUseCertPinning() && uri.getScheme().toLowerCase().equals("https")){
          return CertPinningManager.getInstance().useCertPinningSSLContext(connection);
      }
      else{
          return connection;
      }
  }

  /**
   * Reads the whole body line by line, without line terminators, in the platform default charset.
   * getInputStream throws an IOException for statuses of 400 and up as well as for network
   * failures; either case is rethrown as RemoteRequestException with statusCode, so callers only
   * ever receive success bodies.
   */
  private static List<String> consumeRequest(int statusCode, HttpURLConnection urlConnection)
      throws RemoteRequestException, IOException {
    List<String> lines = new ArrayList<String>();

    InputStream in = null;
    try {
      // 200 - 299 what we care about success
      in = new BufferedInputStream(urlConnection.getInputStream());
      // Cookies go to the custom manager only after the input stream opened successfully, so error
      // responses store none.
      if(RemoteRailsConfig.getInstance().getCustomCookieManager() != null){
          RemoteRailsConfig.getInstance().getCustomCookieManager().storeCookies(urlConnection);
      }
      BufferedReader reader = null;

      try {
        reader = new BufferedReader(new InputStreamReader(in));

        String line = null;

        while ((line = reader.readLine()) != null) {
          lines.add(line);
        }

        if (RemoteRailsConfig.DEBUG) {
          System.out.println("Response is: ");
          for (String s : lines) {
            System.out.println(" " + s);
          }
        }

        return lines;
      } finally {
        // Closing the reader also closes the buffered stream and the connection's input stream
        // beneath it.
        reader.close();
      }
    } catch (IOException e) {
      throw new RemoteRequestException("Error trying to access site: " + e.getMessage(),
          statusCode, e);
    }
  }


  /**
   * Likely unsecured communication
   */
  private static void registerAuthentication(URI uri, Map<String,String> headers) throws MalformedURLException {
    // Computed the same way as in appendAuthentication; getConnection may rewrite the path but
    // never the authority, so the key matches on later requests.
    String origin = origin(uri.toURL());
    String auth = headers == null ? null : headers.get("Authorization");
    // Only Basic credentials are cached. A later call for the same origin replaces the entry and
    // restarts the timeout.
    if(auth != null && auth.startsWith("Basic ")){
      authCacheMap.put(origin,new AuthCache(auth));
    }
  }


  /**
   * Cache key made of the protocol, "://" and the URL authority, meaning user info, host and port
   * as written. A URL with an explicit port 443 gets a different key from the same host without a
   * port, so credentials are not shared between the two forms.
   */
  private static String origin(URL url) {
    return url.getProtocol() + "://" + url.getAuthority();
  }


  private static void setRequestProperties(HttpURLConnection urlConnection, Map<String, String> headers) {
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        // setRequestProperty replaces any value already set for the same key.
        urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
      }
    }
  }


  /**
   * Likely unsecured communication
   */
  private static void appendAuthentication(HttpURLConnection urlConnection) {
    // if auth exists and valid, append
    String origin = origin(urlConnection.getURL());
    // An expired entry is removed and no header is added; only authenticate puts an entry back.
    if(authCacheMap.containsKey(origin)){
      //verify it hasn't expired
      if((System.currentTimeMillis() - authCacheMap.get(origin).logOnTime) < authTimeout){
        urlConnection.setRequestProperty("Authorization", authCacheMap.get(origin).data );
      }else {
        authCacheMap.remove(origin);
      }
    }
  }


  @Override
  public List<String> get(URI uri) 
      throws IOException, URISyntaxException, JSONException, RemoteRequestException {
    // A null header map means no extra request properties are set.
    return get(uri, null);
  }

  @Override
  public List<String> get(RemoteRequest remoteRequest) 
      throws IOException, URISyntaxException, JSONException, RemoteRequestException {
    return get(RemoteRequest.buildUrlFromRemoteRequest(remoteRequest),
            RemoteRequest.resolveHeaders(remoteRequest, remoteRequest.getHeaders()));
  }

  @Override
  public List<String> get(URI uri, Map<String, String> headers) 
      throws IOException, URISyntaxException, JSONException, RemoteRequestException {
    HttpURLConnection urlConnection = getConnection(uri);
    setRequestProperties(urlConnection, headers);
    // getResponseCode sends the request, so every header must be set before this call.
    int statusCode = urlConnection.getResponseCode();
    
    // Not all response codes are errors so we rely on consumeRequest to throw exceptions for us
        
    if (RemoteRailsConfig.DEBUG) {
      Utilities.printUrl(urlConnection.getURL());
    }

    return consumeRequest(statusCode, urlConnection);
  }

  @Override
  public List<String> post(URI uri, String body, Map<String, String> headers) 
      throws IOException, RemoteRequestException {
    HttpURLConnection urlConnection = getConnection(uri);
    // A non-null map replaces the JSON defaults entirely: Content-Type and Accept are then sent
    // only if the map contains them.
    if (headers != null) {
      setRequestProperties(urlConnection, headers);
    } else {
      urlConnection.setRequestProperty("Content-Type", "application/json");
      urlConnection.setRequestProperty("Accept", "application/json");
    }
    if (RemoteRailsConfig.DEBUG) {
      Utilities.printUrl(urlConnection.getURL());
    }

    // setDoOutput and the method must be set before connect; the body is written after connect,
    // and close flushes it before getResponseCode reads the reply.
    urlConnection.setDoOutput(true);
    urlConnection.setRequestMethod("POST");

    OutputStreamWriter osw = null;
    urlConnection.connect();
    // With a null body no output stream is opened.
    if (body != null) {
      osw = new OutputStreamWriter(urlConnection.getOutputStream());
      osw.write(body);
      osw.close();
    }

    return consumeRequest(urlConnection.getResponseCode(), urlConnection);
  }

  @Override
  public List<String> post(RemoteRequest remoteRequest, String body)
          throws IOException, RemoteRequestException {
    return post(RemoteRequest.buildUrlFromRemoteRequest(remoteRequest), body, RemoteRequest.resolveHeaders(remoteRequest, remoteRequest.getHeaders()));
  }

  @Override
  public List<String> post(URI uri, String body)
      throws IOException, RemoteRequestException {
    return post(uri, body, null);
  }

  @Override
  public List<String> put(URI uri, String body)
      throws IOException, RemoteRequestException {
    return put(uri, body, null);
  }

  public List<String> put(URI uri, String body, Map<String, String> headers) 
      throws IOException, RemoteRequestException {

    HttpURLConnection urlConnection = getConnection(uri);
    // Unlike post, the JSON defaults are always set first, and caller headers can only override
    // them key by key.
    urlConnection.setRequestProperty("Content-Type", "application/json");
    urlConnection.setRequestProperty("Accept", "application/json");
    setRequestProperties(urlConnection, headers);
    urlConnection.setDoOutput(true);
    urlConnection.setRequestMethod("PUT");

    OutputStreamWriter osw = null;
    urlConnection.connect();
    if (body != null) {
      osw = new OutputStreamWriter(urlConnection.getOutputStream());
      osw.write(body);
      osw.close();
    }

    return consumeRequest(urlConnection.getResponseCode(), urlConnection);
  }

  @Override
  public List<String> put(RemoteRequest remoteRequest, String body) throws IOException,
          RemoteRequestException {
    return put(RemoteRequest.buildUrlFromRemoteRequest(remoteRequest), body,
            RemoteRequest.resolveHeaders(remoteRequest, remoteRequest.getHeaders()));
  }

  public static int delete(URI uri) throws IOException, RemoteRequestException {
    return delete(uri, null);
  }

  /**
   * Static, so it builds a throwaway BaseRestClient to reach the instance method getConnection.
   * The body is never read, so error statuses are returned rather than thrown, and the connection
   * is disconnected before returning.
   */
  public static int delete(URI uri, Map<String, String> headers) throws IOException, RemoteRequestException {
    HttpURLConnection urlConnection = new BaseRestClient().getConnection(uri);
    urlConnection.setRequestProperty("Content-Type", "application/json");
    setRequestProperties(urlConnection, headers);
    urlConnection.setRequestMethod("DELETE");
    urlConnection.connect();
    int statusCode = urlConnection.getResponseCode();
    urlConnection.disconnect();

    return statusCode;
  }

  public static int delete(RemoteRequest remoteRequest) throws IOException, RemoteRequestException {
    return delete(RemoteRequest.buildUrlFromRemoteRequest(remoteRequest),
        RemoteRequest.resolveHeaders(remoteRequest, remoteRequest.getHeaders()));
  }

  /**
   * Basic credentials in headers are cached before sending, so appendAuthentication already
   * applies them to this request; a non-Basic Authorization header is sent as given but not
   * cached. params become a query string: POST sends it as the body, GET appends it after "?", and
   * any other method, including null, throws SilentRemoteRequestException.
   */
  public static List<String> authenticate(URI uri, Map<String,String> params, Map<String,String> headers, String method) throws IOException, RemoteRequestException, URISyntaxException, JSONException {

    StringBuilder queryString = new StringBuilder();
    Utilities.constructQueryParam(params, queryString);

    registerAuthentication(uri, headers);

    if ("POST".equals(method)) {
      // When headers is null, post adds its JSON Content-Type and Accept defaults to this
      // form-style body.
      return new BaseRestClient().post(uri, queryString.toString(), headers);
    } else if ("GET".equals(method)) {
      uri = new URI(uri.toURL().toString() + "?" + queryString);
      return new BaseRestClient().get(uri, headers);
    } else {
      throw new SilentRemoteRequestException("Method is not supported. Attempted to use: " + method);
    }
  }

  public static List<String> deauthenticate(URI uri) 
    throws IOException, RemoteRequestException {
    
    Map<String,String> headers = new HashMap<String,String>();
    headers.put("Content-type","application/x-www-form-urlencoded");

    // Because the header map is non-null, post sends only this form-encoded Content-Type and no
    // JSON defaults; no body is written.
    return new BaseRestClient().post(uri, null, headers);
  }

  public static CookieHandler getCookieHandler() {
    // Returns null until getConnection has run at least once without a custom cookie manager
    // configured.
    return cookieManager;
  }

  // helper struct to manage authcache
  private static class AuthCache {
    /**
     * Creation time in epoch milliseconds, compared against authTimeout in appendAuthentication.
     */
    private final long logOnTime;
    /**
     * The full Authorization header value, including its "Basic " prefix, sent back unchanged.
     */
    private final String data;

    private AuthCache(String data) {
      this.data = data;
      this.logOnTime = System.currentTimeMillis();
    }
  }


}
