// Stand-in for a Rails app's JSON API, for the tests and the example of rails_droid: it keeps records
// of any resource in memory and signs one user in and out, over HTTP and over HTTPS with a self-signed
// certificate for localhost that it makes at start with the JDK's keytool.
// Usage: java stubs/RailsStub.java <port> <https port> <email> <password>   (0 picks a free port)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a JSON API on loopback over HTTP and HTTPS, with both servers routed to one synchronized
 * handler, so every request shares the static record maps, the session set and the single id
 * counter one at a time. The handler strips the /api/ prefix and the .json suffix, then picks a
 * branch by path segments and HTTP method: signing in with email and password from form or query
 * parameters, logging out, listing or creating records under any resource name, and reading,
 * updating members of or deleting one record. Each record keeps its values as raw JSON text, read
 * by members and written back by json, and ids come from one counter shared by all resources. Only
 * the session branch calls signedIn, which accepts a known session cookie or matching Basic
 * credentials; the resource routes check neither. Any runtime exception, such as a non-numeric id
 * or truncated JSON, gets a 400 answer.
 */
public class RailsStub {
  private static final String STORE_PASSWORD = "stand-in";
  private static final Map<String, Map<Long, Map<String, String>>> resources = new HashMap<>();
  private static final Set<String> sessions = new HashSet<>();
  private static long nextId = 1;
  private static String email;
  private static String password;

  public static void main(String[] args) throws Exception {
    email = args[2];
    password = args[3];
    Path certificate = Files.createTempDirectory("rails-stub").resolve("localhost.crt");
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(sslContext(certificate)));
    for (HttpServer server : new HttpServer[] {http, https}) {
      server.createContext("/api/", RailsStub::handle);
      server.start();
    }
    System.out.println("http: http://127.0.0.1:" + http.getAddress().getPort() + "/api");
    System.out.println("https: https://localhost:" + https.getAddress().getPort() + "/api");
    System.out.println("certificate: " + certificate);
  }

  private static SSLContext sslContext(Path certificate) throws Exception {
    Path keyStore = certificate.resolveSibling("localhost.p12");
    String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
    run(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
        "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
    run(keytool, "-exportcert", "-rfc", "-alias", "localhost", "-keystore", keyStore.toString(),
        "-storepass", STORE_PASSWORD, "-file", certificate.toString());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStore)) {
      store.load(in, STORE_PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(store, STORE_PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    return context;
  }

  private static void run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    if (process.waitFor() != 0) throw new IllegalStateException("keytool failed");
  }

  // /api/<resources>.json, /api/<resources>/<id>.json, /api/session.json and /api/logout.json
  private static synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath().substring("/api/".length());
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
      String[] parts = path.endsWith(".json") ? path.substring(0, path.length() - 5).split("/") : new String[0];
      if (parts.length == 1 && parts[0].equals("session") && !method.equals("PUT") && !method.equals("DELETE")) {
        Map<String, String> params = method.equals("POST") ? form(body) : query;
        if (params.containsKey("email")) {
          if (!email.equals(params.get("email")) || !password.equals(params.get("password"))) {
            send(exchange, 401, "{\"error\":\"Invalid email or password\"}");
            return;
          }
          String session = UUID.randomUUID().toString();
          sessions.add(session);
          exchange.getResponseHeaders().add("Set-Cookie", "_session_id=" + session + "; Path=/");
        } else if (!signedIn(exchange)) {
          send(exchange, 401, "{\"error\":\"Not signed in\"}");
          return;
        }
        send(exchange, 200, "{\"email\":\"" + email + "\"}");
      } else if (parts.length == 1 && parts[0].equals("logout") && method.equals("POST")) {
        sessions.remove(sessionCookie(exchange));
        send(exchange, 204, null);
      } else if (parts.length == 1 && (method.equals("GET") || method.equals("POST"))) {
        Map<Long, Map<String, String>> records = resources.computeIfAbsent(parts[0], name -> new TreeMap<>());
        if (method.equals("POST")) {
          Map<String, String> record = members(body);
          record.put("id", String.valueOf(nextId));
          records.put(nextId++, record);
          send(exchange, 201, json(record));
          return;
        }
        List<String> found = new ArrayList<>();
        for (Map<String, String> record : records.values()) {
          if (matches(record, query)) found.add(json(record));
        }
        int offset = Math.min(found.size(), Integer.parseInt(query.getOrDefault("offset", "0")));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(found.size())));
        found = found.subList(offset, Math.min(found.size(), offset + limit));
        send(exchange, 200, "[" + String.join(",", found) + "]");
      } else if (parts.length == 2 && resources.containsKey(parts[0])
          && resources.get(parts[0]).containsKey(Long.valueOf(parts[1]))) {
        Map<String, String> record = resources.get(parts[0]).get(Long.valueOf(parts[1]));
        if (method.equals("DELETE")) {
          resources.get(parts[0]).remove(Long.valueOf(parts[1]));
          send(exchange, 204, null);
        } else if (method.equals("PUT")) {
          record.putAll(members(body));
          record.put("id", parts[1]);
          send(exchange, 200, json(record));
        } else if (method.equals("GET")) {
          send(exchange, 200, json(record));
        } else {
          send(exchange, 404, "{\"error\":\"Not found\"}");
        }
      } else {
        send(exchange, 404, "{\"error\":\"Not found\"}");
      }
    } catch (RuntimeException e) {
      send(exchange, 400, "{\"error\":\"Bad request\"}");
    }
  }

  private static boolean signedIn(HttpExchange exchange) {
    String basic = "Basic " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8));
    return sessions.contains(sessionCookie(exchange)) || basic.equals(exchange.getRequestHeaders().getFirst("Authorization"));
  }

  private static String sessionCookie(HttpExchange exchange) {
    for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
      for (String cookie : cookies.split(";")) {
        if (cookie.trim().startsWith("_session_id=")) return cookie.trim().substring("_session_id=".length());
      }
    }
    return null;
  }

  // query[field]=value keeps the records whose field has that value
  private static boolean matches(Map<String, String> record, Map<String, String> query) {
    for (Map.Entry<String, String> entry : query.entrySet()) {
      if (entry.getKey().startsWith("query[") && entry.getKey().endsWith("]")) {
        String value = record.get(entry.getKey().substring(6, entry.getKey().length() - 1));
        if (value == null || !value.replaceAll("^\"|\"$", "").equals(entry.getValue())) return false;
      }
    }
    return true;
  }

  private static Map<String, String> form(String encoded) {
    Map<String, String> params = new HashMap<>();
    if (encoded == null || encoded.isEmpty()) return params;
    for (String pair : encoded.split("&")) {
      String[] keyValue = pair.split("=", 2);
      params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
          keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
    }
    return params;
  }

  // The members of a JSON object, each value kept as its JSON text
  private static Map<String, String> members(String json) {
    Map<String, String> members = new LinkedHashMap<>();
    int at = json.indexOf('{') + 1;
    for (int keyStart = json.indexOf('"', at); at > 0 && keyStart >= 0; keyStart = json.indexOf('"', at)) {
      int keyEnd = endOfString(json, keyStart);
      int valueStart = json.indexOf(':', keyEnd) + 1;
      int valueEnd = endOfValue(json, valueStart);
      members.put(json.substring(keyStart + 1, keyEnd), json.substring(valueStart, valueEnd).trim());
      at = valueEnd + 1;
    }
    return members;
  }

  private static int endOfString(String json, int quote) {
    for (int i = quote + 1; ; i++) {
      if (json.charAt(i) == '\\') i++;
      else if (json.charAt(i) == '"') return i;
    }
  }

  private static int endOfValue(String json, int start) {
    int depth = 0;
    for (int i = start; ; i++) {
      char c = json.charAt(i);
      if (c == '"') i = endOfString(json, i);
      else if (c == '{' || c == '[') depth++;
      else if (depth > 0 && (c == '}' || c == ']')) depth--;
      else if (depth == 0 && (c == ',' || c == '}')) return i;
    }
  }

  private static String json(Map<String, String> record) {
    List<String> members = new ArrayList<>();
    for (Map.Entry<String, String> member : record.entrySet()) {
      members.add("\"" + member.getKey() + "\":" + member.getValue());
    }
    return "{" + String.join(",", members) + "}";
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
