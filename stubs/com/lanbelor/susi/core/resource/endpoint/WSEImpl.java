/* Stand-in for the host framework's web service endpoint (com.lanbelor.susi): a configured key and URL. */
package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.resource.SusiResource;

public class WSEImpl extends SusiResource implements WSE {

  private String url;
  private final com.lanbelor.config.interfaces.WSEConnectionProperties props = new com.lanbelor.config.interfaces.WSEConnectionProperties();

  public WSEImpl() {
  }

  public WSEImpl(String url) {
    this.url = url;
  }

  @Override
  public String url() {
    return url != null ? url : getAttrVal("url", getValue());
  }

  @Override
  public String cfgKey() {
    return getKey();
  }

  @Override
  public String getWseKey() {
    return getKey();
  }

  @Override
  public java.net.URL URL() throws java.net.MalformedURLException {
    return new java.net.URL(url());
  }

  @Override
  public com.lanbelor.config.interfaces.WSEConnectionProperties connectionProperties() {
    return props;
  }

  @Override
  public boolean active() {
    return isActive();
  }

  @Override
  public String toString() {
    return (getKey() != null ? getKey() : "wse") + "(" + url() + ")";
  }
}
