/* Stand-in for the maker's trust store configuration (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.security;

import java.security.cert.X509Certificate;
import java.util.List;

/** The certificates to trust. */
public interface TrustStoreCfg {

  List<X509Certificate> trustedCertificates();
}
