/* Stand-in for the host framework's service (com.lanbelor.susi): a <service> element with its path, its
 * type (SOAP or HTTP) and the handler stack of its <handler> children. */
package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.stack.SoapReceivingHandlerStack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstanceImpl;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

public class SusiService extends CodeObject {

  private SoapReceivingHandlerStack stack;
  private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();
    stack = new SoapReceivingHandlerStack(this);
  }

  public String path() {
    return getAttrVal("path", "/" + getKey());
  }

  public boolean isSoap() {
    return !"HTTP".equalsIgnoreCase(getAttrVal("type", "SOAP"));
  }

  public SoapReceivingHandlerStack handlerStack() {
    return stack;
  }

  /** The transaction a request to this service runs in. */
  public SusiTransactionInstanceImpl createTransactionInstance(SusiTransactionData data, STL stl) throws SException {
    SusiTransaction t = new SusiTransaction(this);
    return isSoap() ? new SusiSoapSecurityTransactionInstance(data, t, stl, this) : new SusiHttpTransactionInstance(data, t, stl, this);
  }

  /** Whether error answers may carry internal details (stack traces). */
  public boolean returnInternalExceptionInfo() {
    return getAttrValBool("returnInternalExceptionInfo", false);
  }

  /**
   * The answer of a SOAP transaction that failed: a SOAP fault with its first exception (else its first partial
   * one), in the SOAP version of its request.
   */
  public SOAPMessage errorResponse(SusiSoapTransactionInstance trans) throws SOAPException {
    SException e = trans.hasExceptions() ? trans.exceptions().get(0) : trans.partialExceptions().get(0);
    boolean soap12 = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(trans.data().soapRqMessage().getSOAPPart().getEnvelope().getNamespaceURI());
    SOAPMessage m = MessageFactory.newInstance(soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();
    SOAPFault f = m.getSOAPBody().addFault();
    f.setFaultCode(soap12 ? SOAPConstants.SOAP_RECEIVER_FAULT : new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"));
    f.setFaultString(e.getMessage());
    m.saveChanges();
    return m;
  }

  public Object getCachedObject(String key) {
    return cache.get(key);
  }
}
