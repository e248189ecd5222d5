/* Stand-in for the host framework's SOAP transaction with WS-Security (com.lanbelor.susi): the security
 * tokens of the request and the forwarding of the request to an endpoint. */
package com.lanbelor.susi.security.transaction;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SoapRsp;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPHeader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SusiSoapSecurityTransactionInstance extends SusiSoapTransactionInstance {

  static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

  public SusiSoapSecurityTransactionInstance(SusiTransactionData data, SusiTransaction transaction, STL stl, SusiService service) throws SException {
    super(data, transaction, stl, service);
  }

  /**
   * The SAML assertions to send to the endpoint: those the request carried in its WS-Security header, or
   * null when it carried none.
   */
  public Element[] assertionElements4WSE(WSE wse) {
    SOAPHeader header = data().soapRqHeader();
    if (header == null)
      return null;
    List<Element> l = new ArrayList<Element>();
    NodeList sec = header.getElementsByTagNameNS(WSSE_NS, "Security");
    for (int i = 0; i < sec.getLength(); i++) {
      NodeList as = ((Element) sec.item(i)).getElementsByTagNameNS(SAML2_NS, "Assertion");
      for (int j = 0; j < as.getLength(); j++)
        if (as.item(j).getParentNode() == sec.item(i))
          l.add((Element) as.item(j));
    }
    return l.isEmpty() ? null : l.toArray(new Element[0]);
  }

  /** Sends the request message as it is now to the endpoint and returns its answer. */
  public SoapRsp forwardSoapRequest(WSE wse) throws SException {
    return new SusiSoapClient(wse, null, stl()).call(data().soapRqMessage(), data().soapActionRqStr());
  }
}
