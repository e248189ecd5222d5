/* Stand-in for the host framework's web service endpoint configuration (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces;

public interface WSE {

  String url();

  String cfgKey();

  /** the configuration key (as cfgKey) */
  String getWseKey();

  java.net.URL URL() throws java.net.MalformedURLException;

  boolean active();

  /** the properties a client sends with every request to the endpoint */
  WSEConnectionProperties connectionProperties();
}
