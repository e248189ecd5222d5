/* Stand-in for the host framework's endpoint wrapper (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.config.interfaces.WSE;

import java.net.MalformedURLException;
import java.net.URL;

/** An endpoint as configured, with another URL (e.g. with a query). */
public class WSEWrapped implements WSE {

  private final WSE base;
  private final String url;

  public WSEWrapped(WSE base, String url) {
    this.base = base;
    this.url = url;
  }

  @Override
  public String url() {
    return url;
  }

  @Override
  public String cfgKey() {
    return base.cfgKey();
  }

  @Override
  public String getWseKey() {
    return base.getWseKey();
  }

  @Override
  public URL URL() throws MalformedURLException {
    return new URL(url);
  }

  @Override
  public com.lanbelor.config.interfaces.WSEConnectionProperties connectionProperties() {
    return base.connectionProperties();
  }

  @Override
  public boolean active() {
    return base.active();
  }
}
