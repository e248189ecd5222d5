/* Stand-in for the maker's key store configuration (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A loaded key store with the alias and password of the key entry to use. */
public interface KeyStoreCfg {

  X509Certificate keyStoreAliasCertificate();

  PrivateKey keyStoreAliasKey();

  KeyStore keyStore() throws KeyStoreException;

  String keyStoreAlias();

  String keyStorePwd();
}
