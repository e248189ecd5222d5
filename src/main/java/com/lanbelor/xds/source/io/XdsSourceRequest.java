/*
 * Wraps a SubmitObjectsRequest and one document's bytes into a
 * ProvideAndRegisterDocumentSetRequest and sends it as SOAP, with the content as an attachment
 * referenced through XOP. It returns the repository's answer. The static call method is shared
 * with XdsUpdateRequest, so both turn a missing answer into the same error.
 */
package com.lanbelor.xds.source.io;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xml.creation.XmlCreator;

import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends a document with its metadata to a repository (ITI-41 ProvideAndRegisterDocumentSet-b, MTOM/XOP).
 */
public class XdsSourceRequest {

	static final String ACTION = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
	private static final String XOP_NS = "http://www.w3.org/2004/08/xop/include";

	/** the repository's answer; metadata: the SubmitObjectsRequest of the document (MetadataCreator) */
	public SOAPMessage request(Document metadata, SourceDocument document, XdsB12Endpoint endpoint, STLSoap stl) throws SException {
		try {
			Document d = XmlCreator.createDocumentWithNS("xdsb:ProvideAndRegisterDocumentSetRequest", XdsParser.XDSB_NS);
			Element rq = d.getDocumentElement();
			// The metadata belongs to another DOM document, so importNode deep-copies it in before
			// it can be appended.
			rq.appendChild(d.importNode(metadata.getDocumentElement(), true));
			Element doc = (Element) rq.appendChild(d.createElementNS(XdsParser.XDSB_NS, "xdsb:Document"));
			// This id must equal the ExtrinsicObject id in the metadata, so MetadataCreator.create
			// must have run first to assign the UUID.
			doc.setAttribute("id", document.getMetadata().getUUID());
			// The xop:Include href "cid:X" points at the attachment whose Content-ID is "<X>";
			// both are built from this same random cid.
			String cid = UUID.randomUUID() + "@susi";
			((Element) doc.appendChild(d.createElementNS(XOP_NS, "xop:Include"))).setAttribute("href", "cid:" + cid);
			// Without a MIME type in the metadata, the content is sent as generic binary.
			String mimeType = document.getMetadata().getMimeType() != null ? document.getMetadata().getMimeType().getKey() : "application/octet-stream";
			SoapAttachment a = new SoapAttachment(new DataHandler(new ByteArrayDataSource(document.getContent(), mimeType)), mimeType, "<" + cid + ">");
			SOAPMessage m = new SoapMessageCreator().createSoapAttachment(new SoapParameter(endpoint, ACTION, null, null, null, null), d,
					new SoapAttachment[] { a });
			return call(m, ACTION, endpoint, stl);
		} catch (SException e) {
			// SExceptions, including the no-answer error from call, pass through unchanged; any
			// other failure is wrapped with the endpoint address.
			throw e;
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.XDSRequestFailed, e.getMessage(), endpoint.address(), e);
		}
	}

	/** sends the message with its action to the endpoint; the answer (none is an error) */
	static SOAPMessage call(SOAPMessage m, String action, XdsB12Endpoint endpoint, STL stl) throws Exception {
		SOAPMessage rsp = new SusiSoapClient(endpoint.wse(), endpoint.assertions(), stl).call(m, action).soap();
		if (rsp == null)
			throw new SException(SExceptionInfoXDS.XDSRequestFailed, "no answer to " + action, endpoint.address());
		return rsp;
	}
}
