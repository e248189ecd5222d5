/* Stand-in for the host framework's DICOM endpoint configuration (com.lanbelor.susi): an application entity at a
 * host and port (attributes callingAET, calledAET, host, port; secure with keyStore, trustStore, password). */
package com.lanbelor.susi.core.resource.dcm;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;

public class DcmEndpointImpl extends CodeItem {

  public boolean isSecure() {
    return getAttrValBool("secure", false);
  }

  public String getCallingAET() {
    return getAttrVal("callingAET", "SUSIXDS");
  }

  public String getCalledAET() {
    return getAttrVal("calledAET", null);
  }

  public String host() {
    return getAttrVal("host", "127.0.0.1");
  }

  public int port() {
    return getAttrValInt("port", 104);
  }

  /** the TLS settings of the endpoint (the same for either side here) */
  public SSLConfig sslConfig(SSLConfigType type) {
    return new SSLConfig(getAttrVal("keyStore", null), getAttrVal("trustStore", null), getAttrVal("password", ""), null,
        new String[] { getAttrVal("tlsVersion", "TLSv1.2") });
  }

  @Override
  public String toString() {
    return getCalledAET() + "@" + host() + ":" + port();
  }
}
