/* Stand-in for the host framework's key and trust store resources (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.config.interfaces.security.TrustStoreCfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Java key store from the configuration, as key store (the key and certificate of {@code alias}) and as trust
 * store (all its certificates):
 * {@code <object class="com.lanbelor.susi.security.cfg.KeyStoreResource" file="keystore.p12" password=".." alias=".."/>};
 * a relative file is read from the configuration folder (the root's cfgDir); {@code type} defaults to PKCS12; the
 * password opens store and key entry.
 */
public class KeyStoreResource extends SusiResource implements KeyStoreCfg, TrustStoreCfg {

  private KeyStore keyStore;
  private X509Certificate certificate;
  private PrivateKey key;
  private final List<X509Certificate> trusted = new ArrayList<X509Certificate>();
  private boolean loaded;

  /** Reads the store on first use (handlers that ask for it may be set up before this object). */
  private synchronized void load() {
    if (loaded)
      return;
    loaded = true;
    File f = dataFileCore(getAttrVal("file", ""));
    char[] pwd = keyStorePwd().toCharArray();
    try (InputStream in = new FileInputStream(f)) {
      KeyStore ks = KeyStore.getInstance(getAttrVal("type", "PKCS12"));
      ks.load(in, pwd);
      keyStore = ks;
      for (String a : Collections.list(ks.aliases())) {
        Certificate c = ks.getCertificate(a);
        if (c instanceof X509Certificate)
          trusted.add((X509Certificate) c);
      }
      String alias = keyStoreAlias();
      if (alias != null) {
        certificate = (X509Certificate) ks.getCertificate(alias);
        key = (PrivateKey) ks.getKey(alias, pwd);
        if (certificate == null || key == null)
          throw new IllegalStateException("no key '" + alias + "' in " + f);
      }
    } catch (Exception e) {
      throw new IllegalStateException("unable to read the key store " + f + " of " + buildCfgHierarchyInfo() + ": " + e.getMessage(), e);
    }
  }

  @Override
  public X509Certificate keyStoreAliasCertificate() {
    load();
    return certificate;
  }

  @Override
  public PrivateKey keyStoreAliasKey() {
    load();
    return key;
  }

  @Override
  public KeyStore keyStore() {
    load();
    return keyStore;
  }

  @Override
  public String keyStoreAlias() {
    return getAttrVal("alias");
  }

  @Override
  public String keyStorePwd() {
    return getAttrVal("password", "");
  }

  @Override
  public List<X509Certificate> trustedCertificates() {
    load();
    return trusted;
  }
}
