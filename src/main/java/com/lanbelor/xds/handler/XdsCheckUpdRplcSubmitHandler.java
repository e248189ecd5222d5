/*
 * Verifies the registry entries targeted by RPLC, UpdateAvailabilityStatus and NonVersioningUpdate
 * associations of a submit request before it is passed on. classLoaded resolves the query
 * endpoint, an optional secondary endpoint and at most one child XdsMetadataValidator, and the
 * latter two must be configured together. executeSubmitRq collects all targetObject UUIDs and
 * fetches them from the registry in one GetDocuments query. With no secondary endpoint, each
 * target goes to handleIgnoreUnavailableDoc: a missing entry ends the transaction with a success
 * response, and an unapproved one is retargeted to the approved entry with the same uniqueID. With
 * a secondary endpoint, the first target that fails the validator redirects the whole transaction
 * there.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.builder.XdsRegistryResponseBuilder;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

public final class XdsCheckUpdRplcSubmitHandler extends XdsQueryRspSubmitRqHandler {
	
	
	private WSE queryWse                 = null;
	private WSE secondaryWse		     = null;
	
	/**
	 * Only set when a child handler is configured. It is non-null exactly when secondaryWse is
	 * non-null.
	 */
	private XdsMetadataValidator validateDocHandler = null;
	
	
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		
		queryWse 			    = handler().filter().wsEndoint("queryWse");
		
		secondaryWse            = (WSE) handler().filter().resource("secondaryWse", false);
		
		
		Iterator<SusiHandler> it = handler().filter().handlerList().iterator();
		// The first child handler, if any, becomes the validator. A second non-null child is
		// rejected below.
		SusiHandler h = it.hasNext() ? it.next() : null; 
		if(!it.hasNext() || it.next() == null) {
			if(h != null) {
				validateDocHandler = (XdsMetadataValidator) h.loadExecutionClass();
			}
		} else {
			throw new CodeSystemException("XdsCheckUpdRplcSubmitHandler only supports one child validateDocHandler");
		}
		
		// These two checks make secondaryWse and the validator a both-or-neither pair, so
		// handleChangeToSecondaryWse can call the validator without a null check.
		if(secondaryWse != null && validateDocHandler == null) {
			throw new CodeSystemException("not null secondaryWse requires also an XdsMetadataValidator as child of: " + handler().buildCfgHierarchyInfo());
		} 
		if(secondaryWse == null && validateDocHandler != null) {
			throw new CodeSystemException("not null XdsMetadataValidator handler requires also secondaryWse as child of: " + handler().buildCfgHierarchyInfo());
		}
		
	}

	@Override
	protected HandlerTerminationCondition executeQueryRsp(XdsTransactionInstance trans) throws SException {
		// Query responses are not handled here; any such action is reported as UnsupportedAction.
		throw new SException(SExceptionInfo.UnsupportedAction, "the " + handler().buildCfgHierarchyInfo() + " only supports submit actions and not: " + trans.data().soapActionRqStr(), handler().buildCfgHierarchyInfo());
	}

		
	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException {
		
		if (!trans.isSubmitAction()) {
			trans.stl().debug("ignore no submit transaction: " + trans.data().soapActionRqStr());
			return HandlerTerminationCondition.CONTINUE;
		}
		
		// The same target UUID may be collected from several associations and is then queried and
		// processed more than once.
		List<XdsAssoc> rplcAssoc =  trans.submitRequestParser().getAssocWithType("RPLC", null, null);
		List<XdsAssoc> updAssoc =  trans.submitRequestParser().getAssocWithType("UpdateAvailabilityStatus", null, null);		
		List<XdsAssoc> nonVersAssoc =  trans.submitRequestParser().getAssocWithType("urn:elga-bes:AssociationType:NonVersioningUpdate", null, null);		
		
		List<XdsValueString> uids2Check = new ArrayList<>();
		
		addTarget(rplcAssoc, uids2Check, trans.stl(), "Replace");
		addTarget(updAssoc, uids2Check, trans.stl(), "UpdateAvailabilityStatus");
		addTarget(nonVersAssoc, uids2Check, trans.stl(), "NonVersioningUpdate");
		
		// Without targets the registry is not contacted and the request continues unchanged.
		if(uids2Check.size() > 0) {
			
			// The log part opened here is closed in the finally block, so it also ends when the
			// query or a check throws.
			trans.stl().startPart(getClass(), "checkTargetUUIDsExist");
			try {
			
				trans.stl().info("having '" + uids2Check.size() + "' to check in the registry " + queryWse.url());
				
				// The query is sent to queryWse with the assertion elements selected for that
				// endpoint.
				XdsQualifiedQuery query = new XdsQualifiedQuery(new XdsB12Endpoint(queryWse, trans.assertionElements4WSE(queryWse)), trans.stl());
				
				XdsAuditParameter auditParams = new XdsAuditParameter(trans.stl().getDevice().toString(), null, null, null);				
				
				
				ArrayList<String> uids2CheckStr = new ArrayList<>();
				for(XdsValueString v : uids2Check) {
					uids2CheckStr.add((String) v.value());	
				}
				
				
				// All targets go into a single query. The UUID array sits in the position where
				// handleIgnoreUnavailableDoc passes uniqueIDs in the next slot.
				SOAPMessage soap = query.getDocumentsUnparsed(auditParams, uids2CheckStr.toArray(new String[uids2CheckStr.size()]), null, null);		
				
				
				XdsQueryRspParser rsp = trans.newQueryRspParser(trans.data().soapBody(soap));
				rsp.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo());
				
				
				//check for all target uuids
				for(XdsValueString u : uids2Check) {
					
					// objForID yields null when the registry answered without that UUID, and both
					// branches below treat null as "not in the registry".
					XdsDoc doc = (XdsDoc) rsp.getDocs().objForID((String) u.value());
					
					if(secondaryWse == null) {
						trans.stl().debug("handleOneRegistryDoc secondaryWse is NULL - handleIgnoreUnavailableDoc for uuid: " + u);
						HandlerTerminationCondition c = handleIgnoreUnavailableDoc(trans, query, auditParams, doc, u);
						if(c != null) {
							trans.stl().trace("handleOneRegistryDoc returned not null HandlerTerminationCondition: " + c + ", stop handler processing for uuid: " + u);
							// The first non-null condition ends processing, and targets after this
							// UUID are not checked.
							return c;
						}
					} else {
						trans.stl().debug("handleOneRegistryDoc secondaryWse is NULL - handleChange to secondaryWse for uuid: " + u);
						if (handleChangeToSecondaryWse(trans, query, auditParams, doc, u)) {
							trans.stl().info("handleOneRegistryDoc - setForwardTo - change to secondaryWse: " + secondaryWse + ", for uuid: " + u);
							// The redirect is decided by the first failing target; the remaining
							// UUIDs are not examined.
							trans.setForwardTo(secondaryWse, null, null, null);
							return HandlerTerminationCondition.CONTINUE;
						} else {
							trans.stl().info("handleOneRegistryDoc - do not change setForwardTo - filter for handleChangeToSecondaryWse did not match");
						}
					}
				}
			
			} finally {
				trans.stl().stopActPart();
			}
			
		}
		
		return HandlerTerminationCondition.CONTINUE;
	}
	
	
	/**
	 * Returns true if the transaction has to be forwarded to the secondaryWse,
	 * i.e. the registry document does not pass the validateDocHandler.
	 */
	private  boolean handleChangeToSecondaryWse(XdsTransactionInstance trans, XdsQualifiedQuery query, XdsAuditParameter auditParams, XdsDoc doc, XdsValueString docUuid) throws SException {
		
		// A missing target does not redirect: the exception is handed to process, not thrown here,
		// and false keeps the primary forward target.
		if(doc == null) {
			trans.stl().notice("doc with UUID '" + docUuid  + "' not found in registry - do not change to secondary wse - this submit to the registry will fail anyway");
			
			SExceptionInfoXDS.process(new SException(SExceptionInfoXDS.UUIDNotFoundInElgaRegIgnoreRplcOrUpd, handler().buildCfgHierarchyInfo()), trans.stl());
			
			return false;
			
		}
		
		// A fresh parser holding only the registry document lets the validator judge that entry
		// alone, independent of the submitted metadata.
		XdsSubmitRqQueryRspParser newParser = new XdsSubmitRqQueryRspParser(trans.stl());
		newParser.getDocs().add(doc);
		
		// A validation failure (false) means redirect, so the result is negated.
		return !validateDocHandler.validate(trans.data(), newParser, trans.stl(), false, false);
		
		
	}
	
	private HandlerTerminationCondition handleIgnoreUnavailableDoc(XdsTransactionInstance trans, XdsQualifiedQuery query, XdsAuditParameter auditParams, XdsDoc doc, XdsValueString docUuid) throws SException {
		
		if(doc == null) {
			trans.stl().notice("doc with UUID '" + docUuid  + "' not found in registry");
			
			//report the missing document but answer with success
			SExceptionInfoXDS.process(new SException(SExceptionInfoXDS.UUIDNotFoundInElgaRegIgnoreRplcOrUpd, handler().buildCfgHierarchyInfo()), trans.stl());
			
			// The client gets a registry success response although nothing is forwarded. The STOP
			// condition returned below ends the handler chain for this transaction.
			trans.data().createSetSoapRsp(new XdsRegistryResponseBuilder().createXdsRegistrySuccessElem(trans), trans.stl());			
			return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
		
		} else {
			
			// An approved entry is left as the target. Otherwise the approved entry sharing its
			// uniqueID is looked up.
			if(!doc.isApproved()) {
				
				String uid = (String) XdsDoc.T_UniqueID.read(doc, true).value();
				
				trans.stl().info("doc with UUID '" + docUuid  + "' is not approved - search for last app "
						+ "roved with uniqueID: " + uid);
				
				SOAPMessage soapuid = query.getDocumentsUnparsed(auditParams, null, new String[] {uid}, null);		
				XdsQueryRspParser rspuid = trans.newQueryRspParser(trans.data().soapBody(soapuid));
				rspuid.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo());
				
				XdsDocs docs = rspuid.getDocs();
				String usedUUID = null;
				
				// The first approved document in response order is taken. If none is approved, the
				// transaction ends with a success response as for a missing entry.
				for(XdsDoc udoc : docs) {
					if(udoc.isApproved()) {
						usedUUID = (String) udoc.getId().value();
						break;
					}
				}
				
				if(usedUUID == null) {
						
						trans.stl().notice("doc with uniqueID '" + uid  + "' not found in registry with status approved");
						
						//report the missing document but answer with success
						SExceptionInfoXDS.process(new SException(SExceptionInfoXDS.UUIDNotFoundInElgaRegIgnoreRplcOrUpd, handler().buildCfgHierarchyInfo()), trans.stl());
						
						trans.data().createSetSoapRsp(new XdsRegistryResponseBuilder().createXdsRegistrySuccessElem(trans), trans.stl());			
						return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
				} else {
						
					trans.stl().info("doc with UUID '" + docUuid  + "' is not approved - last approved with "
							+ "uniqueID: " + uid + " is: " + usedUUID + " - set as new targetObject uuid");
						
						//update the target id in the xml
					((Element) docUuid.getXmlRef()).setAttribute("targetObject", usedUUID);
				}
			}
		}
		
		// Null tells executeSubmitRq to go on with the next target.
		return null;
	}


	
	private void addTarget(List<XdsAssoc> assocs, List<XdsValueString> uids2Check,STL stl, String what) throws SException {
		
		for(XdsAssoc a : assocs) {
			XdsValueString uuid = XdsAssoc.T_TARGET_OBJECT.read(a, true);
			
			stl.debug("having " + what + " target UUID '" + uuid + "' to check in the registry");
				
			// The list is only appended to, keeping association order and duplicates.
			uids2Check.add(uuid);
		}
	}
}
