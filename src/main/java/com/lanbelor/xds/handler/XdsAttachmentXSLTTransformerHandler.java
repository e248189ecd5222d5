/*
 * Rewrites each attachment of the SOAP request or response, chosen by requestPhase, with the
 * result of applying the base class's XSLT for the current action. The transformed XML keeps the
 * attachment's original content type. An unsupported action only logs a warning, and processing
 * continues. Changes are saved on the message after all attachments are processed.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.susi.soap.handler.XMLXSLTTransaformationHandlerBase;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xml.reader.XmlReader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;

import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;

/**
 * Transforms each attachment with the supplied XSLT file and properties
 */
public class XdsAttachmentXSLTTransformerHandler extends XMLXSLTTransaformationHandlerBase {
	
	/**
	 * Only these actions pass without a warning; any other action is still transformed.
	 */
	private static final Set<String> SUPPORTED_ACTIONS = new HashSet<String>(
	        Arrays.asList("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", "urn:ihe:iti:2007:CrossGatewayRetrieveResponse", "urn:ihe:iti:2007:RetrieveDocumentSetResponse"));

	
	@Override
	protected HandlerTerminationCondition execute(SusiSoapTransactionInstance trans, Map<String, String> variableKeyValue) throws Exception {
		
		if (!SUPPORTED_ACTIONS.contains(trans.data().soapActionRqStr())) {
			trans.stl().warn("Action is not Supported! Only Submissions and Retrieve are supported!");
		}
		
		Iterator<AttachmentPart> attachments = requestPhase ? trans.data().soapRqMessage().getAttachments() : trans.data().soapRspMessage().getAttachments();
		
		if (attachments == null) {
			trans.stl().info("NO Documents found, do nothing!");
			return HandlerTerminationCondition.CONTINUE;
		}
		
		while (attachments.hasNext()) {
			AttachmentPart attachmentPart = attachments.next();

			// Every attachment must parse as XML, or reading it fails and stops the handler.
			byte[] bytes = XdsDoc.attachmentToByteArray(attachmentPart, trans.stl());
			Document document = new XmlReader().read(bytes);
			
			// The stylesheet is chosen by the request action or the response action, following the
			// same phase that selected the message.
			String action = requestPhase ? trans.data().soapAction().rqAction() : trans.data().soapAction().rspAction();
			Document transformedDocument = applyStylesheet(action, document, variableKeyValue, trans.stl());
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XMLUtils.outputDOM(transformedDocument, baos, true);
			// The original content type is carried over so the part's MIME type is unchanged.
			DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(baos.toByteArray(), attachmentPart.getDataHandler().getContentType()));
			
			attachmentPart.setDataHandler(dataHandler);
		}
		
		// save changes
		if (requestPhase) {
			trans.data().soapRqMessage().saveChanges();
		} else {
			trans.data().soapRspMessage().saveChanges();
		}
		
		return HandlerTerminationCondition.CONTINUE;
	}
}
