/* Stand-in for the host framework's wrapped endpoint (com.lanbelor.susi): a configured endpoint with another URL
 * (e.g. the endpoint's URL with a query), keeping the endpoint's key and settings. */
package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.config.interfaces.WSE;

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
  public java.net.URL URL() throws java.net.MalformedURLException {
    return new java.net.URL(url);
  }

  @Override
  public boolean active() {
    return base.active();
  }
}
