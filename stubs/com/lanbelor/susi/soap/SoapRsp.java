/* Stand-in for the host framework's SOAP client answer (com.lanbelor.susi). */
package com.lanbelor.susi.soap;

import javax.xml.soap.SOAPMessage;

public class SoapRsp {

  private final SOAPMessage soap;

  public SoapRsp(SOAPMessage soap) {
    this.soap = soap;
  }

  public SOAPMessage soap() {
    return soap;
  }
}
