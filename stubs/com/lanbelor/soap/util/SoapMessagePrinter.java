/* Stand-in for the maker's SOAP library (com.lanbelor.soap): writes a SOAP message to standard output, named. */
package com.lanbelor.soap.util;

import java.io.IOException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Prints the name, then the SOAP part as XML through a JAXP transformer.
 */
public class SoapMessagePrinter {

  private static final SoapMessagePrinter INSTANCE = new SoapMessagePrinter();

  public static SoapMessagePrinter getInstance() {
    return INSTANCE;
  }

  public void printMessage(SOAPMessage msg, String name) throws IOException, SOAPException {
    System.out.println("--- " + name + " ---");
    msg.getSOAPPart().getEnvelope();
    javax.xml.transform.Source s = msg.getSOAPPart().getContent();
    try {
      javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(s, new javax.xml.transform.stream.StreamResult(System.out));
    } catch (javax.xml.transform.TransformerException e) {
      throw new IOException(e);
    }
    System.out.println();
  }
}
