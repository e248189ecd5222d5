/* Stand-in for the host framework's key store resource (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.core.resource.security;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.susi.core.resource.SusiResource;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * {@code <object key="hashKeystore" class="com.lanbelor.susi.core.resource.security.KeyStoreCfgImpl" file="keystore.jks" type="JKS"
 * password=".." alias=".."/>}; the file is relative to the configuration's folder, the password opens store and key entry.
 */
public class KeyStoreCfgImpl extends SusiResource implements KeyStoreCfg {

  private KeyStore keyStore;

  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();
    try (InputStream in = new FileInputStream(dataFileCore(getAttrValNotNull("file")))) {
      keyStore = KeyStore.getInstance(getAttrVal("type", "JKS"));
      keyStore.load(in, keyStorePwd().toCharArray());
    } catch (Exception e) {
      throw new CodeSystemException("unable to load the key store of " + buildCfgHierarchyInfo() + ": " + e.getMessage(), e);
    }
  }

  public KeyStore keyStore() {
    return keyStore;
  }

  public String keyStoreAlias() {
    return getAttrVal("alias");
  }

  public String keyStorePwd() {
    return getAttrVal("password", "");
  }
}
