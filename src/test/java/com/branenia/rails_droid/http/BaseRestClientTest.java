/*
 * Drives BaseRestClient end to end against a Rails-like server started as a separate Java process,
 * plus one in-process HttpServer for the header checks. That process is started once for the class
 * and prints its HTTP URL, HTTPS URL and certificate file path on its first three lines. Cookie
 * handling, pinning and the config URL are global, so tests that change them put them back.
 */
package com.branenia.rails_droid.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branenia.rails_droid.CustomCookieManager;
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.rails_droid.SilentRemoteRequestException;
import com.branenia.rails_droid.Utilities;
import com.google.gson.annotations.Expose;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the client against the stand-in Rails server in stubs/, started on free loopback ports.
 */
public class BaseRestClientTest {

  /**
   * Passed to the server process on its command line, so these are the credentials it accepts.
   */
  private static final String EMAIL = "ann@example.com";
  private static final String PASSWORD = "secret";
  private static final Map<String, String> FORM =
      Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded");
  private static Process standIn;
  private static String httpUrl;
  private static String httpsUrl;
  private static String certificate;

  public static class Person {
    @Expose Integer id;
    @Expose String name;
  }

  @BeforeClass
  public static void startStandIn() throws Exception {
    // The java launcher runs the single source file directly. Ports 0 and 0 let it pick free HTTP
    // and HTTPS ports, and its stderr goes to the test's stderr.
    standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RailsStub.java",
        "0", "0", EMAIL, PASSWORD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
    // Each line is split on spaces and the second token is kept, in fixed order. A missing line
    // makes readLine return null and the split throw.
    httpUrl = out.readLine().split(" ")[1];
    httpsUrl = out.readLine().split(" ")[1];
    certificate = out.readLine().split(" ")[1];
  }

  @AfterClass
  public static void stopStandIn() {
    standIn.destroy();
  }

  @Before
  public void pointAtStandIn() {
    // putAndDeleteSendTheHeadersOfTheRequest points the URL at its own server, so each test resets
    // it here.
    RemoteRailsConfig.getInstance().setUrl(httpUrl);
  }

  private static String body(List<String> lines) {
    StringBuilder body = new StringBuilder();
    for (String line : lines) {
      body.append(line);
    }
    return body.toString();
  }

  private static Map<String, String> credentials(String password) {
    Map<String, String> credentials = new HashMap<String, String>();
    credentials.put("email", EMAIL);
    credentials.put("password", password);
    return credentials;
  }

  /**
   * Passes only if the GET throws RemoteRequestException with this status. The AssertionError from
   * fail is not caught here.
   */
  private static void assertStatus(int status, URI uri) throws Exception {
    try {
      new BaseRestClient().get(uri);
      fail("expected status " + status);
    } catch (RemoteRequestException e) {
      assertEquals(status, e.getStatusCode());
    }
  }

  @Test
  public void recordsAreCreatedListedUpdatedAndDeleted() throws Exception {
    RouterAdapter adapter = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(Person.class);
    BaseRestClient client = new BaseRestClient();
    Person ann = new Person();
    ann.name = "Ann";
    RemoteRequest create = adapter.createRemoteRequestBuilder(RequestMethod.POST, Person.class).build();
    // The id comes from the parsed create reply and is used below for the filter check and the
    // item URI.
    ann.id = ((Person) Utilities.transformJsonToObject(
        body(client.post(create, Utilities.transformObjectToJson(ann))), Person.class)).id;

    RemoteRequest byName = adapter.preProcessRemoteRequest(adapter
        .createRemoteRequestBuilder(RequestMethod.GET, Person.class)
        .parameters(Collections.singletonMap("name", "Ann")).build());
    // Exactly one match is expected, so no other Person with this name may exist on the server.
    Person[] found = (Person[]) Utilities.transformJsonToObject(body(client.get(byName)), Person[].class);
    assertEquals(1, found.length);
    assertEquals(ann.id, found[0].id);

    URI uri = URI.create(httpUrl + "/people/" + ann.id + ".json");
    ann.name = "Anna";
    client.put(uri, Utilities.transformObjectToJson(ann));
    assertEquals("Anna", ((Person) Utilities.transformJsonToObject(body(client.get(uri)), Person.class)).name);
    assertEquals(204, BaseRestClient.delete(uri));
    assertStatus(404, uri);
  }

  @Test
  public void authenticateSignsInByPostOrGetOnly() throws Exception {
    URI session = URI.create(httpUrl + "/session.json");
    // POST and GET both sign in, and GET also works with null headers; the reply includes the
    // account's email.
    assertTrue(body(BaseRestClient.authenticate(session, credentials(PASSWORD), FORM, "POST")).contains(EMAIL));
    assertTrue(body(BaseRestClient.authenticate(session, credentials(PASSWORD), FORM, "GET")).contains(EMAIL));
    assertTrue(body(BaseRestClient.authenticate(session, credentials(PASSWORD), null, "GET")).contains(EMAIL));
    try {
      BaseRestClient.authenticate(session, credentials("wrong"), FORM, "POST");
      fail("wrong password");
    } catch (RemoteRequestException e) {
      assertEquals(401, e.getStatusCode());
    }
    try {
      // Any other method is refused as SilentRemoteRequestException, whose status is 0. A plain
      // RemoteRequestException here would escape the catch and fail the test.
      BaseRestClient.authenticate(session, credentials(PASSWORD), FORM, "PUT");
      fail("unsupported method");
    } catch (SilentRemoteRequestException expected) {
    }
  }

  private static void pinStandInCertificate() throws Exception {
    InputStream cert = new FileInputStream(certificate);
    RemoteRailsConfig.getInstance().addCertForPinning("localhost", cert);
    cert.close();
  }

  @Test
  public void basicAuthorizationIsCachedForTheHostSchemeAndPort() throws Exception {
    // The host is switched to localhost, and the first GET gets 401 because no credentials are
    // sent yet.
    URI session = URI.create(httpUrl.replace("127.0.0.1", "localhost") + "/session.json");
    assertStatus(401, session);
    String basic = "Basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + PASSWORD).getBytes("UTF-8"));
    // Credentials go only as a Basic Authorization header. The plain GET after it succeeds, so the
    // header was kept for this host, scheme and port.
    BaseRestClient.authenticate(session, null, Collections.singletonMap("Authorization", basic), "GET");
    assertTrue(body(new BaseRestClient().get(session)).contains(EMAIL));
    pinStandInCertificate();
    RemoteRailsConfig.getInstance().setUseCertPinning(true);
    try {
      // The same host over HTTPS on the other port still gets 401, so the kept header is not
      // reused there. Pinning is on so that the TLS handshake succeeds.
      assertStatus(401, URI.create(httpsUrl + "/session.json"));
    } finally {
      RemoteRailsConfig.getInstance().setUseCertPinning(false);
    }
  }

  @Test
  public void putAndDeleteSendTheHeadersOfTheRequest() throws Exception {
    final List<String> received = new ArrayList<String>();
    // Port 0 picks a free port. Each request records its method and X-Token header and gets 204
    // with no body (length -1).
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token"));
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    try {
      RemoteRailsConfig.getInstance().setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
      RemoteRequest request = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(Person.class)
          .createRemoteRequestBuilder(RequestMethod.PUT, Person.class)
          .headers(Collections.singletonMap("X-Token", "t1")).build();
      new BaseRestClient().put(request, "{}");
      // The request built for PUT is also passed to delete, which sends DELETE with the same
      // headers.
      BaseRestClient.delete(request);
      assertEquals(Arrays.asList("PUT t1", "DELETE t1"), received);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void defaultCookieHandlerKeepsTheSessionUntilDeauthenticate() throws Exception {
    URI session = URI.create(httpUrl + "/session.json");
    // The JVM-wide CookieHandler holds the session from this sign-in. After deauthenticate the
    // same GET is refused with 401.
    BaseRestClient.authenticate(session, credentials(PASSWORD), FORM, "POST");
    assertTrue(body(new BaseRestClient().get(session)).contains(EMAIL));
    BaseRestClient.deauthenticate(URI.create(httpUrl + "/logout.json"));
    assertStatus(401, session);
  }

  @Test
  public void customCookieManagerKeepsTheSession() throws Exception {
    CookieHandler defaultHandler = CookieHandler.getDefault();
    // With the JVM default handler removed, only the CustomCookieManager set on the config can
    // carry the session cookie.
    CookieHandler.setDefault(null);
    RemoteRailsConfig config = RemoteRailsConfig.getInstance();
    URI session = URI.create(httpUrl + "/session.json");
    try {
      config.setCustomCookieManager(new CustomCookieManager());
      BaseRestClient.authenticate(session, credentials(PASSWORD), FORM, "POST");
      assertTrue(body(new BaseRestClient().get(session)).contains(EMAIL));
      config.setCustomCookieManager(new CustomCookieManager());
      assertStatus(401, session);
    } finally {
      // Clears the config's manager and restores the JVM handler for the tests that follow.
      config.setCustomCookieManager(null);
      CookieHandler.setDefault(defaultHandler);
    }
  }

  @Test
  public void onlyThePinnedCertificateIsTrusted() throws Exception {
    RemoteRailsConfig config = RemoteRailsConfig.getInstance();
    URI people = URI.create(httpsUrl + "/people.json");
    config.setUseCertPinning(true);
    try {
      try {
        // Pinning is on but nothing is pinned for this host yet, so the handshake is expected to
        // fail.
        new BaseRestClient().get(people);
        fail("certificate not pinned");
      } catch (SSLHandshakeException expected) {
      }
      pinStandInCertificate();
      // After pinning, the same GET succeeds and the reply is a JSON array.
      assertTrue(body(new BaseRestClient().get(people)).startsWith("["));
    } finally {
      config.setUseCertPinning(false);
    }
  }
}
