/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.soap.contents;

/** The client side of an HTTP request (address and host name) and the URL asked for. */
public class STLHttpRqContent {

  private final String remoteAddr;
  private final String remoteHost;
  private final String requestURL;

  public STLHttpRqContent(String remoteAddr, String remoteHost, String requestURL) {
    this.remoteAddr = remoteAddr;
    this.remoteHost = remoteHost;
    this.requestURL = requestURL;
  }

  /** the URL asked for, with its query */
  public String getRequestURL() {
    return requestURL;
  }

  public String getRemoteAddr() {
    return remoteAddr;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  @Override
  public String toString() {
    return remoteAddr + " (" + remoteHost + ")";
  }
}
