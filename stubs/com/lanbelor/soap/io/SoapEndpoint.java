/* Stand-in for the maker's SOAP endpoint (com.lanbelor.soap); written from the callers. */
package com.lanbelor.soap.io;

/** Where a SOAP message goes and its SOAP protocol (a javax.xml.soap.SOAPConstants protocol, e.g. "SOAP 1.2 Protocol"). */
public class SoapEndpoint {

  private final String address;
  private final String protocol;

  public SoapEndpoint(String address, String protocol) {
    this.address = address;
    this.protocol = protocol;
  }

  /** The configured endpoint's URL. */
  public SoapEndpoint(com.lanbelor.config.interfaces.WSE wse, String protocol) {
    this(wse.url(), protocol);
  }

  public String address() {
    return address;
  }

  public String protocol() {
    return protocol;
  }

  @Override
  public String toString() {
    return address + " (" + protocol + ")";
  }
}
