/*
 * Keeps, per host name, an SSLContext whose trust store holds only that host's pinned certificate,
 * and applies it to HTTPS connections to that host. setupCa must run for a host before
 * useCertPinningSSLContext changes that host's connections; hosts with no entry keep the JVM's
 * default trust. getInstance and both instance methods are synchronized, guarding the shared
 * instance and map.
 */
package com.branenia.rails_droid.http;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Keeps, for each pinned host, an SSLContext that trusts the pinned certificate alone.
 */
public class CertPinningManager {

  private static CertPinningManager instance;
  /**
   * Keyed by the exact host string and matched against URL.getHost(), so pinning localhost does
   * not cover the same server reached by IP.
   */
  private final Map<String, SSLContext> sslContexts = new HashMap<String, SSLContext>();

  public static synchronized CertPinningManager getInstance() {
    if (instance == null) {
      instance = new CertPinningManager();
    }
    return instance;
  }

  /**
   * Pins the X.509 certificate (PEM or DER) for the host.
   */
  public synchronized void setupCa(String hostname, byte[] cert) {
    try {
      Certificate certificate = CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(cert));
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // load(null, null) creates an empty store, so the single "ca" entry is the only certificate
      // the trust manager accepts.
      keyStore.load(null, null);
      keyStore.setCertificateEntry("ca", certificate);
      TrustManagerFactory trustManagerFactory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(keyStore);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
      // A second call for the same host replaces the earlier context.
      sslContexts.put(hostname, sslContext);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot pin the certificate for " + hostname, e);
    }
  }

  /**
   * Gives an https connection to a pinned host the socket factory of that host's SSLContext.
   */
  public synchronized HttpURLConnection useCertPinningSSLContext(HttpURLConnection connection) {
    SSLContext sslContext = sslContexts.get(connection.getURL().getHost());
    // Plain HTTP connections and unpinned hosts are returned unchanged.
    if (sslContext != null && connection instanceof HttpsURLConnection) {
      ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
    }
    return connection;
  }
}
