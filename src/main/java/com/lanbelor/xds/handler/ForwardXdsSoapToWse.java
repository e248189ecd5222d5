/*
 * Forwarding step of an XDS service. classLoaded resolves the endpoint named by the "wse"
 * attribute once, when the configuration loads. execute then sends each request to that endpoint
 * and stores the reply as the SOAP response, where later handlers see it.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

/**
 * The dispatch of an XDS service: sends the request to the endpoint that the attribute "wse" names and
 * makes its answer the response, unless a handler already set the response.
 */
public class ForwardXdsSoapToWse extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {

  private WSE wse;

  @Override
  public void classLoaded() throws CodeSystemException {
    super.classLoaded();
    wse = handler().filter().wsEndoint(handler().getAttrValNotNull("wse"));
    // An unknown endpoint name makes configuration loading fail, rather than the first request.
    if (wse == null)
      throw new CodeSystemException("no endpoint '" + handler().getAttrVal("wse") + "' configured for " + handler().buildCfgHierarchyInfo());
  }

  @Override
  public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
    // A response set by an earlier handler takes precedence, and the request is then not sent at
    // all.
    if (trans.data().soapRspMessage() != null) {
      trans.stl().debug("response already set, request not forwarded to " + wse);
      return HandlerTerminationCondition.CONTINUE;
    }
    // The transaction must be a SusiSoapSecurityTransactionInstance, as the cast requires; either
    // way, execution continues with the next handler.
    trans.data().soapRspMessage(((SusiSoapSecurityTransactionInstance) trans).forwardSoapRequest(wse).soap());
    return HandlerTerminationCondition.CONTINUE;
  }
}
