/* Stand-in for the host framework's view of a SOAP message's addressing header (com.lanbelor.susi). */
package com.lanbelor.susi.soap;

import javax.xml.soap.SOAPHeader;

import org.w3c.dom.NodeList;

public class SoapContent {

  private final SOAPHeader header;

  public SoapContent(SOAPHeader header) {
    this.header = header;
  }

  /** the WS-Addressing MessageID, or null */
  public String getMsgID() {
    NodeList nl = header != null ? header.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "MessageID") : null;
    return nl != null && nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : null;
  }
}
