/* Stand-in for the host framework's key and trust store resources (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.access.CodeObject;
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
 * a relative file is read from the configuration folder (the root's cfgDir); {@code type} defaults to PKCS12.
 */
public class KeyStoreResource extends CodeObject implements KeyStoreCfg, TrustStoreCfg {

  private X509Certificate certificate;
  private PrivateKey key;
  private final List<X509Certificate> trusted = new ArrayList<X509Certificate>();
  private boolean loaded;

  /** Reads the store on first use (handlers that ask for it may be set up before this object). */
  private synchronized void load() {
    if (loaded)
      return;
    loaded = true;
    CodeObject root = this;
    while (root.getParent() != null)
      root = root.getParent();
    File f = new File(getAttrVal("file", ""));
    if (!f.isAbsolute())
      f = new File(root.getAttrVal("cfgDir", "."), f.getPath());
    char[] pwd = getAttrVal("password", "").toCharArray();
    try (InputStream in = new FileInputStream(f)) {
      KeyStore ks = KeyStore.getInstance(getAttrVal("type", "PKCS12"));
      ks.load(in, pwd);
      for (String a : Collections.list(ks.aliases())) {
        Certificate c = ks.getCertificate(a);
        if (c instanceof X509Certificate)
          trusted.add((X509Certificate) c);
      }
      String alias = getAttrVal("alias");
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
  public List<X509Certificate> trustedCertificates() {
    load();
    return trusted;
  }
}
