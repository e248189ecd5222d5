/* Stand-in for the host framework's key store resource (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.core.resource.security;

import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.susi.core.resource.SusiResource;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * {@code <object key="hashKeystore" class="com.lanbelor.susi.core.resource.security.KeyStoreCfgImpl" file="keystore.jks" type="JKS"
 * password=".." alias=".."/>}; the file is relative to the configuration's folder, the password opens store and key entry.
 */
public class KeyStoreCfgImpl extends SusiResource implements KeyStoreCfg {

  private KeyStore keyStore;

  /** the store, loaded on first use */
  public synchronized KeyStore keyStore() throws KeyStoreException {
    if (keyStore == null)
      try (InputStream in = new FileInputStream(dataFileCore(getAttrVal("file")))) {
        KeyStore ks = KeyStore.getInstance(getAttrVal("type", "JKS"));
        ks.load(in, keyStorePwd().toCharArray());
        keyStore = ks;
      } catch (Exception e) {
        throw new KeyStoreException("unable to load the key store of " + buildCfgHierarchyInfo() + ": " + e.getMessage(), e);
      }
    return keyStore;
  }

  public String keyStoreAlias() {
    return getAttrVal("alias");
  }

  public String keyStorePwd() {
    return getAttrVal("password", "");
  }
}
