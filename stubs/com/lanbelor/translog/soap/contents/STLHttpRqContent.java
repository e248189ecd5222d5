/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.soap.contents;

/** The client side of an HTTP request (address and host name). */
public class STLHttpRqContent {

  private final String remoteAddr;
  private final String remoteHost;

  public STLHttpRqContent(String remoteAddr, String remoteHost) {
    this.remoteAddr = remoteAddr;
    this.remoteHost = remoteHost;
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
