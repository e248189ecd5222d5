/* Stand-in for the maker's key store configuration (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A key store with the alias of the key to use. */
public interface KeyStoreCfg {

  X509Certificate keyStoreAliasCertificate();

  PrivateKey keyStoreAliasKey();
}
