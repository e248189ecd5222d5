/*
 * Sends a prepared ITI-57 request body to a registry as a plain SOAP message without attachments
 * and returns the registry's answer.
 */
package com.lanbelor.xds.source.io;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.io.XdsB12Endpoint;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Sends a metadata update (ITI-57 UpdateDocumentSet) to a registry.
 */
public class XdsUpdateRequest {

	static final String ACTION = "urn:ihe:iti:2010:UpdateDocumentSet";

	/** the registry's answer to the SubmitObjectsRequest */
	public SOAPMessage updateDocumentSet(Document iti57, XdsB12Endpoint endpoint, STL stl) throws SException {
		try {
			SOAPMessage m = new SoapMessageCreator().createSoap(new SoapParameter(endpoint, ACTION, null, null, null, null), iti57);
			// Goes through XdsSourceRequest.call, so a missing answer raises XDSRequestFailed;
			// SExceptions pass through, and other failures are wrapped with the endpoint address.
			return XdsSourceRequest.call(m, ACTION, endpoint, stl);
		} catch (SException e) {
			throw e;
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.XDSRequestFailed, e.getMessage(), endpoint.address(), e);
		}
	}
}
