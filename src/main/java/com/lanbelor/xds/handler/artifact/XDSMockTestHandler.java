/*
 * Echoes the request: the incoming SOAP request message is set as the transaction's response
 * message, and execute returns CONTINUE, so the handler chain goes on.
 */
package com.lanbelor.xds.handler.artifact;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import javax.xml.soap.SOAPMessage;

public class XDSMockTestHandler extends XdsHandler {

	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
		SOAPMessage soapreq = trans.data().soapRqMessage();
		trans.data().soapRspMessage(soapreq);
		return HandlerTerminationCondition.CONTINUE;
	}
}
