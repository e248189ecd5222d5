/*
 * For each submitted document that has no RPLC association, queries the local community registry
 * for approved documents with the same patient ID and class code. When one is found, an RPLC
 * Association pointing from the new document to the first hit is appended to the submit request's
 * DOM. The SOAP request message is saved only when at least one association was added. The
 * uniqueClassCode attribute, read with default true, must be true, or the first document past rule
 * 1 throws.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.query.stored.parameter.DocumentEntryPatientId;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.List;
import java.util.UUID;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * Adds a RPLC association to submitted documents for which an approved document with the same class code
 * already exists in the registry
 * 
 */
public class XdsRPLCExistingDoc extends XdsSubmitRqHandler
{
	public XdsRPLCExistingDoc()
	{
		super();
	}
	
	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException
	{
		trans.stl().debug("XdsRPLCExistingDoc start to check if document exists");
		
		XdsDocs docs = trans.submitRequestParser().getDocs();
		boolean modified = false;
		
		// check each submitted document for an existing document to replace
		for(XdsDoc doc : docs)
		{
			// RULE 1: dont add if the doc allready has a RPLC assoc
			List<XdsAssoc> replcs = trans.submitRequestParser().getAssocWithType("RPLC", (String)doc.getId().value(), null);
			// The document id is passed as the association source, as the log line states, so a
			// document that already replaces something never gets a second RPLC.
			if(replcs.size() > 0)
			{
				trans.stl().debug("found RPLC assoc with source '" + (String)doc.getId().value() + "' - ignore this doucment because of existing RPLC assoc");
				continue;
			}
			
			// RULE 2: replace an existing approved document with the same class code
			if(handler().getAttrValBool("uniqueClassCode", true))
			{
				XdsValueClassification classC = XdsDoc.T_ClassCode.read(doc, true);
				String patID = (String)XdsDoc.T_PatId.read(doc, true).value();
				
				WSE regWse = xdsRegistryWSELocalCommunityNN();
				XdsB12Endpoint endpoint = new XdsB12Endpoint(regWse, trans.assertionElements4WSE(regWse));
				XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, trans.stl());
				
				XdsAuditParameter ap = new XdsAuditParameter("XdsRPLCExistingDoc-Device", "XdsRPLCExistingDoc-UserId", "XdsRPLCExistingDoc-UserName",
						patID);
				
				trans.stl().debug("query for existing approved document with patID '" + patID + "' and classCode :" + classC.toString());
				
				// Only the first schema of the class code enters the code parameter; the string
				// array restricts hits to Approved status, and every other positional parameter
				// stays null.
				SOAPMessage soap = query
						.getDocumentsForPatientUnparsed(ap, new DocumentEntryPatientId(patID), new CodeQueryParameter(
								new CodeSchema[]
								{
										new CodeSchema(classC.getNodeRepresentation(), (String)classC.getSchemas().get(0))
								}, "or"), null, null, null, null, null, null, null, null, null, null,
								new String[]
								{
										"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"
								}, null, null, null);
				
				XdsQueryRspParser p = trans.newQueryRspParser(trans.data().soapBody(soap));
				// The response is checked before its documents are read, so an error response
				// stops the handler here.
				p.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo());
				
				XdsDocs existingDocs = p.getDocs();
				
				// With several hits only the first, in response order, is replaced; the others
				// stay untouched.
				if(existingDocs.size() > 1)
				{
					trans.stl().warn("found multiple docs for class code - only replace one");
				}
				
				if(existingDocs.size() > 0)
				{
					XdsDoc docToRplc = (XdsDoc)existingDocs.get(0);
					trans.stl().info("replace existing document :" + (String)docToRplc.getId().value());
					
					// The new Association is appended to the parent of the document's XML element,
					// making it a sibling of that element in the same DOM.
					Element elemParent = (Element)doc.getXmlRef().getParentNode();
					
					Element assoc = elemParent.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Association");
					
					// Each association gets a fresh random urn:uuid id.
					assoc.setAttribute("id", "urn:uuid:" + UUID.randomUUID().toString());
					assoc.setAttribute("associationType", "urn:ihe:iti:2007:AssociationType:RPLC");
					assoc.setAttribute("sourceObject", (String)doc.getId().value());
					assoc.setAttribute("targetObject", (String)docToRplc.getId().value());
					
					trans.stl().debug(
							"add RPLC assoc - sourceObject :" + (String)doc.getId().value() + " replaces targetObject :"
									+ (String)docToRplc.getId().value());
					trans.stl().trace(new STLXmlElemContent(assoc, "RPLC_assoc"));
					
					elemParent.appendChild(assoc);
					
					modified = true;
				}
				else
				{
					trans.stl().debug("no document to replace found");
				}
			}
			else
			{
				throw new SException(SExceptionInfo.UnexpectedError, "uniqueClassCode is not TRUE");
			}
		}
		
		// saveChanges runs after all DOM edits so the SOAP message reflects the appended
		// associations; a SOAPException is wrapped in an SException carrying the handler's
		// configuration info.
		if(modified)
		{
			trans.stl().debug("request modified - call saveChanges on soapRqMessage");
			try
			{
				trans.data().soapRqMessage().saveChanges();
				trans.stl().trace("saveChanges on soapRqMessage done");
			}
			catch(SOAPException e)
			{
				throw new SException(SExceptionInfoSoap.UnexpectedError, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}
		}
		
		return HandlerTerminationCondition.CONTINUE;
	}
}
