package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.handler.tools.XdsDumpSubmitDocument;
import com.lanbelor.xds.handler.tools.XdsDumpSubmitDocument.XdsDumpRelationTypEnum;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Input is a Notify<br>
 * Purpose is to check if all Extrinsic Objects, referenced via a Association with
 * "RPLC", "APND",  "UpdateAvailabilityStatus" or "NonVersioningUpdate" is
 * already part of the notify message.<br>
 * It not, query and append the missing elements to the Notify.
 */
public class DSUBNotifyAndExtendAssociatedButMissingDocs extends XdsHandler {

	private WSE queryWse = null;
	private String ProducerReference = "";

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		this.queryWse = handler().filter().wsEndoint("queryWse");
		// A blank producer reference is treated the same as none.
		this.ProducerReference = handler().getAttrVal("DsubProducerReference");
		if (ProducerReference != null) {
			if (ProducerReference.trim().length() == 0)
				ProducerReference = null;
		}
		// A missing 'queryWse' fails at load time, so execute is never reached without it.
		if (this.queryWse == null)
			throw new CodeSystemException(this.getClass().getSimpleName() + ": Can't find WSE configuration with key = 'queryWse'.");

	}
	
	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {

		trans.stl().startPart("DSUB Notify", "Extending associated docs.");
		try {
			// ####### Prepate Objects, Vars and stuff
			if (queryWse == null) {
				trans.stl().error("Can't find WSE configuration with key = queryWse");
				throw new SException(SExceptionInfoSoap.UnexpectedError, "Can't find WSE configuration with key = 'queryWse'.", this.handler().buildCfgHierarchyInfo());
			}

			// ####### Work with the soap-message	directly /
			XdsSubmitRqQueryRspParser parser = trans.dsubQueryResponseParser();

			// get assocs, where a not yet existing extrinsic-object refers to an existing one
			List<XdsAssoc> rplcAssoc = parser.getAssocWithType("RPLC", null, null);
			List<XdsAssoc> appndAssoc = parser.getAssocWithType("APND", null, null);
			List<XdsAssoc> updAssoc = parser.getAssocWithType("UpdateAvailabilityStatus", null, null);
			List<XdsAssoc> nonVersAssoc = parser.getAssocWithType("urn:elga-bes:AssociationType:NonVersioningUpdate", null, null);

			// Key is the target UUID; a target found under several types keeps the type of the
			// last addTarget call, in the order RPLC, APND, UpdateAvailabilityStatus,
			// NonVersioningUpdate.
			Map<String, XdsDumpRelationTypEnum> uids2Check = new HashMap<String, XdsDumpSubmitDocument.XdsDumpRelationTypEnum>();

			addTarget(rplcAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.RPLC);
			addTarget(appndAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.APND);
			addTarget(updAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.UpdateAvailabilityStatus);
			addTarget(nonVersAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.NonVersioningUpdate);

			// Searching for Docs with their id in the Map uids2Check and remove the from map.
			_checkDocExistency(trans, parser, uids2Check);

			trans.stl().info("The soap-request contains [" + uids2Check.size() + "]"
					+ " associated (Association.targetObject), but not included Docs with id " + new ArrayList<String>(uids2Check.keySet()) + ".");

			
			SOAPMessage querysoap = null;
			// The registry is queried only when ids remain; otherwise querysoap stays null and the
			// notify is left unchanged.
			if (uids2Check.size() > 0) {
				//  ####### Query Registry and parse results ###########

				trans.stl().info("having '" + uids2Check.size() + "' to check in the registry "+queryWse.url());

				XdsQualifiedQuery query = new XdsQualifiedQuery(new XdsB12Endpoint(queryWse, trans.assertionElements4WSE(queryWse)),trans.stl());
				XdsAuditParameter auditParams=new XdsAuditParameter(trans.stl().getDevice().toString(),null,null,null);
				// All missing ids go into one GetDocuments query.
				String[] uuidsA=uids2Check.keySet().toArray(new String[uids2Check.size()]);
				querysoap  = query.getDocumentsUnparsed(auditParams,uuidsA,null,null);


				// checking the query soap response 
				XdsQueryRspParser rsp = trans.newQueryRspParser(trans.data().soapBody(querysoap));
				// The response is checked before any element is copied into the notify.
				rsp.checkQueryRsp(trans.stl(), this.handler().buildCfgHierarchyInfo());
			}

			// ####### Parse result get ExtrinsicObject and append to DSUB Notify
        	_createExtendedNotifyMessage(querysoap, trans, ProducerReference,uids2Check);
		} finally {
			// In finally, so the part opened by startPart is closed on failure too.
			trans.stl().stopActPart();
		}
		return HandlerTerminationCondition.CONTINUE;
	}

	/** look in the Doc's, if they are already included into the DSUB-Notify-message.
	   *  If found, remove them from the map.
	 * @param trans  used for storing info, error to STL
	 * @param parser the message 
	 * @param uids2Check  the list being checked. 
	 * @throws SException in case of unexpected errors. It does NOT cover 'missing entries'.
	 */
	private void _checkDocExistency(
			XdsTransactionInstance trans,
			XdsSubmitRqQueryRspParser parser,
			Map<String, XdsDumpSubmitDocument.XdsDumpRelationTypEnum> uids2Check) throws SException {
		
		XdsDocs docs = parser.getDocs();
		Iterator<XdsDoc> iterator = docs.iterator();
		while (iterator.hasNext()) {
			XdsDoc xdsDoc = iterator.next();
			// Ids are compared as strings with the association targetObject values.
			String uuid = (String) xdsDoc.getId().value(); 
            if (! uids2Check.containsKey(uuid))
            	continue;  // ignore
            // erase
    		uids2Check.remove(uuid);
			trans.stl().debug("Document [" + uuid + "] removed from map.");
		}
	}

	/**
	 * Appends the Extrinsic Objects of the query response to the DSUB-Notify message.
	 * 
	 * If not all requested Extrinsic Objects were returned (check against uids2Check)
	 * an error is thrown.
	 * 
	 * @param querysoap the query response, or null if nothing was queried
	 * @param trans
	 * @param ProducerReferenceCfg
	 * @param uids2Check the ids still missing in the notify message
	 * @return the document of the DSUB-Notify message
	 * @throws SException
	 */
	private Document _createExtendedNotifyMessage(SOAPMessage querysoap, XdsTransactionInstance trans, String ProducerReferenceCfg,
			Map<String, XdsDumpSubmitDocument.XdsDumpRelationTypEnum> uids2Check) throws SException {
		try {
			// ++++++++++ DSUB Notify Body +++++++++++++++++++++++++++++++++++++++
			Document submitRegDoc = trans.data().soapRqBodyRootElem().getOwnerDocument();
			Element submitDocRegistryObjectList = (Element) STLSoapUtil.getSingleElem("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList",
					submitRegDoc.getDocumentElement(), true, true);


			if (querysoap != null) {
				// we have something to extend

				// ++++++++++ Query Body +++++++++++++++++++++++++++++++++++++++
				Element registryObjectListQuery = (Element) STLSoapUtil.getSingleElem("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList",
						trans.data().soapBodyRootElemRq(querysoap), true, true);

				List<String> idL = new ArrayList<String>();

				// The list belongs to the query response document, so appending imported copies to
				// the notify does not change it during the loop.
				NodeList nlBody = registryObjectListQuery.getChildNodes();
				int size = nlBody.getLength();
				for (int i = 0; i < size; i++) {
					if (nlBody.item(i).getNodeType() != Node.ELEMENT_NODE)
						continue;
					Element e = (Element) nlBody.item(i);
					String name = e.getNodeName();

					String id = e.getAttribute("id");
					// Matches any name containing ExtrinsicObject, so namespace-prefixed names
					// count too; associations and other objects are skipped.
					if (name.indexOf("ExtrinsicObject") == -1) {
						trans.stl().debug("Element [" + name + "] not from type ExtrinsicObject.");
						continue; // we only handle the ExtrinsicObject
					}

					// Extrinsic Object found -> append it
					idL.add(id);

					// Each id is removed once matched, so a second ExtrinsicObject with the same
					// id also fails here.
					if (!uids2Check.containsKey(id))
						throw new SException(SExceptionInfoSoap.UnexpectedErrorWhileHandlingSoapMessage, "Extrinsic Object with id [" + id + "]"
								+ " wasn't requested.", trans.actHandlerExecuted().buildCfgHierarchyInfo());

					// remove from map
					uids2Check.remove(id);

					// import clone this element to the DSUB-notify message:
					Node t1 = submitRegDoc.importNode(e, true /* deep */);
					submitDocRegistryObjectList.appendChild(t1);
				}
				// size counts all child nodes, whitespace and non-ExtrinsicObject elements
				// included.
				if (size > 0) {
					submitDocRegistryObjectList.getOwnerDocument().normalizeDocument();
		        	trans.stl().debug("DSUB Request changed and extended with "+size+" document entries.");					
				}
				
				// Every requested id must come back; any left over fails the whole notify.
				if (uids2Check.size()>0) {
					// error - some uids not available:
					List<String> result2 = new ArrayList<String>(uids2Check.keySet());
					throw new SException(SExceptionInfoSoap.UnexpectedErrorWhileHandlingSoapMessage, "Missing Extrinsic Object's with id "+result2+" .", trans.actHandlerExecuted().buildCfgHierarchyInfo());
				}
				
			}

			return submitRegDoc;

		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.UnexpectedError, this.handler().buildCfgHierarchyInfo(), e);
		}
	}

	private void addTarget(List<XdsAssoc> assocs, Map<String, XdsDumpRelationTypEnum> uids2Check, STL stl, XdsDumpRelationTypEnum what)
			throws SException {
		for (XdsAssoc a : assocs) {
			// The target object is read with true, so each association must carry one.
			XdsValueString uuid = XdsAssoc.T_TARGET_OBJECT.read(a, true);
			stl.debug("having " + what + " target UUID '" + uuid + "' to check in the registry");
			uids2Check.put((String) uuid.value(), what);
		}

	}

}
