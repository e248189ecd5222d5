/*
 * Resolves an access policy for XDS query and retrieve transactions and stores it in the
 * transaction cache. The policy comes from approved registry documents of a configured class code.
 * classLoaded reads the registry endpoint, the class code item and the SAMLAssertionValue children
 * from configuration. execute takes the patient ID from the request, the query response or a
 * document-ID lookup, or it ends early with the default policy or with no policy. getPatientPolicy
 * queries the registry for the newest matching document and reads its single policy code, then
 * cachePolicy stores the policy under policyCacheKey.
 */
package com.lanbelor.xds.handler.enforce.resolve;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorClassType;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSTS;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.cfg.resolver.SAMLAssertionValue;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransactionInstance;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.XdsQueryRqParser;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.query.stored.parameter.DocumentEntryPatientId;
import com.lanbelor.xds.service.XdsService;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.XdsPidResolver;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.soap.SOAPMessage;

public class ResolvePolicyFromBPPC extends ResolvePolicyBase<SusiSoapSecurityTransactionInstance> {
	
	/**
	 * Registry endpoint for the document query; when null, getPatientPolicy falls back to the
	 * local community's registry endpoint.
	 */
	private WSE bppcWse = null;
	/**
	 * Supplies the code, scheme and policyScheme attributes; read only through bppcCodeNN, which
	 * throws when it is unset.
	 */
	private CodeItem bppcCode = null;
	/**
	 * Stays null when the handler has no SAMLAssertionValue children; passed as is to
	 * obtainValuesToMapInPolicies in cachePolicy.
	 */
	private Vector<SAMLAssertionValue> sAMLAssertionValueResolverV = null;

	/**
	 * When true, the patient ID is read under the GlobalPatientID key for every resolved action,
	 * retrieves included, instead of the action-specific source.
	 */
	private boolean useGlobalPatID = false;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		bppcWse = handler().filter().resolveHierarchical("bppcWse");
		bppcCode = handler().filter().resolveHierarchical("bppcCode");
		
		useGlobalPatID = handler().getAttrValBool("addGlobalPatientID", false);
		
		IteratorClassType<SAMLAssertionValue> itSAMLAssertionValueResolver = new IteratorClassType<SAMLAssertionValue>(SAMLAssertionValue.class, handler().getChilds());
		// The vector is created only when at least one child exists, so with no children it stays
		// null and the loop below does not run.
		if (itSAMLAssertionValueResolver != null && itSAMLAssertionValueResolver.hasNext())
			sAMLAssertionValueResolverV = new Vector<SAMLAssertionValue>();
		while (itSAMLAssertionValueResolver.hasNext()) {
			SAMLAssertionValue sm = itSAMLAssertionValueResolver.next();
			sAMLAssertionValueResolverV.addElement(sm);
		}		
	}

	/**
	 * Chooses where the patient ID comes from, then delegates to getPatientPolicy; the early
	 * returns either cache the default policy or return CONTINUE with nothing cached.
	 */
	@Override
	public HandlerTerminationCondition execute(
			SusiSoapSecurityTransactionInstance trans) throws SException {

		String patID = null;
		if (trans instanceof XdsTransactionInstance) {
			XdsParser parser = ((XdsTransactionInstance) trans).rqParserForAction();
			if (parser instanceof XdsQueryRqParser) {
				
				// Stored query IDs matched by none of the branches below fall through with the
				// request parser, so the patient ID is then read from the request itself.
				String sqID = ((XdsQueryRqParser)parser).getQueryRq().getStoredQueryID();
				
				// For these two IDs the request parser is replaced by the response parser, so the
				// patient ID is later read from the returned metadata; an empty result ends
				// handling without caching a policy.
				if ("urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4".equals(sqID)
						|| "urn:uuid:bab9529a-4a10-40b3-a01f-f68a615d247a".equals(sqID)
				) {
					Object o = ((XdsTransactionInstance) trans).rspParserForAction();
					if (o instanceof XdsQueryRspParser) {
						trans.stl().debug("It's a GetDocuments or GetDocumentsAndAssociations query use the result for getting the PatientID.");
						parser = (XdsQueryRspParser)o;
						if (!parser.resultFound()) {
							trans.stl().debug("Query returns an empty response.");
							return HandlerTerminationCondition.CONTINUE;			
						}
					}
					else {
						throw new SException(SExceptionInfoXDS.UnsupportedAction,
								"can't cast to XdsQueryRspParser ",
								handler().buildCfgHierarchyInfo());
					}					
				}
				else if ("urn:uuid:3d1bdb10-39a2-11de-89c2-2f44d94eaa9f".equals(sqID)) {
					trans.stl().debug("It's a FindDocumentsForMultiplePatients query use a default policy");
					// No patient ID is looked up here; the default policy is cached straight away.
					return cachePolicy(defaultPolicy(), trans);
				}
				else if ("urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155".equals(sqID)) {
					// no policy is resolved for this query
					return HandlerTerminationCondition.CONTINUE;
				}
				else if ("urn:uuid:51224314-5390-4169-9b91-b1980040715a".equals(sqID)) {
					// no policy is resolved for this query
					return HandlerTerminationCondition.CONTINUE;
				}
				else if ("urn:uuid:5737b14c-8a1a-4539-b659-e03a34a5e1e4".equals(sqID)
						 || "urn:uuid:10cae35a-c7f9-4cf5-b61e-fc3278ffb578".equals(sqID)) {
					// no policy is resolved for these queries
					return HandlerTerminationCondition.CONTINUE;
				}
				else if ("urn:uuid:50d3f5ac-39a2-11de-a1ca-b366239e58df".equals(sqID)) {
					trans.stl().debug("It's a FindFoldersForMultiplePatients query use a default policy");
					return cachePolicy(defaultPolicy(), trans);
				}
				else if ("urn:uuid:b909a503-523d-4517-8acf-8e5834dfc4c7".equals(sqID)) {
					// As with the first branch, the response parser replaces the request parser,
					// and an empty result returns without caching.
					Object o = ((XdsTransactionInstance) trans).rspParserForAction();
					if (o instanceof XdsQueryRspParser) {
						trans.stl().debug("It's a GetFolderAndContents query use the result for getting the PatientID.");
						parser = (XdsQueryRspParser)o;
						if (!parser.resultFound()) {
							trans.stl().debug("Query returns an empty response.");
							return HandlerTerminationCondition.CONTINUE;
						}						
					}
					else {
						throw new SException(SExceptionInfoXDS.UnsupportedAction,
								"can't cast to XdsQueryRspParser ",
								handler().buildCfgHierarchyInfo());
					}
				}
			}
			else if (parser instanceof XdsRetrieveRqParser) {
				// No patient ID is taken from the retrieve request; it is looked up below from the
				// document unique ID unless useGlobalPatID is set.
				trans.stl().debug("Its a Document Retrieve use the Cache for getting the patID.");
			}
			else 
				throw new SException(SExceptionInfoXDS.UnsupportedAction,
				"only XDS Query and Retrieve supported. Got the following Parser: [" + parser + "]",
				handler().buildCfgHierarchyInfo());

			
			// The metadata cache of an XdsService backs the XdsPidResolver built below, so any
			// other service type is rejected first.
			if (!(trans.service() instanceof XdsService)) {
				throw new SException(SExceptionInfoSTS.WrongServiceClassInstance,
						"only support XdsService - received :"
								+ trans.service().getClass().getName(),
								handler().buildCfgHierarchyInfo());
			}

			
			// useGlobalPatID is tested before the retrieve case, so when it is set a retrieve also
			// resolves through the parser with the GlobalPatientID key.
			if(this.useGlobalPatID) {				
				trans.stl().debug("useGlobalPatID is true, try to get patid with key:GlobalPatientID");
				patID = parser.getPatientID(new XdsPidResolver(
						((XdsService) trans.service()).metadataCacheNN(parser
								.stl()), false, "GlobalPatientID",
								handler().buildCfgHierarchyInfo()));
			}
			else if (parser instanceof XdsRetrieveRqParser) {
				trans.stl().debug("try to get patID from cache.");
				patID = _getPatIDforDocUniqueID((XdsTransactionInstance) trans);
			}
			else {
				trans.stl().debug("useGlobalPatID is false, try to get patid with key:" + XdsDoc.T_PatId.getId());
				patID = parser.getPatientID(new XdsPidResolver(
						((XdsService) trans.service()).metadataCacheNN(parser
								.stl()), false, XdsDoc.T_PatId.getId(),
								handler().buildCfgHierarchyInfo()));
			}
						
			// A null or empty patID makes getPatientPolicy throw PatientIDIsNull.
			return getPatientPolicy(patID, trans);
		}
		throw new SException(SExceptionInfoXDS.UnsupportedAction,
				"only XdsTransactionInstance supported",
				handler().buildCfgHierarchyInfo());
			
	}
	
	/**
	 * Queries the registry for approved documents of the configured class for this patient, picks
	 * the newest and caches its one policy code, or the default policy when none exist.
	 */
	private HandlerTerminationCondition getPatientPolicy(String patID,
			SusiSoapSecurityTransactionInstance trans) throws SException {
		String policyID = null;
		if ((patID == null) || (patID.length() == 0))
			throw new SException(SExceptionInfoSTS.PatientIDIsNull,
					"Can't fetch PatientID for request:"
							+ trans.data().soapActionRqStr()
							+ " only support XdsService - received :"
							+ trans.service().getClass().getName(),
							handler().buildCfgHierarchyInfo());

		// get the xdsRegistryWSE endpoint
		WSE regWse = bppcWse;
		// Without a configured bppcWse, the local community's registry endpoint is used.
		if (regWse == null) {
			trans.stl().debug(
			"bppcWse is null use communities.localCommunity.xdsRegistryWSE");
			try {
				regWse = this.communitiesNN().localCommunityNN()
				.xdsRegistryWSE();
			} catch (Exception e) {
				// SExceptions pass through unchanged; any other failure is wrapped as
				// NoXdsRegistryEndpointForLocalCommunity.
				if (e instanceof SException)
					throw (SException) e;
				throw new SException(
						SExceptionInfoXDS.NoXdsRegistryEndpointForLocalCommunity,
						e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}
		} else
			trans.stl().debug("use configured bppcWse :" + regWse.cfgKey());

		// The endpoint carries the transaction's assertion elements for this registry endpoint.
		XdsB12Endpoint endpoint = new XdsB12Endpoint(regWse, trans
				.assertionElements4WSE(regWse));
		XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, trans.stl());

		XdsAuditParameter ap = new XdsAuditParameter("PolicyBPPCHandler-Device",
				"PolicyBPPCHandler-UserId", "PolicyBPPCHandler-UserName", null);
		SOAPMessage bppcSoapResponse;
		
		String bppcClassCode;
		String bppcClassCodeScheme;
		String bppcPolicyScheme;
		
		// All three attributes must be present; a CodeSystemException becomes
		// UnableToAccessConfigEntry.
		try {
			bppcClassCode = this.bppcCodeNN().getAttrValNotNull("code");
			bppcClassCodeScheme = this.bppcCodeNN().getAttrValNotNull("scheme");
			bppcPolicyScheme = this.bppcCodeNN().getAttrValNotNull("policyScheme");
		} catch (CodeSystemException e1) {
			throw new SException(SExceptionInfoSTS.UnableToAccessConfigEntry, e1.getMessage(), 
					handler().buildCfgHierarchyInfo(), e1);
		}
		
		
		trans.stl()
				.debug("query approved BPPC for class code [" + bppcClassCode + "/" + bppcClassCodeScheme + "] and patID :"
						+ patID);
		// The filters are the patient ID, a one-entry class code list joined with "or" and the
		// Approved status; every other parameter is null.
		bppcSoapResponse = query.getDocumentsForPatientUnparsed(ap,
				new DocumentEntryPatientId(patID),
				new CodeQueryParameter(new CodeSchema[] { new CodeSchema(
						bppcClassCode, bppcClassCodeScheme)}, "or"), null,
						null, null, null, null, null, null, null, null, null,
						new String[] { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" }, null,
						null, null);

		XdsQueryRspParser bppcParser;

		try {
			// Any failure while parsing the raw SOAP response is wrapped as
			// UnableToParseXDSQueryRsp.
			bppcParser = new XdsQueryRspParser(trans.data().soapBody(
					bppcSoapResponse), trans.stl());
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRsp,
					e.getMessage(), handler().buildCfgHierarchyInfo(), e);
		}

		// test status / in case of an error throw a Exception
		bppcParser.checkQueryRsp(trans.stl(),
				handler().buildCfgHierarchyInfo());

		// use the BPPC
		XdsDocs bppcDocuments = bppcParser.getDocs();

		// sort BPPCs by creation date
		if (bppcDocuments.size() > 1) {
			trans.stl()
					.warn("found multiple approved BPPCs for class code [" + bppcClassCode + "/" + bppcClassCodeScheme + "] -  use newest BPPC");
			// Descending by creation time: with times 1000 and 2000, compare returns 1000 vs 2000
			// = -1, times -1 = 1, so the 2000 document comes first.
			Collections.sort(bppcDocuments, new Comparator<XdsDoc>() {
				@Override
				public int compare(XdsDoc v1, XdsDoc v2) {
					Long o1 = new Long(0);
					Long o2 = new Long(0);

					XdsValueDate vd1;
					XdsValueDate vd2;
					try {
						vd1 = XdsDoc.T_CreationTime.read(v1, false);
						vd2 = XdsDoc.T_CreationTime.read(v2, false);
					} catch (SException e) {
						// SException cannot leave compare, so it is wrapped and propagates out of
						// Collections.sort unchecked.
						throw new RuntimeException(e);
					}
					// A missing creation time counts as 0, so documents without one sort after
					// dated ones.
					if ((vd1 != null) && (vd1.value() != null))
						o1 = ((Date) vd1.value()).getTime();
					if ((vd2 != null) && (vd2.value() != null))
						o2 = ((Date) vd2.value()).getTime();
					return o1.compareTo(o2) * -1; // -1 sort descending
				}
			});
		}

		// After the sort, index 0 is the newest document; with a single document no sorting was
		// needed.
		if (bppcDocuments.size() > 0) {
			XdsDoc bppc = bppcDocuments.get(0);
			trans.stl().info(
					"use BPPC :" + (String) bppc.getId().value()
							+ " - with creaDate :"
							+ XdsDoc.T_CreationTime.read(bppc, false));

			// get the policyIDs for the Event Code system
			List<XdsValueClassification> policyIDs = XdsDoc.T_EventCode
					.read(bppc, true)
					.classificationsForScheme(new String[] { bppcPolicyScheme });

			// check for one unique ID
			if (policyIDs.size() == 0)
				throw new SException(SExceptionInfoSTS.STSNOPolicyFoundInBPPC,
						"for policyScheme :" + bppcPolicyScheme,
						handler().buildCfgHierarchyInfo());
			// Together with the zero check, exactly one classification under policyScheme is
			// accepted; none or several each throw.
			if (policyIDs.size() > 1)
				throw new SException(
						SExceptionInfoSTS.STSMultiplePoliciesFoundInBPPC,
						"for policyScheme :" + bppcPolicyScheme,
						handler().buildCfgHierarchyInfo());

			// get the ID of interest
			policyID = policyIDs.get(0).getNodeRepresentation();
			// The policy ID is the node representation of that classification.
			trans.stl().info("used policy :" + policyID);
		} else {
			trans.stl().debug(
					"no BPPC found - use defaultPolicy :" + defaultPolicy());
			// Finding no matching documents is not an error; the default policy is used.
			policyID = defaultPolicy();
		}
		return this.cachePolicy(policyID, trans);
	}//getPatientPolicy.
	
	/**
	 * Stores the policy under policyCacheKey and always returns CONTINUE, so later handlers read
	 * the policy from the transaction cache.
	 */
	private HandlerTerminationCondition cachePolicy(String policyID, 
			SusiSoapSecurityTransactionInstance trans) throws SException {
		// When this map is non-null it is stored with the policy; otherwise the transaction's
		// patient-assertion flag is stored instead.
		HashMap<String, String> map = obtainValuesToMapInPolicies(trans, sAMLAssertionValueResolverV, null);
		if ( map != null ){
			trans.stl().info("SAMLAssertionValueResolver map:" + map);
			trans.data().storeCachedObject(policyCacheKey(), toPolicyCacheInstance(policyID, trans.stl(),map));
		}
		else {
			trans.data().storeCachedObject(policyCacheKey(), toPolicyCacheInstance(policyID, trans.stl(),trans.hasPatientAssertion(null)));		
		}
		
		trans.stl().debug(
				handler().buildCfgHierarchyInfo()
						+ " stored policy in transaciton cache with key:"
						+ policyCacheKey());
		return HandlerTerminationCondition.CONTINUE;
	}
		
	/**
	 * Returns the configured class code item, throwing UnexpectedError when none was configured;
	 * getPatientPolicy calls it once for each attribute.
	 */
	public CodeItem bppcCodeNN() throws SException {
		if (bppcCode == null)
			throw new SException(SExceptionInfoSTS.UnexpectedError,
					"no bppcCode configured", handler().buildCfgHierarchyInfo());
		return bppcCode;
	}	
}
