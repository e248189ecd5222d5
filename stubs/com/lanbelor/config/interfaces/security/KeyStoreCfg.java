/* Stand-in for the maker's key store configuration interface (com.lanbelor.config.interfaces.security); written from the callers. */
package com.lanbelor.config.interfaces.security;

import java.security.KeyStore;
import java.security.KeyStoreException;

/** A loaded key store with the alias and password of the key entry to use. */
public interface KeyStoreCfg {

  KeyStore keyStore() throws KeyStoreException;

  String keyStoreAlias();

  String keyStorePwd();
}
