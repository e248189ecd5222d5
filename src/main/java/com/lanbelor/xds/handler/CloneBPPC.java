/*
 * Duplicates the BPPC document of an XDS submit request under a configured policy, so the
 * submission carries both the original and a clone. The policy code is resolved first, then the
 * document metadata is cloned, given the policy's event code and a new reference ID, and inserted
 * next to the original together with a copied HasMember association. The CDA attachment is
 * rewritten (id root and serviceEvent code), added as a new SOAP attachment, and referenced by a
 * copied Document element. The submit parser is renewed at the end because all changes are made
 * directly in the DOM.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.writer.XmlDumpUtil;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * create a copy of the BPPC document based on the configured policy and
 * inject the new document (metadata, HasMember association and attachment)
 * into the XDS submit transaction.
 */
public class CloneBPPC extends BPPCBaseHandler {

	/**
	 * Name of the policy attribute that holds the group value; it also becomes the type segment of
	 * the reference ID. Set once in classLoaded and shared by every execution.
	 */
	private String  groupAttr = null; 
	
	/**
	 * reads the mandatory 'groupAttr' handler attribute.
	 * @throws CodeSystemException
	 */
	@Override
	public void classLoaded() throws CodeSystemException {
		groupAttr = handler().getAttrValNotNull("groupAttr");
		super.classLoaded();
	}
	
	/**
	 * clone given BPPC to a new document, with new IDs.
	 */
	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException {
		trans.stl().debug("CloneBPPC clonse BPPC in XDS submission");
		
		// build new Document from existing based on target policy
		Code policy = null;
		try {
			// The null check below covers a missing policy; lookup errors are wrapped as a
			// config-access SException.
			policy = (Code) handler().resolveHierarchical( "bppcPolicy" );
		} catch (CodeSystemException e) {
			throw new SException( SExceptionInfoXDS.UnableToAccessConfigEntry, e.getMessage() ,handler().buildCfgHierarchyInfo(), e);
		}
		if (policy == null) {
			throw new SException( SExceptionInfoXDS.UnableToAccessConfigEntry, "NO policy configured" ,handler().buildCfgHierarchyInfo());
		}
		trans.stl().debug("CloneBPPC using following policy :"+policy);
		
		XdsDoc oldDoc = getBPPC(trans);
		// Per the class comment the clone gets new IDs, which the log line prints beside the old
		// UUID.
		XdsDoc newDoc = oldDoc.importCloneDoc();
		trans.stl().debug("CloneBPPC oldUUID :"+oldDoc.getId()+", newUUID :"+newDoc.getId());
		
		// set new event code
		trans.stl().debug("set new event code to new XDS metadata :"+policy.getCode());
		// Replaces the clone's event code list with the single policy code.
		newDoc.setNewClassificationListValues( XdsDoc.T_EventCode , policy.getCode(), policy.getDisplay(), policy.getCodingScheme());
		
		// set new referenceId
		String policyGroup = null;
		try {
			policyGroup = policy.getAttrValNotNull(groupAttr);
		} catch (CodeSystemException e) {
			throw new SException( SExceptionInfoXDS.UnableToAccessConfigEntry, groupAttr+" - "+e.getMessage() ,handler().buildCfgHierarchyInfo(), e);
		}
		// Composite reference ID built from the policy's group value, a fixed assigning authority,
		// the groupAttr name and the local community ID, e.g. group "G1", groupAttr "grp" and
		// community "C" yield a string starting "G1^^^" and ending "^grp^&C&ISO".
		String refId = policyGroup+"^^^&Tiani-Spirit.ACS&ISO^"+groupAttr+"^&"+localCommunityNN().communityID()+"&ISO";
		trans.stl().debug("add referenceIDList :"+refId);
		// Removing first makes the clone carry only the new reference ID, not those copied from
		// the original.
		newDoc.removeSlot( XdsDoc.T_RefIdList, trans.stl());
		newDoc.addSlotValue( XdsDoc.T_RefIdList, refId, trans.stl());
		
		// set new metadata to submission
		trans.stl().trace("set insert new XDS metadata to submit RegistryObjectList");
		// The new ExtrinsicObject goes directly before the original in the same
		// RegistryObjectList.
		oldDoc.getXmlRef().getParentNode().insertBefore( newDoc.getXmlRef() , oldDoc.getXmlRef() );
		
		// add new HasMember association:
		trans.stl().trace("clone existing hasMember assoc");
		// The first HasMember association is the template; an empty list makes get(0) throw.
		Element assoc = (trans.submitRequestParser().getAssocWithType("HasMember",null/*source*/,null/*target*/).get(0)).getXmlRef();
		Element newAssoc = (Element) oldDoc.getXmlRef().getOwnerDocument().importNode(assoc,true);
		// A fresh "as:"-prefixed random UUID avoids an id clash with the copied association, whose
		// source is kept while its target becomes the clone.
		newAssoc.setAttribute("id","as:"+UUID.randomUUID().toString());
		newAssoc.setAttribute("targetObject",newDoc.getId().toString());
		trans.stl().trace("set insert new ASSOC to submit RegistryObjectList - id:"+newAssoc.getAttribute("id")+", targetObject :"+newAssoc.getAttribute("targetObject"));
		oldDoc.getXmlRef().getParentNode().insertBefore( newAssoc , assoc );
		
		// now change existing BPPC attachment and add it as new attachment to ProvideAndRegisterDocumentSet-b request:
		trans.stl().trace("read BPPC attachment to and change sercieEvent/Code");
		Document cda = oldDoc.attachmentAsXml( trans.data().soapRqMessage(), trans.stl());
		
		// check serviceEvent being unique
		Element documentationOf;
		try {
			// Both flags true, so more than one or no documentationOf element ends in the
			// SException below.
			documentationOf = STLSoapUtil.getSingleElem("urn:hl7-org:v3","documentationOf",cda.getDocumentElement(),true,true);
		} catch (Exception e) {
			throw new SException( SExceptionInfoXDS.UnableToReadBPPCServiceEvent, "serviceEnvents is null",handler().buildCfgHierarchyInfo());
		}
		NodeList serviceEvents = documentationOf.getElementsByTagNameNS("urn:hl7-org:v3","serviceEvent");
		if (serviceEvents == null) {
			throw new SException( SExceptionInfoXDS.BPPCXdsEventCodeDocumentationofServiceEventMissmatch, "serviceEnvents is null",handler().buildCfgHierarchyInfo());
		}
		// Only one serviceEvent is accepted, because its code is overwritten with the policy code
		// further down.
		if (serviceEvents.getLength() > 1) {
			throw new SException( SExceptionInfoXDS.IHE_XDSRegistryError, "multiple serviceEnvents.code in BPPC",trans.stl().getActPart().toString());
		}
		
		// set new document unique ID as id root, the id extension is cleared
		String uid = XdsDoc.T_UniqueID.read(newDoc, true).toString();
		trans.stl().trace("set new CDA unique ID :"+uid+" as id root - clear id extension");

		Element id;
		try {
			 // The first hl7 id element in document order below the root is taken as the CDA's own
			 // id.
			 NodeList nl = cda.getDocumentElement().getElementsByTagNameNS("urn:hl7-org:v3","id");
			 if (nl.getLength()==0)
			    throw new Exception("NO id element found in BPPC");
			 
			 id = (Element) nl.item(0);
		}
		catch (Exception e) {
			throw new SException( SExceptionInfoXDS.UnableToReadBPPCServiceEvent, "unique ID in CDA - "+e.getMessage(),handler().buildCfgHierarchyInfo(), e);
		}
		// Root set to the clone's XDS uniqueId and extension dropped, so the CDA id matches the
		// new metadata.
		id.removeAttribute("extension");
		id.setAttribute("root", uid);
		
		// overwrite serviceEnvent.code with new policy!!!
		Element serviceEnvent = (Element) serviceEvents.item(0);
		Element code=getSingleElem("urn:hl7-org:v3","code",serviceEnvent,true,true);
		// All four code attributes come from the policy, including the code system's display name.
		code.setAttribute("codeSystem", policy.getCodingScheme());
		code.setAttribute("code",       policy.getCode());
		code.setAttribute("displayName",policy.getDisplay());
		code.setAttribute("codeSystemName",policy.codeSystem().getDisplay());
		// Serialising the element is done only when trace logging is on.
		if (trans.stl().shouldLog().trace()) {
			try {trans.stl().trace("set new serviceEnvent.code '"+XmlDumpUtil.elemToString(code));} catch (IOException e1) {e1.printStackTrace();}
		}
		
		// add CDA as new attachment
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSerializer ser = new XmlSerializer();
		try {
			// The changed CDA is serialised into memory and attached as text/xml.
			ser.serialize( cda, out);
		} catch (IOException e) {
			throw new SException( SExceptionInfoXDS.UnableToSerializeXML, e.getMessage(),handler().buildCfgHierarchyInfo(), e);
		}
		AttachmentPart attach = trans.data().soapRqMessage()
			.createAttachmentPart( new DataHandler( new ByteArrayDataSource( out.toByteArray(), "text/xml" ) ) );
		// Content ID is the new document id in angle brackets, matching the "cid:" href set on the
		// Include element below.
		attach.setContentId("<"+newDoc.getId().toString()+">");
		trans.data().soapRqMessage().addAttachmentPart(attach);
		
		trans.stl().trace("added new BPPC as attachment to SOAP message with contentId :"+attach.getContentId());
		
		// add document element for attachment
		Element bodyRootElem;
		Element oldDocRef;
		Element newDocRef;
		Element docInclude;
		try {
			bodyRootElem = STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqMessage(), true);
			oldDocRef = null;
			NodeList docRefs = bodyRootElem.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007","Document");
			// Stops at the first Document element whose id equals the original document's id.
			for (int i = 0; i < docRefs.getLength() && oldDocRef == null; i++) {
				Element docRef = (Element) docRefs.item(i);
				if (oldDoc.getId().toString().equals(docRef.getAttribute("id"))) {
					oldDocRef = docRef;
				}
			}
			if (oldDocRef == null)
				throw new Exception("NO Document element with id "+oldDoc.getId()+" found");
			// Deep copy of the original Document element, so its xop Include child comes along and
			// can be repointed.
			newDocRef = (Element)oldDoc.getXmlRef().getOwnerDocument().importNode(oldDocRef, true /*deep*/);
			docInclude= STLSoapUtil.getSingleElem("http://www.w3.org/2004/08/xop/include","Include",newDocRef,true,true);
		} catch (Exception e) {
			throw new SException( SExceptionInfoXDS.UnableToReadBPPCServiceEvent, "serviceEnvents is null",handler().buildCfgHierarchyInfo());
		}
		newDocRef.setAttribute("id", newDoc.getId().toString());
		// Pointing href to the new content ID binds the copied Document element to the new
		// attachment instead of the original one.
		docInclude.setAttribute("href","cid:"+newDoc.getId().toString());
		// Placed before the original Document element, mirroring the metadata order.
		bodyRootElem.insertBefore( newDocRef, oldDocRef);

		trans.stl().trace("added new Document reference with id:"+newDocRef.getAttribute("id")+", Include@href:"+docInclude.getAttribute("href")+" to the ProvideAndRegisterDocumentSetRequest");

		// force re-parsing of submit request XML
		trans.stl().trace("renewSubmitRqParser");
		// Re-parsing makes the cloned document and association visible to later handlers; the
		// parser obtained earlier no longer matches the DOM.
		trans.renewSubmitRqParser();
		
		// return CONTINUE!!! do NOT submit!
		return HandlerTerminationCondition.CONTINUE;
	}
	 
	/**
	 * Wraps any lookup failure from STLSoapUtil as an SException, so callers handle one exception
	 * type.
	 */
	private Element getSingleElem(String ns, String elem , Element fromElem, boolean errorIfMultiple ,boolean errorIfNull) throws SException {
		try {
			return STLSoapUtil.getSingleElem( ns, elem, fromElem , errorIfMultiple, errorIfNull);
		} catch (Exception e) {
			throw new SException( SExceptionInfoXDS.UnableToReadBPPCServiceEvent, e.getMessage(),handler().buildCfgHierarchyInfo());
		}
	}

}
