/* Stand-in for the host framework's TLS configuration (com.lanbelor.config): key and trust store files of an
 * endpoint, with the protocols and cipher suites to use. */
package com.lanbelor.config.interfaces.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLConfig {

  private final Store keyStore;
  private final Store trustStore;
  private final String[] cipherSuites;
  private final String[] tlsVersion;

  /** the stores are PKCS12 files; cipherSuites null: the defaults */
  public SSLConfig(String keyStoreFile, String trustStoreFile, String password, String[] cipherSuites, String[] tlsVersion) {
    this.keyStore = new Store(keyStoreFile, password);
    this.trustStore = new Store(trustStoreFile, password);
    this.cipherSuites = cipherSuites;
    this.tlsVersion = tlsVersion;
  }

  public Store keyStore() { return keyStore; }
  public Store trustStore() { return trustStore; }
  public String[] cipherSuites() { return cipherSuites; }
  public String[] tlsVersion() { return tlsVersion; }

  /** the key and trust manager algorithm */
  public String algorithm() {
    return KeyManagerFactory.getDefaultAlgorithm();
  }

  /** A key store file. */
  public static class Store {
    private final String file;
    private final String password;

    Store(String file, String password) {
      this.file = file;
      this.password = password;
    }

    private KeyStore load() throws Exception {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(file)) {
        ks.load(in, password.toCharArray());
      }
      return ks;
    }

    public KeyManager[] createKeyManagers(String algorithm) throws Exception {
      KeyManagerFactory f = KeyManagerFactory.getInstance(algorithm);
      f.init(load(), password.toCharArray());
      return f.getKeyManagers();
    }

    public TrustManager[] createTrustManagers(String algorithm) throws Exception {
      TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      f.init(load());
      return f.getTrustManagers();
    }
  }
}
