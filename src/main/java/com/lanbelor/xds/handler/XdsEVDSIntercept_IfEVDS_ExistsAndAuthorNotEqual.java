/*
 * Enforces, for XDS query and retrieve requests, that returned documents match the author
 * organization in the caller's SAML assertion, but only when the patient has approved BPPC
 * documents with the configured event code. In the request phase, execute finds the patient ID,
 * queries the registry for those BPPCs and, if any exist, registers a callback on the current
 * handler step that runs after ForwardXdsSoapToWse. For a query, that callback drops every
 * response document whose author institution fails the match. For a retrieve, one failing cached
 * document denies the whole request. Either callback then registers an audit callback on the
 * configured step, which sends one audit covering the documents. The fields filled by classLoaded
 * are shared by execute and all the inner callbacks.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.atna.client.objects.Audit;
import com.lanbelor.atna.client.objects.AuditCodeSystemImpl;
import com.lanbelor.atna.client.objects.AuditCodeValueImpl;
import com.lanbelor.atna.client.objects.AuditParticipantObjectDetailImpl;
import com.lanbelor.atna.client.objects.AuditParticipantObjectIdentificationImpl;
import com.lanbelor.atna.client.susi.AuditInstance;
import com.lanbelor.audit.client.AuditParticipantObjectDetail;
import com.lanbelor.audit.client.AuditParticipantObjectIdentification;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.host.NetworkUtil;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.ManualHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.stack.SoapReceivingHandlerStack;
import com.lanbelor.susi.security.saml.SAMLAssertionContainer;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.cache.XdsCacheUtil;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.parser.tags.XdsTagClassification;
import com.lanbelor.xds.parser.tags.XdsTagDate;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.query.stored.parameter.DocumentEntryPatientId;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;

import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The callbacks are inner classes so they read this handler's configuration fields and handler()
 * directly.
 */
public class XdsEVDSIntercept_IfEVDS_ExistsAndAuthorNotEqual extends XdsHandler
{
	//------- class attributes -------------------------------------------------------------------
	private String  eventCode = null;
	/**
	 * Event code and schema are both required and form the single code the BPPC registry query
	 * filters on.
	 */
	private String  eventCodeSchema = null;
	/**
	 * Optional and may stay null; it is only passed through to XdsCheckAutorInSaml.checkAuthor.
	 */
	private String  idPrefixRplc = null;
	/**
	 * Name of the handler step where the audit callback is registered; it defaults to the FINALIZE
	 * step's name.
	 */
	private String  auditHandlerStep = null;
	/**
	 * Passed to checkAuthor; it defaults to false when the attribute is absent.
	 */
	private boolean allowNullDisplay = false;
	
	/**
	 * Required key that selects which assertion in the SAML container supplies the XSPA
	 * organization ID.
	 */
	private String assertionType = null;
	
	/**
	 * Optional configured endpoint; when null, queryBPPCs falls back to the local community's
	 * registry.
	 */
	private WSE wseCfg = null;
	
	/**
	 * Optional audit configuration; AuditEVDSCallback sends nothing while it is null.
	 */
	private AuditInstance auditInstance = null;

	//------- methods ----------------------------------------------------------------------------

	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		
		// Required attributes are read with getAttrValNotNull, and optional ones with getAttrVal,
		// with or without a default.
		eventCode    = handler ().getAttrValNotNull("eventCode");
		eventCodeSchema = handler ().getAttrValNotNull("eventCodeSchema");
		
		idPrefixRplc = handler().getAttrVal("idPrefixRplc");
		
		allowNullDisplay = handler().getAttrValBool("allowNullDisplay", false);
		
		auditHandlerStep = handler ().getAttrVal ("auditHandlerStep", SoapReceivingHandlerStack.FINALIZE.getName());

		// Looks up a WSE object by class in the configuration; a null result is accepted here and
		// handled in queryBPPCs.
		wseCfg = (WSE) handler().filter().findObject(new COBIteratorFilterClass(WSE.class), false, false);
		
		assertionType = handler().getAttrValNotNull("assertionType");
		
		// May be null; AuditEVDSCallback checks for this before creating any audit.
		auditInstance = handler().filter().singleChildObject(AuditInstance.class,false);
	}

	///////////////////// Intercept REQUEST to WSE ///////////////////////////
	
	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException 
	{
		trans.stl().debug("start to handle :"+handler().buildCfgHierarchyInfo());
		// Only the request phase is accepted, because the response checks run later in the
		// callbacks registered from here.
		if (trans.isResponsePhase() == true)
		{
			throw new SException(SExceptionInfoXDS.UnsupportedPhaseForHandler,"XdsEVDSIntercept handler must be used in RQ | DISPATCH phase",handler().buildCfgHierarchyInfo());
		}
		
		trans.stl().info("start to checkEVDS");
		String patId = null;
		if (trans.isQueryAction() == true)
		{	
			// A query carries the patient ID in its request.
			patId = trans.queryRequestParser().getPatientID(null);
		}
		else if (trans.isRetrieveAction() == true)
		{
			// A retrieve carries no patient ID, so it is taken from the cached metadata of the
			// first retrieve item only, and that one patient decides which BPPC query runs.
			XdsDocs cachedDocs = getXdsDocsFromCache(trans.retrieveRequestParser().items(),trans,trans.stl());
			XdsValueString tmp = XdsDoc.T_PatId.read(cachedDocs.get(0),true);
			patId = tmp.value();
		}
		else
		{
			// Any action other than query or retrieve is rejected before the registry is
			// contacted.
			throw new SException(SExceptionInfoXDS.UnsupportedAction,"action not supported :"+trans.data().soapActionRqStr(),handler().buildCfgHierarchyInfo());
		}
		XdsQueryRspParser bppcParser = queryBPPCs(patId, trans);
		XdsDocs bppcDocs = bppcParser.getDocs();
		trans.stl().debug("have '"+bppcDocs.size()+"' docs from query to check EVDS BPPCs");
		// With no approved BPPC for the patient, no callback is registered, so the response passes
		// unfiltered and no audit is sent.
		if (bppcDocs.size() == 0)
		{
			trans.stl().debug("No BPPC found do not intercept ");
		}
		else
		{
			// have one or more BPPCs && need to check the author <-> SAML ORG-ID
			_handleIntercept(bppcParser, trans);
		}
		// The handler itself always continues; any denial is thrown later from the retrieve
		// callback.
		return HandlerTerminationCondition.CONTINUE;
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	private XdsQueryRspParser queryBPPCs(String xdsPID, XdsTransactionInstance trans) throws SException
	{
		// The configured WSE takes precedence, and the local community registry is the fallback;
		// if both are missing, WSEIsNull is thrown.
		WSE wseReg = wseCfg;
		if (wseReg == null)
		{
			wseReg = localCommunityNN().xdsRegistryWSE();
		}
		if (wseReg == null)
		{
			throw new SException(SExceptionInfo.WSEIsNull,trans.actHandlerExecuted().buildCfgHierarchyInfo());
		}
		trans.stl().debug("query static EVDS BPPCs from :"+wseReg);
		// The endpoint carries the assertion elements the transaction holds for this particular
		// WSE.
		XdsQualifiedQuery query = new XdsQualifiedQuery(new XdsB12Endpoint(wseReg,trans.assertionElements4WSE(wseReg)),trans.stl());
		// The audit parameter carries only the device string of the transaction log.
		XdsAuditParameter ap = new XdsAuditParameter(trans.stl().getDevice().toString(),null,null,null);
		// One code schema built from the configured event code; the "or" mode applies over that
		// single entry.
		CodeQueryParameter ec = new CodeQueryParameter(new CodeSchema[]{new CodeSchema(eventCode,eventCodeSchema)},"or");
		trans.stl().debug("XdsFindDocuments query for existing approved EVDS BPPCs with patID '"+xdsPID+"' and eventCode: "+eventCode+"^"+eventCodeSchema);
		// Filters by patient ID, the event code and the Approved status, with every other filter
		// argument left null; the reply stays an unparsed SOAP message.
		SOAPMessage soapRsp = query
			.getDocumentsForPatientUnparsed(
				ap
				,new DocumentEntryPatientId(xdsPID)
						,null,null,null
						,null,null
						,null
						,null
						,ec/*eventCodes*/
						,null
						,null
						,null
						,new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"}/*status*/
						,null,null,null);

		// Parses the SOAP body with this transaction's response parser; execute reads the BPPC
		// documents from the result.
		return trans.newQueryRspParser(trans.data().soapBody(soapRsp));
	}

	//////////////////////////////////////////////////////////////////////////
	
	private void _handleIntercept(XdsQueryRspParser bppcParser, XdsTransactionInstance trans) throws SException	{
		// Retrieve actions are checked against the cached documents, and every other action filters
		// the response, each in a callback of the current handler step, so it runs after the forward.
		if (trans.isRetrieveAction() == true)	{
			trans.stl().debug("add second callBack for EVDS and retrieve documents to handlerPhase :"+trans.actHandlerStep());
			// The instance initializer binds the anonymous callback to this handler, as the named
			// callback classes do in their constructors.
			trans.addAdditionalCallBack(new ManualHandlerExecutionCallBack<XdsTransactionInstance>() {
				{ object(XdsEVDSIntercept_IfEVDS_ExistsAndAuthorNotEqual.this.handler()); }

				@Override
				public HandlerTerminationCondition execute(XdsTransactionInstance t) throws SException {
					_interceptRetrieve(bppcParser, t);
					return HandlerTerminationCondition.CONTINUE;
				}
			}, trans.actHandlerStep());
		} else	{
			trans.stl().debug("add second callBack for EVDS and query documents to handlerPhase :"+trans.actHandlerStep());
			trans.addAdditionalCallBack(new EnforceEVDSQueryResponseCallback(bppcParser), trans.actHandlerStep());
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	private void _interceptRetrieve(XdsQueryRspParser bppcParser, XdsTransactionInstance trans) throws SException	{
		// startPart is paired with stopActPart in the finally block, so the log part closes even
		// when access is denied by an exception.
		trans.stl().startPart("XdsEVDSIntercept","queryRsp");
		try {
			// The check is only meaningful after the request was forwarded, so the callback fails
			// when ForwardXdsSoapToWse did not run in this transaction.
			if (trans.executedHandler(ForwardXdsSoapToWse.class) == null)	{
				throw new SException(SExceptionInfoXDS.UnexpectedError,"EVDS BPPC EnforceQueryResponseCallback called but NO ForwardXdsSoapToWse executed",handler().buildCfgHierarchyInfo());
			}

			// Documents are looked up in the query cache again by unique ID rather than reused
			// from execute.
			XdsDocs cachedDocs = getXdsDocsFromCache(trans.retrieveRequestParser().items(),trans,trans.stl());
			// check the docs
			SAMLAssertionContainer samlContainer = trans.assertionContainerNN();
			WrappedSAMLAssertion samlAssertion = (WrappedSAMLAssertion)samlContainer.assertionNN( assertionType );
			// The caller's organization ID, which each document's author institutions must match.
			String samlOrgOID  = SAMLAssertionReader.XSPA_ORG_ID.read(samlAssertion, true);

			boolean mode;
			Iterator<XdsDoc> docs = cachedDocs.iterator(); 
			// Stops at the first failing document. For example, with three items where the second
			// does not match, XDSAccessDenied is thrown, the third is never checked and no audit
			// callback is added.
			while(docs.hasNext())
			{
				XdsDoc doc = docs.next();
				mode = interceptDoc(trans, doc, samlOrgOID);
				if (mode == false)
				{
					//Fehler wenn auch nur 1 doc keinen EVDS besitzt
					SException e = new SException(SExceptionInfoXDS.XDSAccessDenied,"NO single EVDS BPPC found - deny all resources without further action",handler().buildCfgHierarchyInfo());
					throw e;
				}
			}
			
			trans.stl().debug("add AuditEVDSCallback to handler step :"+auditHandlerStep);
			// Reached only when every cached document passed; the audit step is resolved by its
			// configured name.
			trans.addAdditionalCallBack(new AuditEVDSCallback(bppcParser),trans.transaction().handlerStack().stepForName(auditHandlerStep));
			return;
			
		} finally {
			trans.stl().stopActPart();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	private class EnforceEVDSQueryResponseCallback extends ManualHandlerExecutionCallBack<XdsTransactionInstance>	{
		/**
		 * Handed on unchanged to the AuditEVDSCallback that this callback registers.
		 */
		private XdsQueryRspParser bppcParser = null;
		
		public EnforceEVDSQueryResponseCallback(XdsQueryRspParser bppcParser) 	{
			super();
			this.bppcParser = bppcParser;
			object(XdsEVDSIntercept_IfEVDS_ExistsAndAuthorNotEqual.this.handler());
		}
		
		@Override
		public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException
		{
			trans.stl().startPart("XdsEVDSIntercept","queryRsp");
			try {
				if (trans.executedHandler(ForwardXdsSoapToWse.class) == null)
				{
					throw new SException(SExceptionInfoXDS.UnexpectedError,"EVDS BPPC EnforceQueryResponseCallback called but NO ForwardXdsSoapToWse executed",handler().buildCfgHierarchyInfo());
				}
				
				// Works on the parsed response returned by the forward, and edits it in place.
				XdsQueryRspParser parser = trans.queryResponseParser();
				Iterator<XdsDoc> docs = parser.getDocs().iterator(); 
				XdsDoc doc;
				int removed = 0;
				boolean mode;
				
				// check the docs
				SAMLAssertionContainer samlContainer = trans.assertionContainerNN();
				WrappedSAMLAssertion samlAssertion = (WrappedSAMLAssertion)samlContainer.assertionNN( assertionType );
				String samlOrgOID  = SAMLAssertionReader.XSPA_ORG_ID.read(samlAssertion, true);

				
				// Query results are filtered rather than denied. For example, with five documents
				// of which two fail, removed ends at 2 and three documents are left and logged.
				while(docs.hasNext())
				{
					doc = docs.next();
					mode = interceptDoc(trans, doc, samlOrgOID);
					
					if (mode == false)
					{
						// The live iterator is passed to remove together with the document, while
						// the loop keeps walking the same document list.
						parser.remove(doc,docs);
						removed++;
					}
				}
				
				
				trans.stl().debug("add AuditEVDSCallback to handler step :"+auditHandlerStep);
				trans.stl().info(handler().buildCfgHierarchyInfo()+" removed '"+removed+"' documents - docs left :"+parser.getDocs().size());
				// The audit callback is added even when every document was removed;
				// groupAndSendAudit then finds no documents and sends nothing.
				trans.addAdditionalCallBack(new AuditEVDSCallback(bppcParser),trans.transaction().handlerStack().stepForName(auditHandlerStep));
				if (removed > 0)
				{
					// The response is forced to be saved only when something was removed;
					// otherwise it is left as forwarded.
					trans.data().forceRspSaveChanges(true);
				}
			}
			finally {
				trans.stl().stopActPart();
			}
			return HandlerTerminationCondition.CONTINUE;
		}

	    @Override
	    public String getName() {
		// The suffix distinguishes this callback from the audit callback of the same handler,
		// which uses "_audit".
		return XdsEVDSIntercept_IfEVDS_ExistsAndAuthorNotEqual.this.handler().getKey() + "_enforceRsp";
	    }
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	public boolean interceptDoc(XdsTransactionInstance trans, XdsDoc doc, String samlOrgOID) throws SException 
	{
		// Returns true when the document may be kept or delivered, and false when it must be
		// removed or denied; both callbacks rely on this meaning.
		boolean mode;
			// Read with the false flag, and a null result is handled below as a document without
			// author institution.
			XdsValueStringList authorsDoc =  XdsDoc.T_AuthorInstitution.read(doc, false);
			if (trans.stl().shouldLog().trace() == true)
			{
				trans.stl().trace("check EVDS doc '"+doc.getId()+"' with authors :"+authorsDoc+" against samlOrg :"+samlOrgOID);
			}
			// A document without any author institution can never match and counts as failing.
			if (authorsDoc == null || authorsDoc.value() == null)
			{
				trans.stl().warn("no EVDS for doc '"+doc.getId()+"' remove from response"+" - AuthorInstitution in document is NULL");
				mode = false;
			}
			else
			{
				// Compares the SAML organization ID against the document's author list, using the
				// "DOC" and "SAML ORG" labels for logging together with the configured
				// allowNullDisplay and idPrefixRplc; only isTrue decides the outcome.
				AuthorMatch match = XdsCheckAutorInSaml.checkAuthor(samlOrgOID, authorsDoc, trans.stl(), "DOC", "SAML ORG", allowNullDisplay, idPrefixRplc, false, null);
				if (match.isTrue() == true)
				{
					trans.stl().debug(" EVDS for doc '"+doc.getId()+"' "+" samlORG:"+samlOrgOID+" docAuth: ["+authorsDoc+"] -> don't remove.");
					mode = true;
				}
				else
				{
					trans.stl().debug("no EVDS for doc '"+doc.getId()+"' remove from response");
					mode = false;
				}
			}
		
		return mode;
	}
	

    /**
     * Registered on the configured audit step once the enforcement callback has finished, and
     * sends a single audit for the documents that are still delivered.
     */
    private class AuditEVDSCallback extends ManualHandlerExecutionCallBack<XdsTransactionInstance>
    {
	private XdsQueryRspParser bppcParser = null;

	public AuditEVDSCallback(XdsQueryRspParser bppcParser)
	{
	    super();
	    this.bppcParser = bppcParser;
	    object(XdsEVDSIntercept_IfEVDS_ExistsAndAuthorNotEqual.this.handler());
	}

	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException
	{
		STL stl = trans.stl();
		if (auditInstance == null)
		{
			stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: no audit-cfg found within the XdsEVDSIntercept-Handler --> not sending audits");
			return HandlerTerminationCondition.CONTINUE;
		}
			

	    
	    // A query audits the documents left in the response after filtering, and a retrieve audits
	    // its cached documents, looked up again; other actions send nothing.
	    if(trans.isQueryAction())
	    {
		stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: prepare audit for Query Action");
		groupAndSendAudit(trans.queryResponseParser().getDocs(), trans, stl);
	    } else if (trans.isRetrieveAction())
	    {
		stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: prepare audit for Retrieve Action");
		XdsDocs cachedXdsDocs = getXdsDocsFromCache(trans.retrieveRequestParser().items(),trans,stl);
		groupAndSendAudit(cachedXdsDocs, trans, stl);
	    }

	    return HandlerTerminationCondition.CONTINUE;
	}

	@Override
	public String getName()
	{
	    return XdsEVDSIntercept_IfEVDS_ExistsAndAuthorNotEqual.this.handler().getKey() + "_audit";
	}

	/**
	 * sends one audit for all documents, using patient and author of the first document
	 */
	private void groupAndSendAudit(XdsDocs xdsDocs, XdsTransactionInstance trans, STL stl) throws SException
	{
		stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: got '"+xdsDocs.size()+"' documents to audit");
	    if(xdsDocs.size() == 0)
	    {
		return;
	    }
	    
	    
	    // szenario is passed as null here, so audit skips the ADM_EVDS_SZENARIO entry.
	    String szenario = null;

	    XdsDoc xdsDoc = xdsDocs.get(0);
	    String patientId = getDocumentPatientId(xdsDoc, stl);
	    // With a null subset, the author of the document is used. For example, with two documents
	    // authored by A and B, the audit names A as the released person for both.
	    String releasedPerson = getDocumentReleasedPerson(null,xdsDoc, trans, stl);
	    audit(szenario, releasedPerson, patientId, xdsDocs, trans, stl);
	}

	private void audit(String szenario, String releasedPerson, String patientId, List<XdsDoc> listDocsPerSzRelPers, XdsTransactionInstance trans, STL stl) throws SException
	{
	    // Fills the data map first, then adds one participant object per document, and sends once
	    // at the end.
	    Audit audit = auditInstance.create(stl);
	    
	    //now fill the audit-object with more data
	    //ADM_EVENT_OUTCOME_INDICATOR
	    audit.addToDataMap("ADM_EVENT_OUTCOME_INDICATOR", "0");
	    
	    //filling the audit-net-address fields
	    setADM_AutoResolvedADM(audit);
	    
	    // The requestor is the SAML organization ID, used both as the source participant and as
	    // the user ID and name.
	    String requestor = getAssertionOrganizationId(trans,stl);
	    //filling the audit active-participant-fields
	    setADM_AuditActiveParticipant(audit, requestor, trans);
	    
	    // the AuditParticipantObject

	    audit.addToDataMap("ADM_EVDS_RELEASED_PERSON", releasedPerson);
	    if(szenario != null)
	    {
		audit.addToDataMap("ADM_EVDS_SZENARIO", szenario);
	    }
	    audit.addToDataMap("ADM_EVDS_PATID", patientId);
	    
	    
	    //now add every document to the audit
	    for (XdsDoc xdsDoc : listDocsPerSzRelPers)
	    {
		
		// create the AuditParticipantObjectIdentification
		AuditParticipantObjectIdentification apoi = createAPOI(
			getDocumentUniqueId(xdsDoc, stl), 
			"urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", 
			"XDSDocumentEntry.uniqueId", 
			"IHE XDS Metadata", 
			stl);
		
		// create the first AuditParticipantObjectDetail
		AuditParticipantObjectDetail apoDetail = new AuditParticipantObjectDetailImpl("documentMetadata",getDocumentMetadata(xdsDoc,stl));
		
		apoi.addParticipantObjectDetail(apoDetail);
		
		audit.addParticipantObjectIdentification(apoi);
	    }
	    audit.send(stl);
	}

	private void setADM_AutoResolvedADM(Audit audit)
	{
	    // The user and OS entries carry the fixed strings given; only the local IP is looked up,
	    // and the empty-string concatenation turns it into text.
	    audit.addToDataMap("ADM_SYS_PROP_user.name", "os_user");
	    audit.addToDataMap("ADM_SYS_PROP_os.name", "os_name");
	    audit.addToDataMap("ADM_SYS_NET_local_ip", "" + NetworkUtil.getLocalIP());
	}
	
	private void setADM_AuditActiveParticipant(Audit audit, String requestor, XdsTransactionInstance trans)
	{
	    audit.addToDataMap("ADM_ACT_PART_SRC_ID", 	requestor);
	    // The source network entries come from the remote address and host of the incoming HTTP
	    // request.
	    STLHttpRqContent rqContent = (STLHttpRqContent)trans.data().httpRqContent();
	    audit.addToDataMap("ADM_ACT_PART_SRC_NWK_IP", rqContent.getRemoteAddr());
	    audit.addToDataMap("ADM_ACT_PART_SRC_NWK_HOSTNAME", rqContent.getRemoteHost());
	    // The destination is identified by this handler's key and by the local host's IP and name.
	    audit.addToDataMap("ADM_ACT_PART_DEST_ID", XdsEVDSIntercept_IfEVDS_ExistsAndAuthorNotEqual.this.handler().getKey());
	    audit.addToDataMap("ADM_ACT_PART_DEST_NWK_IP", NetworkUtil.getLocalIP());
	    audit.addToDataMap("ADM_ACT_PART_DEST_NWK_HOSTNAME", NetworkUtil.getLocalHostName());

	    //set the human requestor
	    audit.addToDataMap("ADM_USER_ID", requestor);
	    audit.addToDataMap("ADM_USER_NAME", requestor);
	}

	
	
	private AuditParticipantObjectIdentification createAPOI(String poid, final String apoidtcCode, final String apoidtcDisplay, final String apoidtcCodeSystem, STL stl) 
	{
	    AuditParticipantObjectIdentification apoi = new AuditParticipantObjectIdentificationImpl();
	    apoi.setParticipantObjectID(poid);
	    // The code value gets an empty third argument, and the code system receives the same
	    // string for both of its fields.
	    apoi.setParticipantObjectIDTypeCode(new AuditCodeValueImpl(apoidtcCode, apoidtcDisplay, "", new AuditCodeSystemImpl(apoidtcCodeSystem, apoidtcCodeSystem)));
	    return apoi;
	}

	private String getDocumentMetadata(XdsDoc xdsDoc, STL stl) throws SException
	{
	    String metadataBase64 = "";

	    try 
	    {
		// Builds an XML document with a SelectedDocumentMetaData root and appends class code, type
		// code and creation time under it. The document is serialized to Base64, and any exception
		// is wrapped as CouldNotParseMetadata with its cause.
		Document metadDataDoc = XmlCreator.createDocumentWithNS("SelectedDocumentMetaData", "com:vendor-example:evds:audit");
		
		//now get all needed metadata fields
		addClassificationNodeToMetadataDocument(metadDataDoc, xdsDoc, XdsDoc.T_ClassCode, stl);
		addClassificationNodeToMetadataDocument(metadDataDoc, xdsDoc, XdsDoc.T_TypeCode, stl);
		addDateNodeToMetadataDocument(metadDataDoc, xdsDoc, XdsDoc.T_CreationTime, stl);

		metadataBase64 = (new XmlSerializer()).serializeDoc2B64(metadDataDoc);

		return metadataBase64;
	    } catch (Exception e)
	    {
		throw new SException(SExceptionInfoXDS.CouldNotParseMetadata,e.getMessage(),handler().buildCfgHierarchyInfo(),e);
	    }
	}


	private void addClassificationNodeToMetadataDocument(
		Document doc,
		XdsDoc xdsDoc,
		XdsTagClassification xdsTag, STL stl) throws SException
	{

	    // The element is named after the tag and gets nodeRepresentation, value and the schemas
	    // turned to text as attributes.
	    XdsValueClassification classification = xdsTag.read(xdsDoc, true);
	    stl.trace("XdsRetrieveRqAuditResourceBuilder.addClassificationNodeToMetadataDocument: classification for '"+xdsTag.getName()+": "+classification);
	    if(classification == null)
	    {
		 stl.warn("XdsRetrieveRqAuditResourceBuilder.addClassificationNodeToMetadataDocument: metadata not found: "+xdsTag.getName());
	    }
	    Element nodeClassCode = (Element)addNodeToDocument(doc, xdsTag.getName());
	    nodeClassCode.setAttribute("nodeRepresentation", classification.getNodeRepresentation());
	    nodeClassCode.setAttribute("value", classification.getValue());
	    nodeClassCode.setAttribute("schemas", "" + classification.getSchemas());
	}

	private void addDateNodeToMetadataDocument(
		Document doc,
		XdsDoc xdsDoc,
		XdsTagDate xdsTag, STL stl) throws SException
	{
	    XdsValueDate value = (XdsValueDate)xdsTag.read(xdsDoc, true);
	    stl.trace("XdsRetrieveRqAuditResourceBuilder.addDateNodeToMetadataDocument: value for '"+xdsTag.getName()+": "+value);
	    if(value == null)
	    {
		stl.warn("XdsRetrieveRqAuditResourceBuilder.addDateNodeToMetadataDocument: metadata not found: "+xdsTag.getName());
	    }
	    Element nodeClassCode = (Element)addNodeToDocument(doc, xdsTag.getName());
	    // The single attribute is named after the tag itself, so a tag named X yields <X
	    // X="value"/>.
	    nodeClassCode.setAttribute(xdsTag.getName(), value.getValueStr());
	}

	private Node  addNodeToDocument(Document doc, String elementName)
	{
		Element newEL = doc.createElement(elementName);
		// Appends directly under the root element; DOM appendChild returns the node that was
		// appended.
		return doc.getDocumentElement().appendChild(newEL);
	}

	private void addForeignNodeToDocument(Document doc, Node node, String elementName)
	{
		// A null node adds nothing. Otherwise a deep copy imported into this document is wrapped
		// in a new element under the root, and the document is normalized afterwards.
		if(node == null)
	    {
		return;
	    }
		Element newEL = doc.createElement(elementName);
		doc.getDocumentElement().appendChild(newEL);
		Node importedNode = doc.importNode(node, true);
		newEL.appendChild(importedNode);

	    doc.normalizeDocument();
	}

	private String getDocumentPatientId(XdsDoc xdsDoc, STL stl) throws SException
	{
	    // Reads the patient ID with the true flag and casts its value to String.
	    return (String)XdsDoc.T_PatId.read(xdsDoc, true).value();
	}

	private String getDocumentUniqueId(XdsDoc xdsDoc, STL stl) throws SException
	{
	    return (String)XdsDoc.T_UniqueID.read(xdsDoc, true).value();
	}

	/*
	 * returns the first author institution of the document (or of the sub-set if one is given)
	 */
	private String getDocumentReleasedPerson(XdsSubSet subSet, XdsDoc xdsDoc, XdsTransactionInstance trans, STL stl) throws SException
	{
	    String authInst = null;
	    // _getDocAuthor either throws or returns a true match holding the first author, so the
	    // released person is that document's first author institution.
	    AuthorMatch am = _getDocAuthor(subSet, xdsDoc, trans);
	    if (am.isTrue() == true)
	    {
			authInst = am.getAuthor();
	    }
	    return authInst;
	}

	private String getAssertionOrganizationId(XdsTransactionInstance trans, STL stl) throws SException
	{
		trans.stl().trace("getAssertionOrganizationId from assertionType: "+assertionType);
		// Same assertion lookup as the enforcement callbacks; the trace line dumps the whole
		// container first.
		SAMLAssertionContainer samlContainer = trans.assertionContainerNN();
		stl.trace("XdsEVDSIntercept.AuditEVDSCallback.getAssertionOrganizationId: \n"+samlContainer.toStringDetailed()); 
		WrappedSAMLAssertion samlAssertion = (WrappedSAMLAssertion)samlContainer.assertionNN( assertionType );
		String orgId = SAMLAssertionReader.XSPA_ORG_ID.read(samlAssertion, true);
		return orgId;
	}
    }
			
	/////////////////////////////////////////////////////////////////////////

	private AuthorMatch _getDocAuthor(XdsSubSet subSet, XdsDoc doc, XdsTransactionInstance trans) throws SException
	{
		XdsValueStringList authorsDoc = null;
		// A given subset's author takes precedence over the document's; the audit caller always
		// passes null here.
		if (subSet != null)
		{
			// is provide and register
			trans.stl().debug("having subSet while checkDocAuthorMatchBPPCAuthor - is a submit transaction - use the author of the SUB-SET to check the EVDS");
			authorsDoc = XdsSubSet.T_AuthorInstitution.read(subSet, true);
		}
		else
		{
			trans.stl().debug("having NO subSet while checkDocAuthorMatchBPPCAuthor - is NO submit transaction - use the author of the DOC to check the EVDS");
			authorsDoc = XdsDoc.T_AuthorInstitution.read(doc, true);
		}
		// A null or empty author list throws MissingDocumentAuthorForEVDS instead of returning a
		// non-matching result.
		if ((authorsDoc.value() == null) || (authorsDoc.value().size() == 0))
		{
			throw new SException(SExceptionInfoXDS.MissingDocumentAuthorForEVDS,trans.actHandlerExecuted().buildCfgHierarchyInfo());
		}
		
	
		trans.stl().trace("checkDocAuthorMatchBPPCAuthor: for doc '"+doc.getId()+"' with authors: "+authorsDoc.value());
		List<String> authors = authorsDoc.value();
		// Several authors only cause a warning. For example, [A, B] logs the warning and returns
		// A.
		if (authors.size() != 1)
		{
			trans.stl().warn("checkDocAuthorMatchBPPCAuthor: checkEVDS=false, multiple authors found for doc '"+doc.getId()+"' authors: "+authorsDoc.value()+" --> using first author");
		}
		 
		String author  = authors.get(0);
		AuthorMatch found = new AuthorMatch(true,author);
		return found;
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * looks up the metadata of the retrieve items in the XDS query cache
	 * 
	 * @param retrieveItems
	 * @param trans
	 * @param stl
	 * @return
	 * @throws SException
	 */
	private XdsDocs getXdsDocsFromCache(List<XdsRetrieveItem> retrieveItems,XdsTransactionInstance trans,STL stl) throws SException
	{
		if (trans.stl().shouldLog().debug() == true)
		{
			trans.stl().debug(handler().buildCfgHierarchyInfo()+" searching metadata for '"+retrieveItems.size()+"' retrieveItems in xdsQueryCache ...");
		}
		// Collects one document per retrieve item, in request order.
		XdsDocs container = new XdsDocs(null); 

		for (XdsRetrieveItem xdsRetrieveItem : retrieveItems)
	    {
		
			String uniqueId = xdsRetrieveItem.docUid();
			if (trans.stl().shouldLog().debug() == true)
			{
				trans.stl().debug(handler().buildCfgHierarchyInfo()+" searching metadata for documentUniqueId '"+uniqueId+"' in xdsQueryCache ...");
			}
			// Looks up each item by its document unique ID in the query cache, and adds the result
			// to the container as returned.
			XdsDoc cachedXdsDoc = XdsCacheUtil.docFromCache(null,trans,handler().buildCfgHierarchyInfo(),uniqueId,null);
			
			container.add(cachedXdsDoc);
	    }
	   
	    return container;
	}
}
