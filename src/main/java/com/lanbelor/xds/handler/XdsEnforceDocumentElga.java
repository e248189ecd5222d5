/*
 * Enforces access policy on the XDS metadata of query, submit and retrieve transactions. execute
 * takes the one policy carried in the SAML assertion, or a configured default, and then branches
 * on the transaction type to the query, register, non-versioning-update, replace/status-update or
 * retrieve path. Every path ends in enforceXdsObj, which asks the PEP for a decision on each
 * document or submission set. Without a listener it removes denied objects; otherwise an
 * EnforceXdsObjectResult listener rejects the request or stamps the ElgaFlag. The update and
 * replace paths first use DocUpdAndRplcPreEnforce to query the local registry for the stored
 * target, check its authors, hash and flag, and return it in a DocUpdateRsp.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.cache.access.ObjectMapCacheAccess;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.exception.info.SExceptionInfoSTS;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.enforce.EnforceUtil;
import com.lanbelor.susi.enforce.cfg.EnforcementCfg;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xacml.pep.PEPResponse;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsContainerBase;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.cfg.XdsObjFacCfg;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.ElgaHashUtil;
import com.lanbelor.xds.util.XdsCheckUtil;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * Enforces the response policy on the XDS metadata of query, submit and 
 * retrieve transactions.
 */
public final class XdsEnforceDocumentElga extends XdsHandler {
	
	
	/** the assertion types to use for enforcement - only one of the types is used */
	private String[] policyAssertions = null;
	
	/** dynamic defaultResponsePolicy */
	private String defaultResponsePolicy = null;
	
	/** EnforcementCfg instance for 'document' enforcement config name */
	private EnforcementCfg enforceDocCfg = null;
	
	/** EnforcementCfg instance for 'submission' enforcement config name */
	private EnforcementCfg enforceSubSetCfg = null;

	/** policies to ignore for citizen access. if null this feature is not used - default: null */
	private String[] ignorePoliciesForCitizenAccess = null;
	
	/** when updating the assoc use this identifier type and compare it with 
	 * all refIds for the document */
	private String refIdIdentifierType = null;
	
	/** regular expression of allowed StatusUpdate values. default 
	 * 'urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated' */
	private String allowedUpdateAvailabilityStatus = null;
	
	/**
	 * When true (the attribute default), handleRPLCPreEnforcement requires the replacing and the
	 * replaced document to have equal reference-ID values of type refIdIdentifierType.
	 */
	private boolean valdiateSetID = true;

	/**
	 * Fills every configuration field of this handler; no other method writes them. A missing
	 * defaultResponsePolicy or refIdIdentifierType, or the absence of both EnforcementCfg
	 * resources, aborts with an exception.
	 */
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();

		valdiateSetID = handler().getAttrValBool("valdiateSetID", true);
		// allowFlagFalseSubmit is only detected so that a warning can be printed; its value has no
		// effect on enforcement.
		if( handler().getAttrVal("allowFlagFalseSubmit") != null ){
			System.err.println(handler().buildCfgHierarchyInfo() + " - WARN => allowFlagFalseSubmit is not supported anymore - please remove config attribute");
		}

		// The whole array is later passed to assertion(...), which returns one matching assertion
		// or null.
		policyAssertions = handler().getAttrValStrgANotNull("policyAssertions");
		
		// A code object that exists but has a null value counts as missing, just like an absent
		// one.
		CodeObject defaultResponsePolicyObj = handler().filter().resolveHierarchical("defaultResponsePolicy");
		if( defaultResponsePolicyObj == null || defaultResponsePolicyObj.getValue() == null ){
			throw new CodeSystemNotExistsException("NO defaultResponsePolicyObj configured for: " + handler().buildCfgHierarchyInfo());
		}
		// Only the key is kept; defaultResponsePolicy(...) turns it into a policy Element through
		// an EnforcementCfg cache each time it is needed.
		defaultResponsePolicy = defaultResponsePolicyObj.getValue();
		
		// Either resource may be absent. enforceXdsObj returns at once for a null config, so a
		// handler with only 'document' configured enforces no submission sets, and the reverse.
		enforceDocCfg = (EnforcementCfg) handler().filter().resource("document", false);
		enforceSubSetCfg = (EnforcementCfg) handler().filter().resource("submission", false);
		// At least one config must exist, because execute falls back from enforceDocCfg to
		// enforceSubSetCfg to look up the default policy and needs a non-null one.
		if( enforceDocCfg == null && enforceSubSetCfg == null ){
			throw new CodeSystemNotExistsException("NO 'document' and NO 'document' EnforcementCfg configured for: " + handler().buildCfgHierarchyInfo());
		}
		
		CodeObject ignorePoliciesForCitizenAccessObj = handler().filter().resolveHierarchical("ignorePoliciesForCitizenAccess");
		if( ignorePoliciesForCitizenAccessObj != null ){
			// An empty array is turned into null, so null alone means the feature is off;
			// enforceXdsObj and defaultResponsePolicy both test for null.
			ignorePoliciesForCitizenAccess = SUtil.str2Array(ignorePoliciesForCitizenAccessObj.getValue());
			if( ignorePoliciesForCitizenAccess != null && ignorePoliciesForCitizenAccess.length == 0 ){
				ignorePoliciesForCitizenAccess = null;
			}
		}
		
		// Unlike ignorePoliciesForCitizenAccess this value is mandatory. The hash helpers, the
		// setID check in handleRPLCPreEnforcement and RefIdList handling all take it.
		CodeObject cob = handler().filter().resolveHierarchical("refIdIdentifierType");
		if(cob == null){
			throw new CodeSystemException("NO refIdIdentifierType found for: " + handler().buildCfgHierarchyInfo());
		}
		refIdIdentifierType = cob.getValue();

		// The value is used as a regular expression with String.matches, so it must match the
		// whole new status; the default accepts only the Deprecated status type.
		allowedUpdateAvailabilityStatus = handler().getAttrVal("allowedUpdateAvailabilityStatus", "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated");

	}

	/**
	 * Resolves exactly one response policy and then dispatches on the action type, testing query,
	 * submit and retrieve in that order; any other action throws UnsupportedAction. Rejections
	 * leave by exception. A query deny only removes objects from the response, so returning
	 * CONTINUE means no path refused the request.
	 */
	@Override
	public HandlerTerminationCondition execute( XdsTransactionInstance trans ) throws SException {
		final boolean isSubmit = trans.isSubmitAction();
		Element usedRspPolicy = null;
		boolean isPatientAccess = false;
		List<Element> policies = null;
		// Service and action are cached before any check, so they are already in the transaction
		// data when a later step throws.
		trans.data().storeCachedObject("logicalService", trans.logicalService());
		trans.data().storeCachedObject("logicalAction", trans.logicalAction());

		//generic extraction of the assertion
		WrappedSAMLAssertion policyAssertion = (WrappedSAMLAssertion) trans.assertionContainerNN().assertion(policyAssertions, false);
		// A missing assertion is recorded internally as AccessDenied, while the caller receives
		// the external error that XdsHandlerElga.getExternalError picks for this transaction.
		if( policyAssertion == null ){
			throw new InternalExternalException(new SException(SExceptionInfoEnforce.AccessDenied, "NO treatment assertion returned from ETS", handler().buildCfgHierarchyInfo()), XdsHandlerElga.getExternalError(trans));
		}
		
		// The result decides whether ignorePoliciesForCitizenAccess is handed to EnforceUtil and
		// whether the default policy is cloned before use.
		isPatientAccess = hasPatientAssertion(trans, policyAssertion);
		trans.stl().info("use assertion '" + policyAssertion.type() + "' to extract policy - isPatientAccess: " + isPatientAccess);

		trans.stl().startPart(getClass(),"getPolicyStatement");
		// Timed as its own log part; stopActPart closes it right after the read.
		policies = SAMLAssertionReader.getPolicyStatement(policyAssertion, trans.stl());
		trans.stl().stopActPart();
		//if policies are available use them
		if( policies == null || policies.size() == 0 ){
			// No policy in the assertion: the configured default is used, looked up through the
			// document config when present and otherwise through the submission config.
			trans.stl().debug("did not receive any policy in assertion '" + policyAssertion.type() + "' - use default: " + defaultResponsePolicy);
			usedRspPolicy = defaultResponsePolicy(trans.stl(),
					isPatientAccess, enforceDocCfg != null ? enforceDocCfg : enforceSubSetCfg);
		} else { //use policy statement from response
			trans.stl().debug("did receive '" + policies.size() + "' policies in assertion '" + policyAssertion.type() + "'");
			// Several policies are rejected rather than merged. For example, two statements in the
			// assertion give MultiplePoliciesReceivedInAssertion, so exactly one Element reaches
			// enforcement.
			if( policies.size() > 1 ){
				throw new SException(SExceptionInfoXDS.MultiplePoliciesReceivedInAssertion, handler().buildCfgHierarchyInfo());
			}
			usedRspPolicy = policies.get(0);
		}
		
		// The first matching test decides, so an action flagged as both query and submit takes the
		// query branch.
		if( trans.isQueryAction() ){// execute enforcement for results of query request
			trans.stl().startPart(XdsEnforceDocumentElga.class, "enforceQuery");
			// try/finally stops the log part started just above even when enforcement throws a
			// deny.
			try { enforceQuery(trans, isPatientAccess, usedRspPolicy); }
			finally { trans.stl().stopActPart(); }
		}
		
		else if( isSubmit ){
			// The patient ID in the assertion must equal the patient ID of the first submission
			// set in the request before any submit path runs.
			String lPID = (String) SAMLAssertionReader.XSPA_PAT_ID.read(policyAssertion, true);
			////check that patID in subSets of new submission matches community assertion
			String subSetPatID = null;
			// Any failure reading the first submission set becomes UnableToReadMetadataAttribute
			// with XDSRequestFailed for the caller; this includes an empty list, whose get(0)
			// throws inside the try.
			try{ subSetPatID = (String) XdsSubSet.T_PatId.getXValue(trans.submitRequestParser().getSubSets().get(0)).value(); }
			catch (Exception e) { throw new InternalExternalException(new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsSubSet.PatID => " + e.getMessage(), handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed); }
			// equals is called on the assertion value, so a null patient ID read from the
			// submission set simply fails the comparison.
			if( !lPID.equals(subSetPatID) ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.LPIDOfCommunityAssertionIsNotMatchingSubSetPatID, "LPID community assertion '" + lPID + "', LPID of submission set '" + subSetPatID + "' ", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed);
			}
			
			// The author institution check runs for every kind of submit, before the association
			// type is examined.
			this.checkAuthorInSubSetVsHCPOrgID(trans, policyAssertion);
			
			// The submission kind is chosen from the associations present. NonVersioningUpdate
			// wins over RPLC or UpdateAvailabilityStatus, and anything else is handled as a plain
			// register.
			if( trans.submitRequestParser().assocRelationTypeExists("urn:elga-bes:AssociationType:NonVersioningUpdate") ){
				trans.stl().startPart(XdsEnforceDocumentElga.class, "enforceNonVersioningUpdate");
				try { enforceNonVersioningUpdate(trans, isPatientAccess, usedRspPolicy, policyAssertion); }
				finally { trans.stl().stopActPart(); }
			}
			else if( trans.submitRequestParser().assocRelationTypeExists("RPLC") || trans.submitRequestParser().assocRelationTypeExists("UpdateAvailabilityStatus") ){
				trans.stl().startPart(XdsEnforceDocumentElga.class, "enforceUpdateAndReplace");
				try { enforceUpdateAndReplace(trans, isPatientAccess, usedRspPolicy, policyAssertion); }
				finally { trans.stl().stopActPart(); }
			}
			else { //register => update and delete actions are not allowed here
				trans.stl().startPart(XdsEnforceDocumentElga.class, "enforceRegister");

				// A plain register may be neither an update nor a delete. An update must carry an
				// RPLC or NonVersioningUpdate association, and a delete is refused here outright.
				if( trans.isUpdateAction() ){ throw new InternalExternalException(new SException(SExceptionInfoEnforce.DocUpdOnlyWithRPLCorNonVersioning, handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed); }
				else if( trans.isDeleteAction() ){ throw new InternalExternalException(new SException(SExceptionInfoEnforce.DocDeleteNotAllowed, handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed); }
				
				try { enforceRegister(trans, isPatientAccess, usedRspPolicy); }
				finally { trans.stl().stopActPart(); }
			}

		} /* end of submit enforcement */
		
		/////////////////
		// retrieve //
		/////////////////
		else if( trans.isRetrieveAction() ){
			trans.stl().startPart(XdsEnforceDocumentElga.class, "enforceRetrieve");
			// Same try/finally pattern as the other branches, so the retrieve log part is always
			// closed.
			try { enforceRetrieve(trans, isPatientAccess, usedRspPolicy); }
			finally { trans.stl().stopActPart(); }
		}
		
		/////////////
		// error //
		/////////////
		else { //unsupported action
			// The raw SOAP action of the request is put into the message to show which action was
			// not handled.
			throw new SException(SExceptionInfoXDS.UnsupportedAction, trans.data().soapActionRqStr() + " for XdsEnforceDocument handler ", handler().buildCfgHierarchyInfo());
		}
		
		// Reached only when no enforcement path threw.
		return HandlerTerminationCondition.CONTINUE;
	}

	
	/**
	 * enforces the documents and submission sets of the query response, denied 
	 * objects are removed from the response
	 */
	private void enforceQuery(XdsTransactionInstance trans,
			boolean isPatientAccess, Element usedRspPolicy) throws SException {

		// No listener is passed, so enforceXdsObj removes each denied document through the query
		// parser instead of failing the request; the caller just gets a smaller response.
		trans.stl().debug("start to enforceQuery");
		enforceXdsObj(enforceDocCfg, isPatientAccess, trans, usedRspPolicy, 
			trans.queryResponseParser().getDocs(), "documents", null, trans.queryResponseParser() );
		// Submission sets are filtered the same way under enforceSubSetCfg; a null config leaves
		// them untouched.
		enforceXdsObj(enforceSubSetCfg, isPatientAccess, trans, usedRspPolicy, 
			trans.queryResponseParser().getSubSets(), "submission", null, trans.queryResponseParser() );
	}
	
	
	/**
	 * enforceRetrieve
	 */
	private void enforceRetrieve(final XdsTransactionInstance trans,
			boolean isPatientAccess, Element usedRspPolicy) throws SException {

		trans.stl().debug("start to enforceRetrieve");
		// A retrieve request carries only unique IDs, so the metadata the PEP needs is rebuilt
		// from the metadata cache.
		final XdsDocs container = getDocContainerFromCache4Retrieve(trans);
		// The first deny fails the whole retrieve with DocumentRetrieveDenied. Permits return
		// false so the loop goes on, and nothing is ever removed from this detached container.
		enforceXdsObj(enforceDocCfg, isPatientAccess, trans, usedRspPolicy, container, "documents", new EnforceXdsObjectResult() {
			@Override
			public boolean enforceResult(XdsObjBase obj,
					XdsContainerBase<?> container, PEPResponse decision)
					throws SException {
				// when deny was received for one document - do return a fault to the requestor
				if( decision.permit() == false ){
					String uid = null;
					// The uniqueID is needed only for the message. If it can't be read, a warning
					// is logged and uid stays null, so the deny is still thrown.
					try { uid = (String) XdsDoc.T_UniqueID.getXValue(obj).value(); } catch (Exception e) { trans.stl().warn("unable to get uniaueID for error message", e); }
					trans.stl().notice("DocumentRetrieveDenied - Object ID:" + obj.getId());
					throw new SException(SExceptionInfoXDS.DocumentRetrieveDenied, "Object ID:" + obj.getId() + ", uniqueID: " + uid, handler().buildCfgHierarchyInfo());
				}
				return false;
			}
		}, trans.retrieveRequestParser() );

	}
	
	/*
	 * retrieve the document meta-data from the cache and build metadata container
	 */
	private XdsDocs getDocContainerFromCache4Retrieve(XdsTransactionInstance trans) throws SException{
		// The cache provider result is checked for null here; a null provider ends with
		// CacheProvIsNullUnableToGetMetadataFromCache.
		ObjectMapCacheAccess cacheProvider = trans.serviceXds().metadataCacheNN(trans.stl());
		if( cacheProvider == null ){
			throw new SException(SExceptionInfoXDS.CacheProvIsNullUnableToGetMetadataFromCache, "service: " + trans.service().buildCfgHierarchyInfo(), handler().buildCfgHierarchyInfo());
		}
		
		// One XdsDoc is built for each retrieve item, in request order.
		List<XdsRetrieveItem> docs = trans.retrieveRequestParser().items();
		trans.stl().debug("using cache provider '" + cacheProvider.cacheKey() + "' to retrieve metdata for retrieve request - having '" + docs.size() + "' to enforce");
		
		////get meta-data from cache for enforcement
		XdsDocs container = new XdsDocs(null);
		for(XdsRetrieveItem doc2Retrieve : docs ){
			// The entry is looked up by the document uniqueID and read as a map from tag ID to
			// cached value; the result is used without a null check.
			Map<String,Object> entry = (Map<String,Object>) cacheProvider.getNN(doc2Retrieve.docUid());
			String uuid = (String) entry.get( XdsDoc.T_ID.getId() );
			// A cached entry without the entry UUID can't become an XdsDoc, and the caller sees
			// MissingPatientContext.
			if( uuid == null ){
				throw new InternalExternalException(new SException(SExceptionInfoXDS.MetadataValueIsNullInCacheProvider,"UUID",handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.MissingPatientContext);
			}
			String home = (String) entry.get( XdsDoc.T_Home.getId() );
			// Home community IDs are compared only when both the cache and the request have one.
			// Cache 'A' against request 'B' for the same uniqueID throws, while a request without
			// one passes.
			if( home != null && doc2Retrieve.hcID() != null && home.equals(doc2Retrieve.hcID()) == false ){
				throw new SException(SExceptionInfoXDS.HomeCommunityIDMismatch4DocumentUID, "having same uniqueID '" + doc2Retrieve.docUid() + "' with different homeCommunityID '" + home + "' and '" + doc2Retrieve.hcID() + "'", handler().buildCfgHierarchyInfo());
			}
			// create doc with id from cache, then set the tags of the retrieve item for the instance
			XdsDoc doc = new XdsDoc(new XdsObjFacCfg(), uuid );
			doc.getTagMap().put(XdsDoc.T_UniqueID.getId(), new XdsValueString(doc2Retrieve.docUid()));
			doc.getTagMap().put(XdsDoc.T_Home.getId(), new XdsValueString(doc2Retrieve.hcID()));
			doc.getTagMap().put(XdsDoc.T_RepositoryUniqueId.getId(), new XdsValueString(doc2Retrieve.repoUid()));
			// Every cached key/value pair is applied through setXdsCacheValue4Object after the
			// three request tags have been set.
			for(Iterator<Map.Entry<String,Object>> it = entry.entrySet().iterator(); it.hasNext(); ){
				Map.Entry<String,Object> e = (Map.Entry<String,Object>) it.next();
				trans.stl().trace("add from cache to doc - key: "+e.getKey()+", value: "+e.getValue());
				doc.setXdsCacheValue4Object(e.getKey(), e.getValue(), true);
			}
			container.add(doc);
		}
		return container;
	}
	
	/**
	 * enfoceNonVersioningUpdate
	 * - query for UUID
	 * - check that the document has no ELGA hash and flag yet
	 * - add new hash and flag to the received assoc
	 */
	private void enforceNonVersioningUpdate(final XdsTransactionInstance trans,
			final boolean citizen, Element usedRspPolicy, WrappedSAMLAssertion policyAssertion) throws SException {
		trans.stl().debug("start to enforceNonVersioningUpdate");
		
		// The message must contain no documents and exactly one association. For example, a
		// NonVersioningUpdate plus a HasMember association gives AllowedAssocsCountExceeded.
		if( trans.submitRequestParser().getDocs().size() > 0 ){
			throw new InternalExternalException(new SException(SExceptionInfoEnforce.NoDocumentAllwoedInNonVersioningUpdate, "received NonVersioningUpdate with '" + trans.submitRequestParser().getDocs().size() + "' documents", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed);
		}else if( trans.submitRequestParser().getAssocs().size() != 1 ){
			throw new InternalExternalException(new SException(SExceptionInfoEnforce.AllowedAssocsCountExceeded, "only one assoc allowed for NonVersioningUpdate message but received '" + trans.submitRequestParser().getAssocs().size() + "' assocs", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed);
		}
		final List<XdsAssoc> updAssocs = trans.submitRequestParser().getAssocWithType("urn:elga-bes:AssociationType:NonVersioningUpdate", null, null );
		// The single association must itself be the NonVersioningUpdate type.
		if( updAssocs.size() != 1 ){
			throw new InternalExternalException(new SException(SExceptionInfoEnforce.UnsupportedAssociationType, "expect exact one 'urn:elga-bes:AssociationType:NonVersioningUpdate' assoc", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed);
		}
				
		trans.stl().debug("did receive '" + 1 + "' NonVersioningUpdate assocs in submission");

		final XdsAssoc assoc = updAssocs.get(0);

		XdsValueString targetID;
		// The target is used as an entry UUID, since it is looked up with the GET_DOC_UUID query.
		try { targetID = (XdsValueString) assoc.getValue( XdsAssoc.T_TARGET_OBJECT ); }
		catch (Exception e) { throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsAssoc.targetObject => " + e.getMessage(), handler().buildCfgHierarchyInfo(), e); }
	
		trans.stl().info("having [" + (String)targetID.value() + "] value as targetObject - get document for UUID with getDocument");

		DocUpdAndRplcPreEnforce preCheck = new DocUpdAndRplcPreEnforce();
		// GetDocuments by UUID needs no patient ID, so null is passed for it.
		XdsQueryRspParser rsp = preCheck.queryForDocument((String)targetID.value(), null, XdsDocQueryTypes.GET_DOC_UUID, trans);
		
		// More than one result for a single UUID is TooManyResults; zero results are caught below
		// when objForID returns null.
		if( rsp.getDocs().size() > 1 ){
			throw new InternalExternalException(new SException(SExceptionInfoEnforce.MultipleDocumentsFound, "NonVersioningUpdate/assoc/targetID: " + (String)targetID.value(), handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.IHE_XDSTooManyResults);
		}
		
		// objForID also confirms that the returned document carries exactly the requested UUID.
		final XdsDoc docFromReq = (XdsDoc) rsp.getDocs().objForID( (String) targetID.value() );
		if( docFromReq == null ){
			throw new InternalExternalException(new SException(SExceptionInfoEnforce.UpdateTargetObjectNotFoundInXDS, "targetID '" + (String)targetID.value() + "' not found in registry with getDocuments with UUID", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.IHE_XDSDocumentUniqueIdError);
		}
		
		trans.stl().info("add document [" + docFromReq.getId() + "] as cache object");
		trans.data().storeCachedObject("AuditResourceXdsDocument",docFromReq);
		
		XdsValueString actualHash;
		XdsValueString actualFlag;
		try {
			actualHash = XdsDoc.T_ElgaHash.getXValue(docFromReq);
			actualFlag = XdsDoc.T_ElgaFlag.getXValue(docFromReq);
		} catch (Exception e) {throw new InternalExternalException(new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsDoc.Status => " + e.getMessage(), handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed); }
		// A stored document that already has either a non-null ElgaFlag or a non-null ElgaHash
		// ends with NonVersioningUpdateOnlyAllowedOnce; both must be absent.
		if( actualFlag != null && actualFlag.value() != null){  // NonVersioningUpdate allowed only once 
			throw new InternalExternalException(new SException(SExceptionInfoEnforce.NonVersioningUpdateOnlyAllowedOnce, handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed );
		}else if( actualHash != null && actualHash.value() != null){  // NonVersioningUpdate allowed only once 
			throw new InternalExternalException(new SException(SExceptionInfoEnforce.NonVersioningUpdateOnlyAllowedOnce, handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed );
		}
		
		// set the elgaFlag when the enforcement result is received for the document
		EnforceXdsObjectResult listener = new EnforceXdsObjectResult(){
			// Every deny throws DocumentNonVersioningUpdateDenied, so the code below runs only for
			// permits, and the flag it writes is always the string 'true'.
			@Override
			public boolean enforceResult(XdsObjBase obj, XdsContainerBase<?> container, PEPResponse decision ) throws SException {
				if( decision.permit() == false ){
					trans.stl().notice("DocumentNonVersioningUpdateDenied - Object ID:" + obj.getId());
					throw new SException(SExceptionInfoXDS.DocumentNonVersioningUpdateDenied, "Object ID:" + obj.getId(), handler().buildCfgHierarchyInfo());
				}
				// Only the stored document from the query is stamped; submission sets passed to
				// this listener get only the deny check.
				if( obj.equals(docFromReq) ){
					if( trans.stl().shouldLog().debug() ){ trans.stl().debug("set ElgaFlag to '" + decision.permit() + "' for document: " + obj.getId()); }
					// After the flag slot is added, the cached flag tag and the slot cache are
					// cleared, so later reads don't return values cached before the slot existed.
					obj.addSlotValue(XdsDoc.T_ElgaFlag, decision.permit() + "", trans.stl() );
					obj.getTagMap().remove( XdsDoc.T_ElgaFlag.getId() );
					obj.getSlots_cache().clear();
					
					ElgaHashUtil hashUtil = new ElgaHashUtil();
					// The hash is generated from docFromReq after its flag slot has been added.
					String newHash = hashUtil.generateHash(docFromReq, trans, refIdIdentifierType);

					// The hash and the flag go onto the received association, not the stored
					// document, so they travel to the registry with the submitted update.
					assoc.addSlotValue(XdsDoc.T_ElgaHash, newHash, trans.stl());
					assoc.addSlotValue(XdsDoc.T_ElgaFlag, decision.permit()+"", trans.stl());
					trans.stl().info("Add newly calcualted elgaHash '" + newHash + "' and flag '" + decision.permit() + "' to received NonVersioningUpdate assoc: " + assoc.getId());
				}
				return false;
			}
		};
		
		// The stored document is enforced under the document config because the request has no
		// documents; the request's submission sets then go through the same listener.
		enforceXdsObj(enforceDocCfg, citizen, trans, usedRspPolicy, rsp.getDocs(), "documents", listener, trans.submitRequestParser() );
		enforceXdsObj(enforceSubSetCfg, citizen, trans, usedRspPolicy, trans.submitRequestParser().getSubSets(), "submission", listener, trans.submitRequestParser() );
		
	}
	
	/**
	 * enforces RPLC and UpdateAvailabilityStatus submissions
	 */
	private void enforceUpdateAndReplace(final XdsTransactionInstance trans,
			final boolean citizen, Element usedRspPolicy, WrappedSAMLAssertion policyAssertion) throws SException {
		trans.stl().debug("start to enforceUpdateAndReplace");
		
		// lPID limits the registry GetAll queries in the pre-checks to the patient of the
		// assertion.
		final String lPID = (String) SAMLAssertionReader.XSPA_PAT_ID.read(policyAssertion, true);
		DocUpdateRsp existingRsp;

		DocUpdAndRplcPreEnforce statusUpdPreEnforce = new DocUpdAndRplcPreEnforce();
		trans.stl().startPart(getClass(),"getAndCheckExistingDocument");
		try{
			// UpdateAvailabilityStatus is tested before RPLC, so a request with both follows the
			// status-update rules, which then reject it because they allow only one association.
			if( trans.submitRequestParser().assocRelationTypeExists("UpdateAvailabilityStatus") ){
				existingRsp = statusUpdPreEnforce.handleStatusUpdPreEnforcement(trans, lPID);
			}else if( trans.submitRequestParser().assocRelationTypeExists("RPLC") ){
				existingRsp = statusUpdPreEnforce.handleRPLCPreEnforcement(trans, lPID);
			}else{
				throw new SException(SExceptionInfoEnforce.UnableToHandleXDSUpdOrRplcEnforcement, "NO RPLC or UpdateAvailabilityStatus assoc found ", handler().buildCfgHierarchyInfo());
			}
		} finally { trans.stl().stopActPart(); }
		

		trans.stl().startPart(getClass(),"addNewHashForExistingDocument");
		XdsValueString actualElgaFlag;
		try{
			ElgaHashUtil hashUtil = new ElgaHashUtil();
			// The stored document must pass checkHash before anything is changed; otherwise
			// ElgaHashMismatchDetectedForDocument stops the request.
			boolean matchingHash  = hashUtil.checkHash(existingRsp.existingDoc, trans, refIdIdentifierType);
			if( matchingHash == false ){
				throw new InternalExternalException( new SException( SExceptionInfoXDS.ElgaHashMismatchDetectedForDocument, (String)existingRsp.existingDoc.getId().value(), handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed );
			}

			// set the existing document to deprecated and calculate its new hash for the received assoc
			XdsValueString actualStatus;
			try {
				actualStatus = XdsDoc.T_Status.getXValue(existingRsp.existingDoc);
				// actualElgaFlag is kept for the listener below, which lowers the new flag when
				// the stored flag is not 'true'.
				actualElgaFlag = XdsDoc.T_ElgaFlag.getXValue(existingRsp.existingDoc);
			} catch (Exception e) {throw new InternalExternalException(new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsDoc.Status => " + e.getMessage(), handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed); }
			// The status is set to Deprecated in both the parsed value and the XML element, so the
			// hash built next sees the status the stored document will have afterwards.
			actualStatus.setValue("urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated"); // update the local object
			existingRsp.existingDoc.getXmlRef().setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated");

			trans.stl().info("add document [" + existingRsp.existingDoc.getId() + "] as cache object");
			trans.data().storeCachedObject("AuditResourceXdsDocument",existingRsp.existingDoc);

			String newDeprecatedHash = hashUtil.buildElgaHash(null, existingRsp.existingDoc, trans, false, refIdIdentifierType); //old doc now has deprecated status

			trans.stl().info("Add newly calcualted elgaHash '"+ newDeprecatedHash +"' for document status '"+"urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated"+"' to newly received assoc: " + existingRsp.newAssoc2Modify.getId());
			// The recomputed hash for the deprecated stored document is attached to the received
			// RPLC or status-update association.
			existingRsp.newAssoc2Modify.addSlotValue(XdsDoc.T_ElgaHash, newDeprecatedHash, trans.stl());
			
		} finally { trans.stl().stopActPart(); }

		
		trans.stl().startPart(getClass(),"handleSetID_UUIDSwitch");

		try
		{
			XdsValueString targetObject;
			// If the association targets a setID rather than an XDS UUID, the target is rewritten
			// to the resolved document's UUID in both the XML attribute and the parsed value. For
			// example, a setID resolving to document UUID U becomes U.
			try { targetObject = XdsAssoc.T_TARGET_OBJECT.getXValue(existingRsp.newAssoc2Modify); }
			catch (Exception e) { throw new InternalExternalException(new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsAssoc.targetID => " + e.getMessage(), handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed); }
			if( XdsCheckUtil.isXdsUUID( (String)targetObject.value() ) == false  ){
				trans.stl().info("Set UUID '" + existingRsp.existingDoc.getId() + "' instead of SETID'" + (String)targetObject.value() + "' to affected assoc");
				existingRsp.newAssoc2Modify.getXmlRef().setAttribute("targetObject", (String) existingRsp.existingDoc.getId().value());
				targetObject.setValue( (String) existingRsp.existingDoc.getId().value() );
			}
		} finally { trans.stl().stopActPart(); }
		
		
		// Marks in the transaction cache that the checks against the stored document are finished,
		// before any PEP call below.
		trans.data().storeCachedObject("ObligationPermitDocumentReplaceOnDocumentRestrictionDeny_PRE_ENFORCE_DONE", "true"); // marks that the checks with the existing document are done
		
		// A deny throws the error kept in existingRsp (DocumentSubmitDenied for RPLC,
		// DocumentStatusUpdateDenied for a status update) unless the cache entry
		// ObligationPermitDocumentReplaceOnDocumentRestrictionDeny is the string 'true'. A missing
		// entry concatenates to 'null' and does not match.
		final EnforceXdsObjectResult listener = new EnforceXdsObjectResult(){
			@Override
			public boolean enforceResult(XdsObjBase obj, XdsContainerBase<?> container, PEPResponse decision ) throws SException {

				// when deny was received for one document and this deny should not be ignored - do return a fault to the requestor
				if( decision.permit() == false ){
					String ignoreByObligation = trans.data().getCachedObject("ObligationPermitDocumentReplaceOnDocumentRestrictionDeny")+"";
					if( ignoreByObligation.equals("true") == false ){ // do really throw deny
						trans.stl().notice(existingRsp.extFault.getCode() + " - Object ID:" + obj.getId());
						throw new SException(existingRsp.extFault, "Object ID:" + obj.getId(), handler().buildCfgHierarchyInfo() );
					}else{
						trans.stl().notice("enforcement outcome is '" + existingRsp.extFault.getCode() + "' - Object ID:" + obj.getId() + " => is ignored because of ObligationPermitDocumentReplaceOnDocumentRestrictionDeny");
					}
				}
				
				// For documents, the new ElgaFlag is the PEP permit, forced to 'false' when the
				// stored flag is not 'true'. A permit with stored 'false' gives 'false', and an
				// ignored deny gives 'false' either way. For RPLC the stored flag was already
				// required to be 'true'.
				if( obj instanceof XdsDoc ){
					boolean elgaFlag = decision.permit();
					if( !((String)actualElgaFlag.value()).equals("true") ){
						trans.stl().notice("ElgaFlag of already stored document is '" + actualElgaFlag + "' (not 'true') => do store new document with ELGA Flag 'false' ");
						elgaFlag = false; // always set to false when old doc had flag false
					}
					if( trans.stl().shouldLog().debug() ){ trans.stl().debug("set ElgaFlag value to '" + elgaFlag + "' for document: " + obj.getId()  + " => enforcement outcome: " + decision); }
					((XdsDoc)obj).addSlotValue(XdsDoc.T_ElgaFlag, elgaFlag + "", trans.stl() );
					// As in the other listeners, the cached flag tag and slot cache are cleared
					// once the slot has been added.
					obj.getTagMap().remove( XdsDoc.T_ElgaFlag.getId() );
					obj.getSlots_cache().clear();
				}

				return false;
			}
		};
		
		// A status update carries no documents, so the stored, now deprecated, document is
		// enforced in a one-element container; for RPLC the new document in the request is
		// enforced.
		if( trans.submitRequestParser().assocRelationTypeExists("UpdateAvailabilityStatus") ){
			XdsDocs existingDocs = new XdsDocs(null);
			existingDocs.add(existingRsp.existingDoc);
			
			enforceXdsObj(enforceDocCfg, citizen, trans, usedRspPolicy, existingDocs, "documents", listener, trans.submitRequestParser() );

		}else{
			enforceXdsObj(enforceDocCfg, citizen, trans, usedRspPolicy, trans.submitRequestParser().getDocs(), "documents", listener, trans.submitRequestParser() );
		}
		// Submission sets of the request are always enforced with the same listener, so a deny
		// there is handled like a document deny.
		enforceXdsObj(enforceSubSetCfg, citizen, trans, usedRspPolicy, trans.submitRequestParser().getSubSets(), "submission", listener, trans.submitRequestParser() );
		
	}

	
	/**
	 * enfoceRegister  
	 * 
	 * - only for register case, when documents are inserted not due to document update
	 */
	private void enforceRegister(final XdsTransactionInstance trans, boolean citizen, Element usedRspPolicy) throws SException {
		trans.stl().debug("start to enforceRegister");

		// Any deny rejects the whole submission with DocumentSubmitDenied. Permitted documents get
		// ElgaFlag 'true', and submission sets only pass the deny check.
		EnforceXdsObjectResult listener = new EnforceXdsObjectResult(){
			@Override
			public boolean enforceResult(XdsObjBase obj, XdsContainerBase<?> container, PEPResponse decision ) throws SException {
				// when deny was received for one document - do stop with enforcement
				if( decision.permit() == false ){
					trans.stl().notice("DocumentSubmitDenied - Object ID:" + obj.getId());
					throw new SException(SExceptionInfoXDS.DocumentSubmitDenied, "Object ID:" + obj.getId(), handler().buildCfgHierarchyInfo() );
				}
				if( obj instanceof XdsDoc ){
					if( trans.stl().shouldLog().debug() ){ trans.stl().debug("set ElgaFlag to '" + decision.permit() + "' for document: " + obj.getId()); }
					obj.addSlotValue(XdsDoc.T_ElgaFlag, decision.permit() + "", trans.stl() );
					obj.getTagMap().remove( XdsDoc.T_ElgaFlag.getId() );
					obj.getSlots_cache().clear();
				}
				return false;
			}
		};
		enforceXdsObj(enforceDocCfg, citizen, trans, usedRspPolicy, trans.submitRequestParser().getDocs(), "documents", listener, trans.submitRequestParser() );
		enforceXdsObj(enforceSubSetCfg, citizen, trans, usedRspPolicy, trans.submitRequestParser().getSubSets(), "submission", listener, trans.submitRequestParser() );

	}
	
	/**
	 * Looks up the policy Element stored under the configured default key in the given config's
	 * cache provider. It is copied only when it may be changed for patient access.
	 */
	private Element defaultResponsePolicy(STL stl, boolean isPatientAccess, EnforcementCfg enforceCfg) throws SException{
		Element elem = (Element) enforceCfg.cacheProvider().getNN( defaultResponsePolicy, stl );
		
		//clone when we have a patient access to change the attribute without side-effects
		if( isPatientAccess && ignorePoliciesForCitizenAccess != null ){
			stl.trace("clone the policy from the cache because isPatientAccess is true ");

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				new XmlSerializer().serialize( elem,  out );
				elem = XmlCreator.createDocument( new ByteArrayInputStream(out.toByteArray()) ).getDocumentElement();
			} catch (Exception e1) {
				// A serialization or parse failure becomes UnableToConvertPolicyByteDataToXML,
				// with the cause attached.
				throw new SException(SExceptionInfoSTS.UnableToConvertPolicyByteDataToXML,e1.getMessage(),handler().buildCfgHierarchyInfo(), e1);
			}
		}

		return elem;
	}



    /////////////
    // Utils //
    /////////////
	
    private boolean enforceXdsObj(EnforcementCfg enforceCfg, boolean isPatientAccess, XdsTransactionInstance trans,
			Element usedRspPolicy, XdsContainerBase<?> container, String whatInfo,
			EnforceXdsObjectResult listener, XdsParser parser ) throws SException {
		
		// No config for this object kind, or an empty container, means nothing is enforced.
		// Otherwise the method returns whether at least one decision was a deny.
		if( enforceCfg == null || container.size() == 0 ){
    		return false;
    	}
    	
		boolean debug = trans.stl().shouldLog().debug();
    	boolean oneDeny = false;
    	try{
			trans.stl().startPart(getClass(),"setUpDocumentEnforcement");
			// The ignore policies are handed to EnforceUtil only for patient access; all other
			// callers get null, so no policy is skipped for them.
			EnforceUtil enforceUtil = new EnforceUtil(enforceCfg, isPatientAccess ? ignorePoliciesForCitizenAccess : null, trans.stl());
			// The policy is installed once and reused for every object in the loop below.
			enforceUtil.policy(usedRspPolicy, trans.stl());
			trans.stl().stopActPart();
			
			if( debug ){ trans.stl().debug("having enforcement config for " + whatInfo + " - start to enforce '" + container.size() + "' " + whatInfo + ""); }
			trans.stl().startPart(getClass(),"enforce_" + whatInfo );

			// An explicit Iterator is used so that parser.remove can drop the current object
			// through it while iterating.
			for( Iterator<?> docs = container.iterator(); docs.hasNext(); ){
				XdsObjBase obj = (XdsObjBase) docs.next();
				PEPResponse decision = enforceUtil.buildRequestAndEnforce(trans, obj );
				if( debug ){ trans.stl().debug("PEP decided '" + decision + "' for " + whatInfo + ": " + obj.getId() ); }
				if( decision.permit() == false ){ oneDeny = true; }
				if( listener != null ){
					// A listener returning true stops the loop after the current object. Every
					// listener in this class returns false or throws, so all objects are visited
					// unless a deny throws.
					boolean breakEnforce = listener.enforceResult(obj, container, decision);
					if( breakEnforce == true ){
						break;
					}
				}else {
					// without listener denied objects are removed
					if( decision.permit() == false ){
						parser.remove( obj, docs );
					}
				}
			}
    	}finally{
			// stopActPart closes whichever part is still active: the setup part if EnforceUtil
			// setup threw, otherwise the enforce_ part.
			trans.stl().stopActPart();
    	}
    	
		return oneDeny;
	}
    
	/**
     * checkAuthorInSubSetVsHCPOrgID
     * 
     * perform check that the AuthorInstitution of the received submission set matches the orgID of the policy assertion
     */
    private void checkAuthorInSubSetVsHCPOrgID( XdsTransactionInstance trans, WrappedSAMLAssertion policyAssertion ) throws SException {
		// The assertion's orgID is compared with the last '^'-separated component of each
		// AuthorInstitution value of the first submission set.
		trans.stl().startPart(getClass(),"checkAuthorInSubSetVsHCPOrgID");

		try{
			trans.stl().debug("start to checkAuthorInSubSetVsHCPOrgID");
			String orgIDAssertion = (String) SAMLAssertionReader.XSPA_ORG_ID.read(policyAssertion, true);

			List<String>  received;
			XdsSubSet subSetReceived = (XdsSubSet) trans.submitRequestParser().getSubSets().get(0);
			try {
				received = (List<String>) XdsSubSet.T_AuthorInstitution.getXValue(subSetReceived).value();
				if( trans.stl().shouldLog().debug() ){ trans.stl().debug("received AuthorInstitution: " + received ); }
			} catch (Exception e) { throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsSubSet read AuthorInstitution => " + e.getMessage(), handler().buildCfgHierarchyInfo(), e); }
			// A missing or empty AuthorInstitution list fails even when checkSubSetAuthor is off,
			// because this presence test comes first.
			if( received == null || received.size() == 0 ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.NOAuthorInstitutionFoundInSubSet, "no AuthorInstitution received in subSet", handler().buildCfgHierarchyInfo() ), SExceptionInfoXDS.XDSRequestFailed );
			}

			// The attribute is read on every call rather than in classLoaded; it defaults to true.
			boolean check = handler().getAttrValBool("checkSubSetAuthor", true);
			if( check ){
				// use the part after the last '^' as orgID of the institution
				boolean found = false;
				for( String institution : received ) {
					// For example, 'Name^X^ORG1' gives 'ORG1', and a value without '^' is compared
					// as a whole. One match among the entries is enough.
					int index = institution.lastIndexOf("^");
					if( index != -1 ){ institution = institution.substring(index+1); }
					if( institution.equals(orgIDAssertion) ){
						found = true;
						break;
					}
				}
				if( found == false ){
					throw new InternalExternalException(new SException(SExceptionInfoEnforce.AuthorInstitutionSubSetDoesNotMatchAssertionOrgID, "PolicyAssertion orgID '" + orgIDAssertion + "' XDS SubSet orgID '" + received, handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed );
				}
				trans.stl().info("received AuthorInstitution in new submission set << EQUALS >> to XSPA OrgID of PolicyAssertion");
			} else {
				trans.stl().notice("checkSubSetAuthor is false => do not check received AuthorInstitution in new submission set against XSPA OrgID of PolicyAssertion");
			}
		}finally{
			trans.stl().stopActPart();
		}
	}
    
    
    ///////////////////////////////////////
    // update/replace pre enforce checks //
    ///////////////////////////////////////
    
    ///////////////////////////////
    // simple helper struct     ///
    ///////////////////////////////
    
	private enum XdsDocQueryTypes {
		/**
		 * Selects the registry query in queryForDocument: GET_ALL and GET_ALL_SET_ID run GetAll
		 * for the patient, the latter also passing a setID, while GET_DOC_UUID and GET_DOC_UID run
		 * GetDocuments by entry UUID or uniqueID.
		 */
		GET_ALL, GET_ALL_SET_ID, GET_DOC_UUID, FIND_DOC_SET_ID, GET_DOC_UID  
	}
    
    /**
     * Result of the pre-checks. It holds the stored document being replaced or status-updated, the
     * received association that gets the recomputed hash and possibly a UUID target, and the error
     * info thrown when the PEP denies.
     */
    private class DocUpdateRsp {
    	private final XdsDoc existingDoc;
    	private final XdsAssoc newAssoc2Modify;
    	private final SExceptionInfo extFault;
    	private DocUpdateRsp( XdsDoc doc, XdsAssoc assoc , SExceptionInfo extFault){
    		this.existingDoc = doc;
    		this.newAssoc2Modify = assoc;
    		this.extFault = extFault;
    	}
		
    }
    
    /**
     * Non-static inner class, so its methods can reach handler(), the configuration fields and the
     * registry endpoint of the handler; it has no fields of its own.
     */
    private class DocUpdAndRplcPreEnforce {

		/**
    	 * checks the RPLC submission and returns the already stored document to be replaced
    	 */
		private DocUpdateRsp handleRPLCPreEnforcement(XdsTransactionInstance trans, String lPID) throws SException {
			trans.stl().debug("start to handleRPLCPreEnforcement/Document RPLC assoc");
			
			// A replace must carry exactly two associations, one RPLC and one HasMember, and
			// exactly one document. For example, RPLC with two HasMember associations makes three
			// and fails the count check first.
			if( trans.submitRequestParser().getAssocs().size() != 2 ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.UnsupportedAssociationCount, "RPLC only allowed with exact 2 associations (RPLC & HasMember) '" + trans.submitRequestParser().getAssocs().size() + "' assocs", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed );
			}
			
			final List<XdsAssoc> rplcAssocs = trans.submitRequestParser().getAssocWithType("RPLC", null, null );
			if( rplcAssocs.size() != 1 ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.UnsupportedAssociationType, "expect exact one RPLC assoc", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed );
			}

			final XdsAssoc rplcAssoc = rplcAssocs.get(0);
		
			final List<XdsAssoc> hashMemberAssocs = trans.submitRequestParser().getAssocWithType("HasMember", null, null );
			if( hashMemberAssocs.size() != 1 ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.UnsupportedAssociationType, "expect exact one HasMember assoc", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed );
			}

			if( trans.submitRequestParser().getDocs().size() != 1 ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.ExactlyOneDocumentAllowedInReplace, "received RPLC with '"+trans.submitRequestParser().getDocs().size()+"' documents", handler().buildCfgHierarchyInfo() ), SExceptionInfoXDS.XDSRequestFailed );
			}
			
			// Resolves the RPLC target and checks its submission set authors; DocumentSubmitDenied
			// is kept as the error for a later PEP deny.
			DocUpdateRsp rsp = handleOneAssoc(rplcAssoc, trans, lPID, SExceptionInfoXDS.DocumentSubmitDenied);

			// new document and old document need to have same main refID 
			if( valdiateSetID ){ // check can be switched off by config 'valdiateSetID'
				// The stored document's call also passes the service's minRefIdTokenSize; the two
				// values must be equal strings.
				String refIdOldDoc = rsp.existingDoc.getRefIdListValue(refIdIdentifierType, true, trans.stl(), trans.serviceXds().minRefIdTokenSize());
				String refIdNewDoc = ((XdsDoc) trans.submitRequestParser().getDocs().get(0)).getRefIdListValue(refIdIdentifierType, true, trans.stl());
				if( refIdNewDoc.equals(refIdOldDoc) == false ){
					throw new InternalExternalException(new SException(SExceptionInfoEnforce.OwnDocumentSetIDMismatch, "refIdOldDoc '" + refIdOldDoc + "' refIdNewDoc '" + refIdNewDoc + "'", handler().buildCfgHierarchyInfo() ), SExceptionInfoXDS.XDSRequestFailed );
				}
			}
			
			XdsValueString elgaFlag;
			try { 
				elgaFlag = XdsDoc.T_ElgaFlag.getXValue(rsp.existingDoc);
			} catch (Exception e) {
				throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsAssoc.NewStatus => " + e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}
			// Only a stored document whose ElgaFlag is exactly 'true' may be replaced. A missing
			// flag gives NoELGAFlagFoundInAlreadyStoredDocument, and any other value gives
			// FALSE_ELGAFlagFoundInAlreadyStoredDocument.
			if( elgaFlag == null || elgaFlag.value() == null ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.NoELGAFlagFoundInAlreadyStoredDocument, "UUID:" + rsp.existingDoc.getId(), handler().buildCfgHierarchyInfo() ), SExceptionInfoXDS.XDSRequestFailed );
			}else if( !((String)elgaFlag.value()).equals("true") ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.FALSE_ELGAFlagFoundInAlreadyStoredDocument, "UUID:" + rsp.existingDoc.getId(), handler().buildCfgHierarchyInfo() ), SExceptionInfoXDS.XDSRequestFailed );
			}
			return rsp;

			
		}

		/**
		 * checks the UpdateAvailabilityStatus submission and its new status value
		 * - query for UUID/setID and author institution check are done in handleOneAssoc
		 */
		private DocUpdateRsp handleStatusUpdPreEnforcement(XdsTransactionInstance trans, String lPID) throws SException {
			trans.stl().debug("start to handleStatusUpdPreEnforcement/UpdateAvailabilityStatus");
			
			// A status update may contain no documents and exactly one association, and that
			// association must be UpdateAvailabilityStatus.
			if( trans.submitRequestParser().getDocs().size() > 0 ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.NoDocumentAllwoedInStatusUpdate, "received UpdateAvailabilityStatus with '" + trans.submitRequestParser().getDocs().size() + "' documents", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed);
			}else if( trans.submitRequestParser().getAssocs().size() != 1 ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.AllowedAssocsCountExceeded, "only one assoc allowed for UpdateAvailabilityStatus message but received '" + trans.submitRequestParser().getAssocs().size() + "' assocs", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed);
			}
			final List<XdsAssoc> updAssocs = trans.submitRequestParser().getAssocWithType("UpdateAvailabilityStatus", null, null );
			if( updAssocs.size() != 1 ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.UnsupportedAssociationType, "expect exact one UpdateAvailabilityStatus assoc", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed);
			}
					
			trans.stl().debug("did receive '" + 1 + "' UpdateAvailabilityStatus assocs in submission");
			
			
			XdsValueString newStatus;
			try { newStatus = (XdsValueString) XdsAssoc.T_NEW_STATUS.getXValue(updAssocs.get(0)); }
			catch (Exception e) { throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsAssoc.NewStatus => " + e.getMessage(), handler().buildCfgHierarchyInfo(), e); }
			// A null status turns into the string 'null' by concatenation. The value must fully
			// match allowedUpdateAvailabilityStatus, so with the default only the Deprecated
			// status passes.
			if( !((String)newStatus.value() + "").matches(allowedUpdateAvailabilityStatus)){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.NotAllowedNewStatusValue, "value is '" + (String)newStatus.value() + "' => allowedUpdateAvailabilityStatus: " + allowedUpdateAvailabilityStatus, handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed);
			}

			// DocumentStatusUpdateDenied is kept as the error used if the PEP later denies the
			// stored document.
			return handleOneAssoc(updAssocs.get(0), trans, lPID, SExceptionInfoXDS.DocumentStatusUpdateDenied);
		}

		/**
		 * queries the target document of the assoc (by UUID or setID) and checks 
		 * the author institution of its submission set against the new one
		 * 
		 * @param assoc
		 * @throws SException
		 */
		private DocUpdateRsp handleOneAssoc(final XdsAssoc assoc, XdsTransactionInstance trans, final String lPID, SExceptionInfo extFault) throws SException {
			// Logging only; a failure to read the relation type is logged as a warning and
			// ignored.
			try { trans.stl().debug(assoc.relationType() + " / " + assoc.getId()); } catch (Exception e1) { trans.stl().warn(e1); }
			
			XdsValueString targetID;
			try { targetID = (XdsValueString) assoc.getValue( XdsAssoc.T_TARGET_OBJECT ); }
			catch (Exception e) { throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsAssoc.targetObject => " + e.getMessage(), handler().buildCfgHierarchyInfo(), e); }

			
			// The form of the target decides the lookup: an XDS UUID is searched among all of the
			// patient's documents, and any other value is treated as a setID ($OwnDocumentSetId).
			if( targetID == null || targetID.value() == null ){
				throw new SException(SExceptionInfoXDS.TargetIDInAssocIsNull, "Assoc with ID: " + assoc.getId(), handler().buildCfgHierarchyInfo());
			} else if( XdsCheckUtil.isXdsUUID( (String) targetID.value() ) ){
				trans.stl().info("having UUID [" + (String)targetID.value() + "] value as targetID - get document for UUID with getAll");
				// GetAll is used rather than GetDocuments, so the response also holds the
				// associations and submission sets that getSubSet4Document walks.
				XdsQueryRspParser rsp = queryForDocument(null, lPID, XdsDocQueryTypes.GET_ALL, trans);
				final XdsDoc docFromReq = (XdsDoc) rsp.getDocs().objForID( (String) targetID.value() );
				if( docFromReq == null ){
					throw new InternalExternalException(new SException(SExceptionInfoEnforce.UpdateTargetObjectNotFoundInXDS,"targetID '" + (String)targetID.value() + "' not found in registry",handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.IHE_XDSDocumentUniqueIdError);
				}
				
				XdsSubSet subSet4Target = getSubSet4Document((String) targetID.value(), rsp);
				// The first submission set of the request is compared with the submission set that
				// holds the stored document.
				checkAuthorOfNewAndStoredSubSets((XdsSubSet) trans.submitRequestParser().getSubSets().get(0), subSet4Target, trans.stl(), extFault );
				return new DocUpdateRsp(docFromReq, assoc, extFault);

			} else {
				trans.stl().info("having NON UUID [" + (String)targetID.value() + "] value as targetID - get document for NON UUID with getAll and $OwnDocumentSetId");

				XdsQueryRspParser rsp = queryForDocument((String) targetID.value(), lPID, XdsDocQueryTypes.GET_ALL_SET_ID, trans);
				if( rsp.getDocs().size() == 0 ){
					throw new InternalExternalException(new SException(SExceptionInfoEnforce.UpdateTargetObjectNotFoundInXDS, "targetID ($OwnDocumentSetId) '" + (String)targetID.value() + "' not found in registry", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.IHE_XDSDocumentUniqueIdError);
				}

				// check that all returned documents match the setID
				int docsWithRefIDMatched;
				// Every returned document must carry the setID in its RefIdList; for example, 3
				// returned documents with 2 matches throw UpdateTargetObjectNotFoundInXDS.
				try { docsWithRefIDMatched = rsp.getDocs().objsFor(XdsDoc.T_RefIdList, (String) targetID.value()).size(); }
				catch (Exception e) { throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsDoc match RefIdList => " + e.getMessage(), handler().buildCfgHierarchyInfo(), e); }
				if( rsp.getDocs().size() != docsWithRefIDMatched){
					throw new InternalExternalException(new SException(SExceptionInfoEnforce.UpdateTargetObjectNotFoundInXDS, "getAll with $OwnDocumentSetId/targetID '" + (String)targetID.value() + "' did return '" + rsp.getDocs().size() + "' documents, but only '" + docsWithRefIDMatched + "' documents did match the referenceID" + docsWithRefIDMatched , handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.IHE_XDSDocumentUniqueIdError);
				}
				
				// only one document can be approved, multiple approved are an error
				List<XdsObjBase> approvedDocs;
				// Exactly one of them must be Approved, and that one becomes the document to
				// update. Zero gives UpdateTargetObjectNotFoundInXDS and two or more give
				// MultipleApprovedDocumentsFound.
				try { approvedDocs = rsp.getDocs().objsFor(XdsDoc.T_Status, "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"); }
				catch (Exception e) { throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsDoc match RefIdList => " + e.getMessage(), handler().buildCfgHierarchyInfo(), e); }
				if( approvedDocs.size() == 0 ){
					throw new InternalExternalException(new SException(SExceptionInfoEnforce.UpdateTargetObjectNotFoundInXDS, "no approved document found in registry response", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.IHE_XDSDocumentUniqueIdError);
				}
				else if( approvedDocs.size() > 1 ){
					throw new InternalExternalException(new SException(SExceptionInfoEnforce.MultipleApprovedDocumentsFound, "$OwnDocumentSetId/targetID: " + (String)targetID.value(), handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.IHE_XDSTooManyResults);
				}
				XdsDoc docFromReq = (XdsDoc) approvedDocs.get(0);
				trans.stl().debug("received '" + rsp.getDocs().size() + "' for $OwnDocumentSetId, using approved document: " + docFromReq.getId());


				XdsSubSet subSet4Target = getSubSet4Document((String) docFromReq.getId().value(), rsp);
				checkAuthorOfNewAndStoredSubSets((XdsSubSet) trans.submitRequestParser().getSubSets().get(0), subSet4Target, trans.stl(), extFault);
				return new DocUpdateRsp(docFromReq, assoc, extFault);
			}

		}


		/**
		 * Follows the HasMember associations whose target is the document back to their source,
		 * keeping only sources that are submission sets in the same response; exactly one must be
		 * found.
		 */
		private XdsSubSet getSubSet4Document(String documentUUID, XdsQueryRspParser rsp) throws SException {
			List<XdsAssoc> hasMemberAssocs4Target;
			try{ hasMemberAssocs4Target = rsp.getAssocWithType("HasMember", null, documentUUID); }
			catch (Exception e) {
				throw new SException( SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsAssoc match TargetID => " + e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}
			XdsSubSet subSet4Target = null;
			if( hasMemberAssocs4Target.size() == 0 ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.SubmissionSetForTargetDocumentNotFound, "submissionSet not found for targetDocument " + documentUUID + ", in getAll query result", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.IHE_XDSDocumentUniqueIdError);
			}
			for( XdsAssoc a : hasMemberAssocs4Target ){
				String sourceID;
				try { sourceID = a.sourceID(); } catch (Exception e) {
					throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "sourceID from assoc => " + e.getMessage(), handler().buildCfgHierarchyInfo(), e);
				}
				// Sources that are not submission sets in this response return null here and are
				// skipped.
				XdsSubSet subSet = (XdsSubSet) rsp.getSubSets().objForID( sourceID );
				if( subSet != null ){
					// A second matching submission set throws
					// DuplicateSubmissionSetForTargetObjFound instead of picking one of them.
					if( subSet4Target != null ){
						throw new InternalExternalException(new SException(SExceptionInfoEnforce.DuplicateSubmissionSetForTargetObjFound, "submissionSet not found for targetDocument " + documentUUID + ", in getAll query result", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed);
					}
					subSet4Target = subSet;
				}
			}
			
			if( subSet4Target == null ){
				throw new InternalExternalException(new SException(SExceptionInfoEnforce.SubmissionSetForTargetDocumentNotFound, "sourceObj/submissionSet not found for targetDocument " + documentUUID + ", in query result", handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.XDSRequestFailed);
			}
			return subSet4Target;
		}

		/**
		 * Both AuthorInstitution lists must be non-empty and of equal size, and each received
		 * value must appear in the stored list. Order is ignored: [A,B] against [B,A] passes, and
		 * so does [A,A] against [A,B]. [A] against [A,B] fails the size check. Errors carry
		 * extFault as the external error.
		 */
		private void checkAuthorOfNewAndStoredSubSets(XdsSubSet subSetReceived, XdsSubSet subSetExisting, STL stl, SExceptionInfo extFault) throws SException {
			stl.startPart(getClass(),"checkAuthorOfNewAndStoredSubSets");

			try{
				stl.debug("start to checkAuthorInSubSets");

				List<String>  received;
				List<String>  existing;
				try {
					received = (List<String>) XdsSubSet.T_AuthorInstitution.getXValue(subSetReceived).value();
					existing = (List<String>) XdsSubSet.T_AuthorInstitution.getXValue(subSetExisting).value();
					if( stl.shouldLog().debug() ){ stl.debug("received AuthorInstitution: " + received ); }
				} catch (Exception e) { throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "XdsSubSet read AuthorInstitution => " + e.getMessage(), handler().buildCfgHierarchyInfo(), e); }
				if( received == null || received.size() == 0 ){
					throw new InternalExternalException(new SException(SExceptionInfoEnforce.NOAuthorInstitutionFoundInSubSet, "no AuthorInstitution received in new subSet", handler().buildCfgHierarchyInfo() ), extFault );
				}
				if( existing == null || existing.size() == 0 ){
					throw new InternalExternalException(new SException(SExceptionInfoEnforce.NOAuthorInstitutionFoundInSubSet, "no AuthorInstitution received in already stored subSet", handler().buildCfgHierarchyInfo() ), extFault );
				}
				if( received.size() != existing.size() ){
					throw new InternalExternalException(new SException(SExceptionInfoEnforce.AuthorInstitutionListSizeDoesNotMatch, "received '" + received.size() + "' AuthorInstitution in new SubSet but have '" + existing.size() + "' AuthorInstitution in queried subSet", handler().buildCfgHierarchyInfo() ), extFault );
				}

				for( String author : received ){
					if( existing.contains( author ) == false ){ 
						throw new InternalExternalException(new SException(SExceptionInfoEnforce.AuthorInstitutionSubSetDoesNotMatchStoredSubSet, "received '" + author + "' in new SubSet but not existing in already stored subSet '" + existing, handler().buildCfgHierarchyInfo() ), extFault );
					}
				}
				
				stl.info("received AuthorInstitution in new submission set << EQUALS >> to AuthorInstitution of the already stored submission set");
			}finally{
				stl.stopActPart();
			}
		}
    	
		/**
		 * Sends one stored query to the local-community registry, with the assertions this
		 * transaction holds for that endpoint, and returns the parsed response once checkQueryRsp
		 * has accepted it.
		 */
		private XdsQueryRspParser queryForDocument(String id, String patID, XdsDocQueryTypes queryType, XdsTransactionInstance trans ) throws SException{
			trans.stl().startPart(getClass(),"queryForDocument");

			try{
				
				WSE regWse = xdsRegistryWSELocalCommunityNN();
				XdsB12Endpoint endpoint = new XdsB12Endpoint( regWse, trans.assertionElements4WSE(regWse) );
				if( queryType == XdsDocQueryTypes.GET_ALL ){
					XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, trans.stl() );
					XdsAuditParameter auditParams = new XdsAuditParameter(trans.stl().getDevice().toString(), null, null, patID );

					trans.stl().debug("XdsDocQueryTypes.GET_ALL for LPID: " + patID);

					// Every status filter is set to all, so deprecated versions come back too;
					// handleOneAssoc needs them to check all versions of a set.
					SOAPMessage soap = query.getAllForPatientSoap(
						auditParams,
						patID,
						Identifier.Status_All, // no restriction!,
						Identifier.Status_All, // no restriction!,
						Identifier.Status_All, // no restriction!,
						Identifier.Status_All, // no restriction!,
						null, null, null, null
					);
					XdsQueryRspParser rsp = trans.newQueryRspParser( trans.data().soapBody(soap) );
					rsp.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo() ); // throws exception if error is received
					return rsp;
				}else if( queryType == XdsDocQueryTypes.GET_ALL_SET_ID ){
					XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, trans.stl() );
					XdsAuditParameter auditParams = new XdsAuditParameter( trans.stl().getDevice().toString(), null, null, patID );

					trans.stl().debug("XdsDocQueryTypes.GET_ALL_SET_ID for LPID: " + patID + ", and setID: " + id);

					// Same GetAll for the patient, with the setID passed as the extra last
					// argument.
					SOAPMessage soap = query.getAllForPatientSoap( 
						auditParams, 
						patID,
						Identifier.Status_All, // no restriction!,
						Identifier.Status_All, // no restriction!,
						Identifier.Status_All, // no restriction!,
						Identifier.Status_All, // no restriction!,
						null, null, null, null, 
						id
					);
					XdsQueryRspParser rsp = trans.newQueryRspParser( trans.data().soapBody(soap) );
					rsp.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo() ); // throws exception if error is received
					return rsp;
				}else if( queryType == XdsDocQueryTypes.GET_DOC_UID || queryType == XdsDocQueryTypes.GET_DOC_UUID ){
					XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, trans.stl() );
					XdsAuditParameter auditParams = new XdsAuditParameter(trans.stl().getDevice().toString(), null, null, patID );

					// Exactly one of the UUID and uniqueID arrays is filled, depending on
					// queryType; patID may be null here, as it is for the non-versioning update.
					SOAPMessage soap = query.getDocumentsUnparsed(
						auditParams, 
						queryType == XdsDocQueryTypes.GET_DOC_UUID ? new String[]{id} : null,
						queryType == XdsDocQueryTypes.GET_DOC_UID ? new String[]{id} : null,
						null
					);
					XdsQueryRspParser rsp = trans.newQueryRspParser( trans.data().soapBody(soap) );
					rsp.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo() ); // throws exception if error is received
					return rsp;
				}else{
					throw new SException(SExceptionInfo.UnexpectedError, "queryType '" + queryType + "' not supported", handler().buildCfgHierarchyInfo());
				}
				
			}catch(Throwable e){
				// Every Throwable, including SExceptions from checkQueryRsp and the
				// unsupported-type branch, is wrapped as XdsQueryFailed with the original as
				// cause.
				throw new SException(SExceptionInfoEnforce.XdsQueryFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			} finally {
				trans.stl().stopActPart();
			}
		}

    }
    
	/**
	 * encapsulation for listener methods for each object which was tried to be enforced
	 */
	public interface EnforceXdsObjectResult {
		/**
		 * @return boolean is passed up to the enforce method to decide if to stop 
		 * 		the enforcement after the current object
		 */
		public boolean enforceResult(XdsObjBase obj, XdsContainerBase<?> container, PEPResponse decision) throws SException;
	}

	
}
