/* Stand-in for the host framework's key and trust store resources (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.config.interfaces.security.TrustStoreCfg;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;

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
 * a relative file is read from the configuration folder; {@code type} defaults to PKCS12.
 */
public class KeyStoreResource extends CodeObject implements KeyStoreCfg, TrustStoreCfg {

  private X509Certificate certificate;
  private PrivateKey key;
  private final List<X509Certificate> trusted = new ArrayList<X509Certificate>();

  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();
    File f = new File(getAttrValNotNull("file"));
    if (!f.isAbsolute())
      f = new File(SSysCfgImpl.instance().cfgDir(), f.getPath());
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
          throw new CodeSystemException("no key '" + alias + "' in " + f);
      }
    } catch (CodeSystemException e) {
      throw e;
    } catch (Exception e) {
      throw new CodeSystemException("unable to read the key store " + f + ": " + e.getMessage(), e);
    }
  }

  @Override
  public X509Certificate keyStoreAliasCertificate() {
    return certificate;
  }

  @Override
  public PrivateKey keyStoreAliasKey() {
    return key;
  }

  @Override
  public List<X509Certificate> trustedCertificates() {
    return trusted;
  }
}
