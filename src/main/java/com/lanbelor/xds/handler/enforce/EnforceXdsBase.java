package com.lanbelor.xds.handler.enforce;

import com.lanbelor.cache.access.ObjectMapCacheAccess;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.exception.info.SExceptionInfoSTS;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.generalpurpose.utils.hl7.XONObj;
import com.lanbelor.susi.core.SusiCacheObjectHandler;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.enforce.EnforceUtil;
import com.lanbelor.susi.enforce.cfg.EnforcementCfg;
import com.lanbelor.susi.security.saml.SAMLAssertionContainer;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xacml.pep.PEPResponse;
import com.lanbelor.xds.cache.XdsCacheUtil;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.handler.XdsRqTreatmentAssertion;
import com.lanbelor.xds.handler.enforce.resolve.ResolvePolicyBase;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsContainerBase;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsFolder;
import com.lanbelor.xds.parser.obj.XdsMissingRef;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsParent;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;

/**
  *	helper class for enforcement within XDS context
  */
public abstract class EnforceXdsBase extends XdsHandler
{
	/**
	  *	transaction cache key of the object currently being enforced
	  */
	public static final String EnforcedXdsObjTransKey = "EnforcedXdsObj";
	
	/**
	  *	attribute holding a comma separated list of XACML PolicyIds which should be ignored in case of a "citizen" (patient) request
	  */
	private String[] ignorePoliciesForCitizenAccess = null;
	
	/**
	  *	the key used to store the policy information into the cache
	  */
	private String policyCacheKey = null;
	
	/**
	  *	the identifier type used for the REF ID lookup
	  */
	private String refIdIdentifierType = null;
	
	/**
	  *	the enforce configuration to enforce the assertion against the mapping data on documents
	  */
	private EnforcementCfg enforceDocCfg = null;
	
	/**
	  *	the enforce configuration to enforce the assertion against the mapping data on submission sets
	  */
	private EnforcementCfg enforceSubSetCfg = null;
	
	/**
	  *	an optional regEx which would be removed from ORG in author ID to ensure prefix is identical in SAML to ID in doc
	  */
	private String idPrefixRplc = null;
	
	/**
	  *	true if we allow NULL in DISPLAY of SAML / page against identical IDs in update
	  */
	private boolean allowNullDisplay = false;
	
	/**
	  *	true if PID values should be verified against assertion - set to FALSE only if you know what you are doing and are aware of all the consequences
	  */
	private boolean checkPIDFromAssertion = true;
	
	/**
	  *	true if the PID check against the doc should be skipped - set to TRUE only if you know what you are doing and are aware of all the consequences
	  */
	private boolean ignorePIDCheck = true;
	
	/**
	  *	pass through enforcement for on-site authored documents
	  */
	private String localOrgIdPassThroughRegEx = null;
	
	/**
	  *	the assertion type
	  */
	private String assertionType = null;
	
	/**
	  *	rqTreatment assertion Handler
	  */
	private SusiHandler rqTreatmentAssertionHandler = null;
	
	/**
	  *	resolve Policy Handler if not already done 
	  */
	private SusiHandler resolvePolicyHandler = null;
	
	/**
	  *	if true we always use XDS Query to retrieve metadata
	  */
	private boolean useXdsQueryInsteadOfCache = false;
	
	/**
	  * classLoaded() extension point
	  */
	@Override public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		
		// The configured key is always prefixed, so the default becomes
		// "POLICY:defaultPolicyCacheKey" and a configured "abc" becomes "POLICY:abc"; resolvers
		// storing the policy must use the same prefixed key.
		policyCacheKey = "POLICY:" + handler().getAttrVal("policyCacheKey","defaultPolicyCacheKey");
		assertionType = handler().getAttrVal("assertionType");
		idPrefixRplc = handler().getAttrVal("idPrefixRplc");
		allowNullDisplay = handler().getAttrValBool("allowNullDisplay",false);
		useXdsQueryInsteadOfCache = handler().getAttrValBool("useXdsQueryInsteadOfCache",false);
		// Defaults to true, so the assertion PID check stays on unless it is configured off.
		checkPIDFromAssertion = handler().getAttrValBool("checkPIDFromAssertion",true);
		rqTreatmentAssertionHandler = (SusiHandler) handler().filter().resolveHierarchical("rqTreatmentAssertionHandler");
		resolvePolicyHandler = (SusiHandler) handler().filter().resolveHierarchical("resolvePolicyHandler");
		CodeObject cob = (CodeObject) handler().filter().resolveHierarchical("ignorePoliciesForCitizenAccess");
		if (cob != null)
		{
			ignorePoliciesForCitizenAccess = SUtil.str2Array(cob.getValue());
			// An empty list is stored as null, so callers only need to test for null to know that
			// nothing is ignored.
			if (ignorePoliciesForCitizenAccess != null && ignorePoliciesForCitizenAccess.length == 0) ignorePoliciesForCitizenAccess = null;
		}
		cob = (CodeObject) handler().filter().resolveHierarchical("refIdIdentifierType");
		if (cob != null) refIdIdentifierType = cob.getValue();
		enforceDocCfg = (EnforcementCfg) handler().filter().resource("document",false);
		enforceSubSetCfg = (EnforcementCfg) handler().filter().resource("submission",false);
		// At least one of the 'document' or 'submission' configurations must exist; otherwise
		// loading fails at startup rather than at request time.
		if (enforceDocCfg == null && enforceSubSetCfg == null) throw new CodeSystemNotExistsException("NO 'document' and NO 'document' EnforcementCfg configured for :" + handler().buildCfgHierarchyInfo());
		// This reads the configured value with a default of false, so after loading the field's
		// initial value of true no longer applies.
		ignorePIDCheck = handler().getAttrValBool("ignorePIDCheck",false);
		localOrgIdPassThroughRegEx = handler().getAttrVal("localOrgIdPassThroughRegEx",null);
	
	}

	/**
	  *	get local author organization pass through regEx
	  */
	protected String localOrgIdPassThroughRegEx()
	{
		return localOrgIdPassThroughRegEx;
	}
	
	/**
	  *	check if object is local and local passthrough is enabled
	  *
	  *	if the method returns true -> object should not be enforced
	  */
	protected boolean checkIsLocalAuthorDocPassThrough(XdsObjBase doc, STL stl, String logName) throws SException
	{
		if (localOrgIdPassThroughRegEx() != null)
		{
			// Each author institution is parsed as XON and only its organization ID is matched;
			// the first match makes the whole object pass through.
			List<String> docAuthors = (List<String>) XdsDoc.T_AuthorInstitution.read((XdsObjBase) doc,true).value();
			for (String da : docAuthors)
			{
				da = new XONObj(da).getOrgID(true);
				// String.matches requires the regex to match the whole organization ID, not just
				// part of it.
				if (da.matches(localOrgIdPassThroughRegEx()))
				{
					if (stl.shouldLog().debug())
					{
						stl.debug(logName + " from XACML enforcement - Object ID:" + doc.getId() + " - but localOrgIdPassThroughRegEx '" + localOrgIdPassThroughRegEx() + "' matched - do not remove result!");
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	  *	get instance of execution class rqTreatmentAssertionHandler or throw error
	  */
	public XdsRqTreatmentAssertion rqTreatmentAssertionHandlerNN() throws SException
	{
		if (rqTreatmentAssertionHandler == null) throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry,"rqTreatmentAssertionHandler is null",handler().buildCfgHierarchyInfo());
		try
		{
			// The cast through Object skips the compile-time type check, so a wrong execution
			// class shows up as a ClassCastException here, not as a CodeSystemException.
			return (XdsRqTreatmentAssertion) (Object) rqTreatmentAssertionHandler.getSingletonExecutionClass();
		}
		catch (CodeSystemException e)
		{
			throw new SException(SExceptionInfo.UnableToLoadHandlerExecutionClass,rqTreatmentAssertionHandler.executionClass() + ", " + e.getMessage(),rqTreatmentAssertionHandler.buildCfgHierarchyInfo(),e);
		}
	}

	/**
	  *	get instance of execution class resolvePolicyHandler or throw error
	  */
	@SuppressWarnings("unchecked")
	public ResolvePolicyBase<XdsTransactionInstance> resolvePolicyHandlerNN() throws SException
	{
		if (resolvePolicyHandler == null) throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry,"resolvePolicyHandler is null",handler().buildCfgHierarchyInfo());
		try
		{
			return (ResolvePolicyBase<XdsTransactionInstance>) (Object) resolvePolicyHandler.getSingletonExecutionClass();
		}
		catch (CodeSystemException e)
		{
			throw new SException(SExceptionInfo.UnableToLoadHandlerExecutionClass,resolvePolicyHandler.executionClass() + ", " + e.getMessage(),resolvePolicyHandler.buildCfgHierarchyInfo(),e);
		}
	}
	
	/**
	  * get idPrefixRplc regEx to strip prefix from OID in ORG in due to SAML <-> doc attribute check
	  */
	public String idPrefixRplcOrg()
	{
		return idPrefixRplc;
	}
	
	/**
	  * get Assertion type 2 check
	  */
	public String assertionType()
	{
		return assertionType;
	}
	
	/**
	  * true if we consider NULL identical to user ID in ORG as long as IDs match while checking update docs
	  */
	public boolean allowNullDisplayInOrg()
	{
		return allowNullDisplay;
	}
	
	/**
	  * get custom identifier type to use for REF ID lookup
	  */
	protected String refIdIdentifierType()
	{
		return refIdIdentifierType;
	}
	
	/**
	  * get cache key to look up policies on
	  */
	protected String policyCacheKey()
	{
		return policyCacheKey;
	}
	
	/**
	  *	get list of PolicyIds which should be ignored in case of a "citizen" (patient) request
	  */
	public String[] ignorePoliciesForCitizenAccess()
	{
		return ignorePoliciesForCitizenAccess;
	}

	/**
	  *	get the document enforcement configuration to check the assertion against the mapping data on documents
	  */
	public EnforcementCfg enforceDocCfg()
	{
		return enforceDocCfg;
	}
	
	/**
	  *	get the submission set enforcement configuration to check the assertion against the mapping data on submission sets
	  */
	public EnforcementCfg enforceSubSetCfg()
	{
		return enforceSubSetCfg;
	}
	
	/**
	  *	get the documents PID check against assertion required?
	  */
	public boolean checkPIDFromAssertion()
	{
		return checkPIDFromAssertion;
	}
	
	/**
	  *	ignore the PID check completely -> do not compare PID in doc against PID in RQ
	  */
	public boolean ignorePIDCheck()
	{
		return ignorePIDCheck;
	}
	
	/**
	  *	get xACML policy element from transaction cache, resolving it first if requested
	  */
	@SuppressWarnings("unchecked") protected Element xacmlPolicyElement(XdsTransactionInstance trans, boolean lookupIfNull) throws SException
	{
		Element policy = (Element) trans.data().getCachedObject(policyCacheKey());
		
		// The treatment assertion handler runs before the policy resolver, and the cache is read
		// again afterwards because the resolver stores the policy there.
		if (policy == null && lookupIfNull) 
		{
			if (this.rqTreatmentAssertionHandler != null) rqTreatmentAssertionHandlerNN().execute(trans);
			if (this.resolvePolicyHandler != null) resolvePolicyHandlerNN().execute(trans);
			
			policy = (Element) trans.data().getCachedObject(policyCacheKey());
		}
		
		if (policy == null) throw new SException(SExceptionInfoEnforce.NOPolicyFound,policyCacheKey() + ", you must use a policy resolver prior to " + handler().executionClass(),handler().buildCfgHierarchyInfo());
		
		// Every successful lookup records the policy actually used under a fixed transaction key,
		// overwriting any earlier value.
		trans.data().storeCachedObject("EnforceXdsBase_usedPolicy",policy);
		
		return policy;
	}
	
	/**
	  *	true if the rq assertion for type is a patient assertion
	  */
	protected boolean isPatientAssertion(XdsTransactionInstance trans) throws SException
	{
		// assertionType holds a comma separated list, and the first assertion found for any of
		// those types is checked.
		return trans.hasPatientAssertion(SAMLAssertionContainer.assertionForType(trans.data(), assertionType().split(",")));
	}
	
	/**
	  *	get rq assertion for type .. null if not found
	  */
	protected WrappedSAMLAssertion samlAssertion(XdsTransactionInstance trans) throws SException
	{
		return SAMLAssertionContainer.assertionForType(trans.data(), assertionType().split(","));
	}
	
	/**
	  *	pass through object callback
	  */
	public interface EnforceXdsObjectResult
	{
		/**
		  *	called to enforce an object
		  *
		  *	return null to let EnforceUtil.buildRequestAndEnforce() enforce the object
		   */
		public PEPResponse enforce(XdsObjBase obj, XdsContainerBase<?> container, EnforceUtil enforceUtil) throws SException;
		
		/**
		  *	enforce result
		  *
		  *	the decision has to be handled here - EnforceXdsBase does not remove denied objects when a listener is set
		  */
		public void enforceResult(XdsObjBase obj, XdsContainerBase<?> container, PEPResponse decision, Iterator<?> elemIt, XdsTagBase pidTag) throws SException;
	}
	
	/**
	  *	enforce
	  *
	  *	@param enforceCfg	null = no enforcement configured/requested
	  *
	  *	@return	true if it has denied at least one document
	  */
	protected boolean enforceXdsObj(EnforcementCfg enforceCfg, boolean isPatientAccess, XdsTransactionInstance trans, XdsContainerBase<?> container, String whatInfo, EnforceXdsObjectResult listener, XdsParser parser, XdsTagBase pidTag) throws SException
	{
		// With no configuration or an empty container, nothing is resolved or enforced; no policy
		// is required, and the result is false.
		if (enforceCfg != null && container.size() != 0)
		{
			Element policy = xacmlPolicyElement(trans,true);
			if (policy == null) throw new SException(SExceptionInfoEnforce.NOPolicyFound,"unable to enforce without policy",handler().buildCfgHierarchyInfo());
			boolean debug = trans.stl().shouldLog().debug();
			try
			{
				trans.stl().startPart(this.getClass(),"setUpDocumentEnforcement");
				// The ignore list only applies to patient access; for other requests every policy
				// is evaluated.
				EnforceUtil enforceUtil = new EnforceUtil(enforceCfg, (isPatientAccess ? ignorePoliciesForCitizenAccess() : null), trans.stl());
				enforceUtil.policy(policy,trans.stl());
				
				//// apply the APPC_MAP_VALUES replacements to the policy
				if (trans.data().getCachedObject("APPC_MAP_VALUES") != null) try
				{
					@SuppressWarnings("unchecked") HashMap<String, String> map = (HashMap<String, String>) trans.data().getCachedObject("APPC_MAP_VALUES");
					if (!map.isEmpty())
					{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						try
				        {
							 XmlSerializer serializer = new XmlSerializer();
					         serializer.serialize(policy,out);
					         byte[] data = out.toByteArray();
					         String s = new String(data, "UTF-8");
					 		 // Keys are regular expressions; values go in literally, as XML character
					 		 // data. HashMap order is unspecified, so a later replacement may act on
					 		 // the output of an earlier one.
					 		 for (String key : map.keySet())
							 {
								 String value = map.get(key);
								 s = s.replaceAll(key, Matcher.quoteReplacement(StringEscapeUtils.escapeXml10(value)));
								 trans.stl().trace("replace [" + key + "] -> [" + value + "]");
							 }
							 // The policy is round-tripped through UTF-8 text and parsed again, so
							 // any replacement that leaves malformed XML fails here.
							 policy = XmlCreator.createDocument(new ByteArrayInputStream(s.getBytes("UTF-8"))).getDocumentElement();
							 trans.stl().addContent(STLLevel.TRACE,new STLXmlElemContent(policy,"FINAL_XACML"));
				        }
						catch (Exception e)
						{
							throw new SException(SExceptionInfoSTS.UnableToConvertPolicyByteDataToXML,e.getMessage(),handler().buildCfgHierarchyInfo(),e);	
						}
					}
				}
				catch (ClassCastException e)
				{
					trans.stl().error(e.getMessage() + " - IGNORING VALUES IN MAP");
				}
				
				// The setup part is closed before the enforcement part opens; the outer finally
				// closes whichever part is active when an exception occurs.
				trans.stl().stopActPart();
				if (debug) trans.stl().debug("having enforcement config for " + whatInfo + " - start to enforce '" + container.size() + "' " + whatInfo + "");
				trans.stl().startPart(this.getClass(),"enforce_" + whatInfo);
				boolean oneDeny = false;
				for (Iterator<?> docs = container.iterator(); docs.hasNext();)
				{
					try
					{
						XdsObjBase obj = (XdsObjBase) docs.next();
						// The object under enforcement is published in the transaction cache so
						// code running during the decision can read it. The finally block removes
						// it again, even after a failure.
						trans.data().storeCachedObject(EnforcedXdsObjTransKey,obj);
						PEPResponse decision;
						
						if (listener != null)
						{
							PEPResponse d = listener.enforce(obj,container,enforceUtil);
							// A null from the listener means that it leaves the decision to the
							// default PEP request.
							if (d != null) decision = d;
							else decision = enforceUtil.buildRequestAndEnforce(trans,obj);
						}
						else{ decision = enforceUtil.buildRequestAndEnforce(trans,obj); }
						
						if (debug) trans.stl().debug("PEP decided '" + decision + "' for " + whatInfo + " :" + obj.getId());
						// A deny is counted even when a listener chooses to keep the object.
						if (decision.permit() == false) oneDeny = true;
						// With a listener set, removing denied objects is the listener's job. It
						// receives the live iterator so that it can remove the current object.
						if (listener != null) listener.enforceResult(obj,container,decision,docs,pidTag);
						else if (!decision.permit())
						{
							// Removal goes through the iterator so that the container can shrink
							// while it is being iterated.
							parser.remove(obj, docs);
						}
					}
					finally
					{
						trans.data().removeCachedObject(EnforcedXdsObjTransKey);
					}
				}
				if (oneDeny)
				{
					trans.stl().debug("EnforceXdsBase: oneDeny -> call forceRspSaveChanges");
					trans.data().forceRspSaveChanges(true); // denied objects were handled, so the response has to be saved
				}
				return oneDeny;
			}
			finally
			{
				trans.stl().stopActPart();
			}
		}
		return false;
	}
	
	/**
	  *	are all assocs allowed
	  */
	public boolean assocAllowed(XdsSubmitRqQueryRspParser parser, String allowedAssocRegEx, boolean throwError) throws SException
	{
		// An empty association list is allowed. The regex must match the whole relation type.
		for (XdsAssoc a : parser.getAssocs())
		{
			String relType;
			try {relType = a.relationType();}
			catch (Exception e)
			{
				throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute,e.getMessage(),handler().buildCfgHierarchyInfo());
			}
			if (!relType.matches(allowedAssocRegEx))
			{
				// Without throwError, the first disallowed association returns false and later
				// ones are not checked.
				if (throwError) throw new SException(SExceptionInfoXDS.XDSAccessDenied,"not allowed assoc :" + relType,handler().buildCfgHierarchyInfo());
				else return false;
			}
		}
		return true;
	}
	
	/**
	  *	query a single approved document from the local XDS registry (cached per uuid in the transaction)
	  *
	  */
	protected XdsDoc xqSingleApprovedDocument(final XdsTransactionInstance trans, final String uuid, final boolean throwErrorIfNF) throws SException
	{		
		try
		{
			// The document is cached per uuid under "MissingDocRef:" plus the uuid, so repeated
			// lookups within one transaction reuse the same result.
			return (XdsDoc) trans.data().getCachedObject("MissingDocRef:" + uuid, new SusiCacheObjectHandler()
			{
				@Override public Object getObject4Chache(String key) throws Exception
				{
					XdsDocs docs = trans.xqDocuments(xdsRegistryWSELocalCommunityNN(),new String[]{uuid}, null).getDocs();
					// A uuid must resolve to at most one document; two results are treated as a
					// query failure.
					if (docs.size() > 1) throw new SException(SExceptionInfoEnforce.XdsQueryFailed,"received two results for uuid query",handler().buildCfgHierarchyInfo());
					if (docs.size() == 0)
					{
						trans.stl().notice("NO document found for uuid :" + uuid);
						// When not found and throwErrorIfNF is false, null is returned to the
						// caller.
						if (throwErrorIfNF) throw new SException(SExceptionInfoXDS.XDSAccessDenied,"received no result for uuid query",handler().buildCfgHierarchyInfo());
						else return null;
					}
					XdsDoc doc = (XdsDoc) docs.get(0);
					String status = (String) XdsDoc.T_Status.read(doc,true).value();
					// Any status other than Approved is denied, not only deprecated ones.
					if (!status.endsWith("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"))
					{
						throw new SException(SExceptionInfoXDS.XDSAccessDenied,"uuid points to a deprecated document",handler().buildCfgHierarchyInfo()); 
					}
					return doc;
				}
			});
		}
		catch (Exception e)
		{
			// SExceptions thrown by the loader pass through unchanged; any other exception is
			// wrapped as a query failure.
			if (e instanceof SException) throw (SException) e;
			else throw new SException(SExceptionInfoEnforce.XdsQueryFailed,e.getMessage(),handler().buildCfgHierarchyInfo(),e);
		}
	}
			
	/**
	  *	enforceRegister - check author and PID of all child docs against their parent documents
	  * 
	  * also check that author is the same on new and old doc
	  *
	  * @param requireFromCache - true = missing parent documents are read from cache, otherwise they are queried
	  */
	@SuppressWarnings("unchecked") protected void enforceWriteChildWithParent(XdsTransactionInstance trans, XdsSubmitRqParser parser, XdsValueString pid, boolean requireFromCache) throws SException
	{
		Iterator<XdsDoc> it = parser.getChildDocs().iterator();
		// The organization is read from the assertion before the loop, so a missing organization
		// fails the request even when there are no child documents.
		String authorInSAML = xspaOrgIDNN(trans);
		boolean done = false;
		while (it.hasNext())
		{
			done = true;
			XdsDoc doc = it.next();
			trans.stl().trace("enforceRegister - enforce child doc '" + doc.getId().value());
			List<XdsParent<XdsObjBase>> parents = doc.getParents();
			// Every child document must have at least one parent; an orphan child is an unexpected
			// error.
			if (parents.size() == 0) throw new SException(SExceptionInfoXDS.UnexpectedError,"having child doc with no parent",handler().buildCfgHierarchyInfo());
			else
			{
				for (XdsParent<XdsObjBase> parent : parents)
				{
					if (parent.getXObj() instanceof XdsSubSet)
					{
						trans.stl().trace("enforceRegister - ignore docParent XdsSubSet for doc '" + doc.getId() + "' parent ID :" + parent.getXObj().getId());
					}
					else if (parent.getXObj() instanceof XdsFolder)
					{
						trans.stl().trace("enforceRegister - ignore docParent XdsFolder for doc '" + doc.getId() + "' parent ID :" + parent.getXObj().getId());
					}
					String parentUUID = parent.getXObj().getId().toString();
					XdsDoc parentDoc;
					if (((Object) parent.getXObj()) instanceof XdsMissingRef)
					{
						// Parents that are only referenced come either from the metadata cache or
						// from a registry query. The query path also rejects parents that are not
						// found or not Approved.
						if (requireFromCache)
						{
							parentDoc = XdsCacheUtil.docFromCache(null,trans,handler().buildCfgHierarchyInfo(),null,parentUUID);
						}
						else
						{
							parentDoc = xqSingleApprovedDocument(trans,parentUUID,true);
						}
					}
					else if (parent.getXObj() instanceof XdsDoc) parentDoc = (XdsDoc) parent.getXObj();
					else
					{
						trans.stl().trace("enforceRegister - ignore non XdsDoc parent :" + parentUUID);
						parentDoc = null;
					}
					if (parentDoc != null)
					{
						// The same pid object is passed for every child and parent, so one PID,
						// possibly taken from the first document checked, must hold across the
						// whole submission.
						checkAuthorAndPIDInUpdateDoc(trans,authorInSAML,doc,parentDoc,"enforceRegister",SExceptionInfoXDS.DocumentSubmitDenied,pid);
					}
				}
			}
		}
		if (!done) trans.stl().debug("enforceRegister - do have NO child docs to enforce checkAuthor via parent document");
	}
	
	/**
	  *	return XSPA ORG ID .. throw SAML exception if not found
	  */
	protected String xspaOrgIDNN(XdsTransactionInstance trans) throws SException
	{
		WrappedSAMLAssertion ass = (WrappedSAMLAssertion) trans.assertionContainerNN().assertion(assertionType());
		return (String) SAMLAssertionReader.XSPA_ORG_ID.read(ass,true);
	}
	
	/**
	  *	return XSPA PID ID .. throw SAML exception if not found
	  */
	protected String xspaPIDNN(XdsTransactionInstance trans) throws SException
	{
		WrappedSAMLAssertion ass = (WrappedSAMLAssertion) trans.assertionContainerNN().assertionNN(assertionType());
		return (String) SAMLAssertionReader.XSPA_PAT_ID.read(ass,true);
	}
	
	/**
	  *	check orgin doc against authorInst and Patient ID in SAML
	  */
	protected void checkAuthorAndPIDInUpdateDocs(XdsTransactionInstance trans, XdsDocs docs,  XdsValueString pid, String what, SExceptionInfo e) throws SException
	{
		String orgID = xspaOrgIDNN(trans);
		for (XdsDoc doc : docs)
		{
			// Only the new document is given; there is no old document to compare in this path.
			checkAuthorAndPIDInUpdateDoc(trans,orgID,doc,null,what,e,pid);
		}
	}
	
	/**
	  *	check orgin doc against authorInst and Patient ID in SAML
	  *
	  *	at least one of new/old doc must be non NULL
	  *
	  * newDoc	- the new document to be stored - may be NULL
	  * oldDoc	- the doc substituted by the new doc - may be NULL
	  *
	  * pid	if set - the docs' Patient ID is checked against it (a NULL value is initialized from the first doc)
	  */
	protected void checkAuthorAndPIDInUpdateDoc(XdsTransactionInstance trans, String orgIDSAML, XdsDoc newDoc, XdsDoc oldDoc, String whatMethod, SExceptionInfo e, XdsValueString pid) throws SException
	{
		// At least one document is required. The PID is checked before the organization, so a PID
		// mismatch is reported first.
		if (oldDoc == null && newDoc == null) throw new SException(SExceptionInfoXDS.UnexpectedError,whatMethod + " - pold and new doc are null",handler().buildCfgHierarchyInfo());
		
		if (newDoc != null)
		{
			if (pid != null) checkDOCPID(trans,newDoc,whatMethod,e,pid);
			checkOnDocSAMLOrg(trans,orgIDSAML,newDoc,whatMethod,"newDoc",e,allowNullDisplayInOrg(),idPrefixRplcOrg());
		}
		
		if (oldDoc != null)
		{
			if (pid != null) checkDOCPID(trans,oldDoc,whatMethod,e,pid);
			checkOnDocSAMLOrg(trans,orgIDSAML,oldDoc,whatMethod,"oldDoc",e,allowNullDisplayInOrg(),idPrefixRplcOrg());
		}
	}
	
	/**
	  *	check that PID matches PID in doc
	  *
	  *	@param pid (may not be NULL)
	  */
	private void checkDOCPID(XdsTransactionInstance trans, XdsDoc doc, String whatMethod, SExceptionInfo e, XdsValueString pid) throws SException
	{
		if (pid.value() == null)
		{
			// A null PID is set from the first document checked, and every later document in the
			// same call chain is compared against that value.
			pid.setValue((String) XdsDoc.T_PatId.read(doc,true).value());
			trans.stl().debug("null PID passed init PID with doc :" + doc.getId() + " and value :" + pid);
		}
		else if (pid != null)
		{
			// The comparison is an exact, case-sensitive string match.
			if (!((String) pid.value()).equals(((String) XdsDoc.T_PatId.read(doc,true).value())))
			{
				trans.stl().warn(whatMethod + " - DENY doc '" + doc.getId().value() + "' PID mismatch - " + pid.value() + " vs. " + XdsDoc.T_PatId.read(doc,true));
				throw new SException(e,whatMethod + " - DENY doc '" + doc.getId().value() + "' PID mismatch",handler().buildCfgHierarchyInfo());
			}
			else
			{
				trans.stl().debug("checkDOCPID '" + pid + "' matches PID in doc :" + doc.getId());
			}
		}
	}
	
	/**
	  *	retrieve documents from metadata cache and build document container
	  */
	protected XdsDocs docContainerFromCache(XdsTransactionInstance trans, String... uniqueIDs) throws SException
	{
		ObjectMapCacheAccess cacheProvider =  trans.serviceXds().metadataCacheNN(trans.stl());
		if (cacheProvider == null) throw new SException(SExceptionInfoXDS.CacheProvIsNullUnableToGetMetadataFromCache,"service :" + trans.service().buildCfgHierarchyInfo(),handler().buildCfgHierarchyInfo());
		
		trans.stl().debug("using cache provider '" + cacheProvider.cacheKey() + "' to retrieve metdata for request - having '" + uniqueIDs.length + "' to enforce");
		XdsDocs container = new XdsDocs(null);
		// The container keeps the order of uniqueIDs, and no IDs give an empty container. The flag
		// decides whether each document comes from an XDS query instead of the cache.
		for (String doc2Retrieve : uniqueIDs)
		{
			container.add(XdsCacheUtil.docFromCache(cacheProvider,trans,handler().buildCfgHierarchyInfo(),doc2Retrieve,null,useXdsQueryInsteadOfCache));
		}
		
		return container;
	}
}
