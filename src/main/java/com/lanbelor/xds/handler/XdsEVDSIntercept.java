/*
 * Decides whether an XDS submit, query or retrieve may proceed, based on approved documents in the
 * registry that carry the configured event code for the request's patient (the EVDS BPPCs). In the
 * request phase, execute runs that registry query and then takes one of several paths. A submit is
 * denied unless the submission set's author institution matches a BPPC author. A query gets a
 * deferred callback that drops response documents without a matching BPPC. A retrieve and every
 * successful path schedule an AuditEVDSCallback at the configured handler step, which sends one
 * audit per scenario/released-person pair. Both inner callbacks read the configuration fields that
 * classLoaded sets on the outer handler.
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
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.builder.XdsRegistryResponseBuilder;
import com.lanbelor.xds.cache.XdsCacheUtil;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsObjBase;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler instance whose configuration fields are read by both inner callbacks through
 * XdsEVDSIntercept.this.
 */
public class XdsEVDSIntercept extends XdsHandler
{
  
  /**
   * eventCode and eventCodeSchema form the single CodeSchema the registry query filters on, logged
   * as code^schema.
   */
  private String eventCode = null;
  private String eventCodeSchema = null;
  /**
   * idPrefixRplc and allowNullDisplay are only handed on to XdsCheckAutorInSaml.checkAuthor when
   * author institutions are compared.
   */
  private String idPrefixRplc = null;
  /**
   * Name of the handler stack step where AuditEVDSCallback is scheduled; resolved with stepForName
   * each time a callback is added.
   */
  private String auditHandlerStep = null;
  private boolean allowNullDisplay = false;
  /**
   * When no BPPC is found and local pass-through is off, a non-submit request gets a registry
   * success response instead of the access-denied exception.
   */
  private boolean returnSuccessQueryRsp = false;
  /**
   * When false, no registry query is made and authors are not compared against BPPCs; only the
   * audit callback is scheduled.
   */
  private boolean checkEVDS = false;
  /**
   * Key used to pick the SAML assertion from the transaction's container, both for the
   * organization id in filtering and for the audit requestor.
   */
  private String assertionType = null;
  /**
   * Optional registry endpoint; when null, queryBPPCs falls back to the local community's registry
   * WSE.
   */
  private WSE wseCfg = null;
  /**
   * When null, AuditEVDSCallback returns without sending anything.
   */
  private AuditInstance auditInstance = null;
  /**
   * The initializer value is replaced in classLoaded, where the configured default is false.
   */
  private boolean passThroughLocalDocs = true;
  
  
  /**
   * Reads the handler configuration once. When an attribute is absent, checkEVDS defaults to true,
   * returnSuccessQueryRsp, allowNullDisplay and passThroughLocalDocs default to false, and
   * auditHandlerStep defaults to the FINALIZE step name.
   */
  @Override
  public void classLoaded() throws CodeSystemException
  {
    super.classLoaded();
    
    this.eventCode = this.handler().getAttrValNotNull("eventCode");
    this.checkEVDS = this.handler().getAttrValBool("checkEVDS", true);
    this.eventCodeSchema = this.handler().getAttrValNotNull("eventCodeSchema");
    this.returnSuccessQueryRsp = this.handler().getAttrValBool("returnSuccessQueryRsp", false);
    this.idPrefixRplc = this.handler().getAttrVal("idPrefixRplc");
    this.allowNullDisplay = this.handler().getAttrValBool("allowNullDisplay", false);
    this.auditHandlerStep = this.handler().getAttrVal("auditHandlerStep", SoapReceivingHandlerStack.FINALIZE.getName());
    // May resolve to null; queryBPPCs handles that case with its fallback.
    this.wseCfg = (WSE) this.handler().filter().findObject(new COBIteratorFilterClass(WSE.class), false, false);
    this.assertionType = this.handler().getAttrValNotNull("assertionType");
    // A null result here turns off auditing for every callback this handler creates.
    this.auditInstance = this.handler().filter().singleChildObject(AuditInstance.class, false);
    this.passThroughLocalDocs = this.handler().getAttrValBool("passThroughLocalDocs", false);
  }
  
  
  /**
   * Branches on the action type. Query and submit run the registry query, check for an empty
   * result, and then go through handleIntercept. Retrieve only queries and schedules the audit.
   * Update and delete pass unchanged. Any other action raises UnsupportedAction.
   */
  @Override
  public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException
  {
    trans.stl().debug("start to handle: " + this.handler().buildCfgHierarchyInfo());
    // The handler registers callbacks for later steps and reads request parsers, so it is rejected
    // in the response phase.
    if (trans.isResponsePhase())
      throw new SException(SExceptionInfoXDS.UnsupportedPhaseForHandler, "XdsEVDSIntercept handler must be used in RQ | DISPATCH phase", this.handler().buildCfgHierarchyInfo());
    
    trans.stl().info("checkEVDS: " + this.checkEVDS + ", passThroughLocalDocs: " + this.passThroughLocalDocs);
    
    if (this.checkEVDS) {
      trans.stl().info("start to checkEVDS");
      
      // docs is used only for the emptiness check below; bppcParser itself is what later checks
      // and callbacks receive.
      XdsDocs docs = null;
      XdsQueryRspParser bppcParser = null;
      if (trans.isQueryAction()) {
        bppcParser = queryBPPCs(trans.queryRequestParser().getPatientID(null), trans);
        docs = bppcParser.getDocs();
        trans.stl().debug("have '" + docs.size() + "' docs from query to check EVDS BPPCs");
      }
      else if (trans.isSubmitAction()) {
        bppcParser = queryBPPCs(trans.submitRequestParser().getPatientID(null), trans);
        docs = bppcParser.getRootDocs();
        trans.stl().debug("have '" + docs.size() + "' root docs from submit to check EVDS BPPCs");
      }
      else if (trans.isRetrieveAction()) {
        // A retrieve request carries only document unique ids, so the patient id is taken from the
        // cached metadata of the first retrieved item and used for the BPPC query.
        XdsDocs cachedDocs = getXdsDocsFromCache(trans.retrieveRequestParser().items(), trans, trans.stl());
        XdsValueString patientId = XdsDoc.T_PatId.read((XdsObjBase) cachedDocs.get(0), true);
        bppcParser = queryBPPCs((String) patientId.value(), trans);
        docs = bppcParser.getRootDocs();
        trans.stl().debug("have '" + docs.size() + "' docs from retrieve to check EVDS BPPCs");
        
        // A retrieve returns here, before the emptiness check, so it is never denied by this
        // handler; it only gets the audit callback.
        trans.addAdditionalCallBack(new AuditEVDSCallback(bppcParser), trans.transaction().handlerStack().stepForName(this.auditHandlerStep));
        return HandlerTerminationCondition.CONTINUE;
      }
      else if (trans.isUpdateAction()) {
        trans.stl().debug("do not intercept update (" + trans.data().soapActionRqStr() + ") - ignore update for: " + this.handler().buildCfgHierarchyInfo());
        return HandlerTerminationCondition.CONTINUE;
      }
      else if (trans.isDeleteAction()) {
        trans.stl().debug("do not intercept delete (" + trans.data().soapActionRqStr() + ") - ignore update for: " + this.handler().buildCfgHierarchyInfo());
        return HandlerTerminationCondition.CONTINUE;
      }
      else {
        throw new SException(SExceptionInfoXDS.UnsupportedAction, "action not supported: " + trans.data().soapActionRqStr(), this.handler().buildCfgHierarchyInfo());
      }
      
      // With pass-through off, an empty BPPC result ends the request. With pass-through on,
      // processing continues so that documents authored by the requesting organization can still
      // survive the response filter.
      if ((!this.passThroughLocalDocs) && (docs.size() == 0)) {
        SException e = new SException(SExceptionInfoXDS.XDSAccessDenied, "NO single EVDS BPPC found - deny all resources without further action", this.handler().buildCfgHierarchyInfo());
        e.suppressErrorCallBack(true);
        trans.stl().notice(e);
        // Submits always get the exception. Queries and retrieves-style requests with
        // returnSuccessQueryRsp set instead get a registry success element as the SOAP response,
        // and the transaction stops through the error-finalize condition rather than by throwing.
        if ((!trans.isSubmitAction()) && (this.returnSuccessQueryRsp)) {
          trans.data().createSetSoapRsp(new XdsRegistryResponseBuilder().createXdsRegistrySuccessElem(trans), trans.stl());
          return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
        }
        // The pending SOAP response is cleared before the access-denied exception is thrown.
        trans.data().soapRspMessage(null);
        throw e;
      }
      
      handleIntercept(bppcParser, trans);
    } else {
      // The audit callback gets a null parser. This is workable because
      // checkDocAuthorMatchBPPCAuthor never touches the parser when checkEVDS is false.
      trans.stl().info("checkEVDS is FALSE - only write Audit add AuditEVDSCallback to handler step: " + this.auditHandlerStep);
      trans.addAdditionalCallBack(new AuditEVDSCallback(null), trans.transaction().handlerStack().stepForName(this.auditHandlerStep));
    }
    return HandlerTerminationCondition.CONTINUE;
  }
  
  
  /**
   * Resolves the registry endpoint, runs a find-documents stored query, and wraps the raw SOAP
   * body in a query response parser. The query filters on patient id, on the single configured
   * event code (combined with "or"), and on Approved status; all other positional filter arguments
   * are null.
   */
  private XdsQueryRspParser queryBPPCs(String xdsPID, XdsTransactionInstance trans) throws SException
  {
    // A configured WSE takes precedence over the local community's registry WSE.
    WSE wseReg = this.wseCfg;
    if (wseReg == null) {
      wseReg = localCommunityNN().xdsRegistryWSE();
    }
    if (wseReg == null) {
      throw new SException(SExceptionInfo.WSEIsNull, trans.actHandlerExecuted().buildCfgHierarchyInfo());
    }

    trans.stl().debug("query static EVDS BPPCs from: " + wseReg);
    // The endpoint carries the assertion elements the transaction holds for this WSE, so the
    // registry query is sent with the caller's assertions.
    XdsQualifiedQuery query = new XdsQualifiedQuery(new XdsB12Endpoint(wseReg, trans.assertionElements4WSE(wseReg)), trans.stl());
    XdsAuditParameter ap = new XdsAuditParameter(trans.stl().getDevice().toString(), null, null, null);
    CodeQueryParameter ec = new CodeQueryParameter(new CodeSchema[] { new CodeSchema(this.eventCode, this.eventCodeSchema) }, "or");
    trans.stl().debug("XdsFindDocuments query for existing approved EVDS BPPCs with patID '" + xdsPID + "' and eventCode: " + this.eventCode + "^" + this.eventCodeSchema);

    SOAPMessage soapRsp = query.getDocumentsForPatientUnparsed(ap, new DocumentEntryPatientId(xdsPID), null, null, null, null, null, null, null, ec, null, null, null, new String[] { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" }, null, null, null);
    // The response is fetched unparsed and then parsed with the transaction's own parser factory,
    // so the result has the same type as a regular query response parser.
    return trans.newQueryRspParser(trans.data().soapBody(soapRsp));
  }
  
  
  /**
   * A submit can be checked at once because its documents are in the request. For a query, the
   * documents exist only after forwarding, so enforcement is added as a callback on the current
   * handler step.
   */
  public void handleIntercept(XdsQueryRspParser bppcParser, XdsTransactionInstance trans) throws SException
  {
    if (trans.isSubmitAction()) {
      interceptSubmit(bppcParser, trans);
    } else {
      trans.stl().debug("add second callBack for EVDS and query documents to handlerPhase: " + trans.actHandlerStep());
      trans.addAdditionalCallBack(new EnforceEVDSQueryResponseCallback(bppcParser), trans.actHandlerStep());
    }
  }
  
  
  /**
   * Each submitted document must pass the author check, and the first failure denies the whole
   * submission. Because the submission set is passed in, every iteration compares the submission
   * set's AuthorInstitution rather than the document's. With no documents, the loop does nothing
   * and only the audit is scheduled.
   */
  public void interceptSubmit(XdsQueryRspParser bppcParser, XdsTransactionInstance trans) throws SException
  {
    trans.stl().debug("start to check EVDS for submit docs");
    
    if (trans.submitRequestParser().getSubSets().size() == 0) {
      throw new SException(SExceptionInfoXDS.UnexpectedError, "NO submission found for EVDS interceptSubmit", this.handler().buildCfgHierarchyInfo());
    }
    // Only the first submission set is considered.
    XdsSubSet subSet = (XdsSubSet) trans.submitRequestParser().getSubSets().get(0);
    
    for (XdsDoc doc : trans.submitRequestParser().getDocs()) {
      if (!checkDocAuthorMatchBPPCAuthor(subSet, doc, bppcParser, trans).isTrue()) {
        throw new SException(SExceptionInfoXDS.XDSAccessDenied, "NO EVDS BPPC with matching author found - deny submission", this.handler().buildCfgHierarchyInfo());
      }
    }
    trans.stl().debug("interceptSubmit - succes - have EVDS BPPC - add AuditEVDSCallback to handler step: " + this.auditHandlerStep);
    trans.addAdditionalCallBack(new AuditEVDSCallback(bppcParser), trans.transaction().handlerStack().stepForName(this.auditHandlerStep));
  }
  
  
  /**
   * Runs later in the same handler step, after the query has been forwarded, and removes response
   * documents whose author has no matching BPPC. It then schedules the audit over the documents
   * that remain.
   */
  private class EnforceEVDSQueryResponseCallback extends ManualHandlerExecutionCallBack<XdsTransactionInstance>
  {
    private XdsQueryRspParser bppcParser = null;
    
    
    public EnforceEVDSQueryResponseCallback(XdsQueryRspParser bppcParser) {
      this.bppcParser = bppcParser;
      object(XdsEVDSIntercept.this.handler());
    }
    
    
    @Override
    public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException
    {
      // The log part is closed in the finally block, so it is ended even when a check throws.
      trans.stl().startPart("XdsEVDSIntercept", "queryRsp");
      try
      {
        // Enforcement requires a forwarded query response; without a ForwardXdsSoapToWse execution
        // there is nothing to filter.
        if (trans.executedHandler(ForwardXdsSoapToWse.class) == null) {
          throw new SException(SExceptionInfoXDS.UnexpectedError, "EVDS BPPC EnforceQueryResponseCallback called but NO ForwardXdsSoapToWse executed", XdsEVDSIntercept.this.handler().buildCfgHierarchyInfo());
        }
        
        XdsQueryRspParser parser = trans.queryResponseParser();
        // The explicit iterator is passed to parser.remove so that entries can be dropped during
        // the loop.
        Iterator<XdsDoc> docs = parser.getDocs().iterator();
        int removed = 0;
        
        SAMLAssertionContainer samlContainer = trans.assertionContainerNN();
        WrappedSAMLAssertion samlAssertion = (WrappedSAMLAssertion) samlContainer.assertionNN(XdsEVDSIntercept.this.assertionType);
        
        // The organization id from the selected assertion is used only for the local pass-through
        // check.
        String samlOrg = (String) SAMLAssertionReader.XSPA_ORG_ID.read(samlAssertion, true);
        while (docs.hasNext())
        {
          XdsDoc doc = (XdsDoc) docs.next();
          
          // A null author value removes the document directly. A non-null but empty list reaches
          // checkDocAuthorMatchBPPCAuthor, which throws MissingDocumentAuthorForEVDS.
          XdsValueStringList authorsDoc = XdsDoc.T_AuthorInstitution.read(doc, false);
          
          if (trans.stl().shouldLog().trace())
            trans.stl().trace("check EVDS doc '" + doc.getId() + "' with authors: " + authorsDoc + " against samlOrg: " + samlOrg);
          if ((authorsDoc == null) || (authorsDoc.value() == null)) {
            trans.stl().warn("no EVDS for doc '" + doc.getId() + "' remove from response - AuthorInstitution in document is NULL");
            parser.remove(doc, docs);
            removed++;
          }
          else
          {
            // The submission set is null here, so the document's own AuthorInstitution is
            // compared. Order of decisions: a BPPC match keeps the document; otherwise a
            // pass-through match with the SAML organization keeps it; otherwise it is removed.
            // Example: document author A, no BPPC authored by A, SAML organization A and
            // pass-through on gives kept; SAML organization B gives removed.
            if (!XdsEVDSIntercept.this.checkDocAuthorMatchBPPCAuthor(null, doc, this.bppcParser, trans).isTrue())
            {
              // documents authored by the requesting organization itself may pass without EVDS
              if ((XdsEVDSIntercept.this.passThroughLocalDocs) && (XdsCheckAutorInSaml.checkAuthor(samlOrg, authorsDoc, trans.stl(), "DOC", "SAML ORG", XdsEVDSIntercept.this.allowNullDisplay, XdsEVDSIntercept.this.idPrefixRplc, false, null).isTrue()))
              {
                trans.stl().debug("no EVDS for doc '" + doc.getId() + "' but passThroughLocalDocs is true and is local DOC (ORG:" + samlOrg + ") - do not remove from response");
                continue;
              }
              trans.stl().debug("no EVDS for doc '" + doc.getId() + "' remove from response");
              parser.remove(doc, docs);
              removed++;
            } else {
              trans.stl().trace("do have active EVDS for doc '" + doc.getId() + "'");
            }
          }
        }
        // The audit is scheduled after filtering, and AuditEVDSCallback reads the query response
        // documents when it runs, so it audits only the documents left.
        trans.stl().debug("add AuditEVDSCallback to handler step: " + XdsEVDSIntercept.this.auditHandlerStep);
        trans.stl().info(XdsEVDSIntercept.this.handler().buildCfgHierarchyInfo() + " removed '" + removed + "' documents - docs left: " + parser.getDocs().size());
        trans.addAdditionalCallBack(new AuditEVDSCallback(this.bppcParser), trans.transaction().handlerStack().stepForName(XdsEVDSIntercept.this.auditHandlerStep));
        // The response is marked for saving only when the parser contents were actually changed.
        if (removed > 0) {
          trans.data().forceRspSaveChanges(true);
        }
      } finally {
        trans.stl().stopActPart();
      }
      
      return HandlerTerminationCondition.CONTINUE;
    }
    
    @Override
    public String getName()
    {
      // Suffixes keep this handler's two callback names distinct.
      return XdsEVDSIntercept.this.handler().getKey() + "_enforceRsp";
    }
  }
  
  
  /**
   * Audits the documents of the current action. bppcParser is null when checkEVDS is false.
   */
  private class AuditEVDSCallback extends ManualHandlerExecutionCallBack<XdsTransactionInstance> {
    private XdsQueryRspParser bppcParser = null;
    
    public AuditEVDSCallback(XdsQueryRspParser bppcParser) {
      this.bppcParser = bppcParser;
      object(XdsEVDSIntercept.this.handler());
    }
    
    
    @Override
    public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException
    {
      STL stl = trans.stl();
      
      if (XdsEVDSIntercept.this.auditInstance == null)
      {
        stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: no audit-cfg found within the XdsEVDSIntercept-Handler --> not sending audits");
        return HandlerTerminationCondition.CONTINUE;
      }
      
      // The document source depends on the action: submitted documents, the (possibly filtered)
      // query response documents, or cached metadata for retrieved items. Update, delete and other
      // actions match no branch and send no audit.
      if (trans.isSubmitAction()) {
        stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: prepare audit for Submit Action");
        groupAndSendAudit(trans.submitRequestParser().getDocs(), trans, stl);
      }
      else if (trans.isQueryAction()) {
        stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: prepare audit for Query Action");
        groupAndSendAudit(trans.queryResponseParser().getDocs(), trans, stl);
      }
      else if (trans.isRetrieveAction()) {
        stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: prepare audit for Retrieve Action");
        
        XdsDocs cachedXdsDocs = XdsEVDSIntercept.this.getXdsDocsFromCache(trans.retrieveRequestParser().items(), trans, stl);
        
        groupAndSendAudit(cachedXdsDocs, trans, stl);
      }
      
      return HandlerTerminationCondition.CONTINUE;
    }
    
    
    @Override
    public String getName()
    {
      return XdsEVDSIntercept.this.handler().getKey() + "_audit";
    }
    
    
    /**
     * Groups documents by scenario code and released person, then sends one audit per group.
     * Example: doc1 has scenarios S1 and S2, doc2 has S1, both with released person ORG1. The keys
     * are S1_pairedWith_ORG1 with [doc1, doc2] and S2_pairedWith_ORG1 with [doc1], so two audits
     * are sent.
     */
    private void groupAndSendAudit(XdsDocs xdsDocs, XdsTransactionInstance trans, STL stl) throws SException
    {
      String mapKeyToken = "_pairedWith_";
      HashMap<String, List<XdsDoc>> mapSzRelPers = new HashMap<String, List<XdsDoc>>();
      stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: got '" + xdsDocs.size() + "' documents to audit");
      // patientId is reassigned for each document, so every audit receives the value from the last
      // document iterated.
      String patientId = null;
      XdsSubSet subSet = null;
      // The submission set is set only for submits, so the released person comes from its author
      // there and from each document's author otherwise.
      if ((trans.isSubmitAction()) && (trans.submitRequestParser().getSubSets().size() > 0)) {
        subSet = (XdsSubSet) trans.submitRequestParser().getSubSets().get(0);
      }
      for (XdsDoc xdsDoc : xdsDocs)
      {
        patientId = getDocumentPatientId((XdsDoc) xdsDoc, stl);
        
        List<Code> szenarios = getDocumentSzenarios((XdsDoc) xdsDoc, trans, stl);
        
        String releasedPerson = getDocumentReleasedPerson(subSet, (XdsDoc) xdsDoc, trans, stl);
        // A document with several scenarios is added to several groups. A null released person
        // becomes the text "null" in the key and, after the split, in the audit.
        for (Code szenario : szenarios) {
          String szRPPairKey = szenario.getCode() + "_pairedWith_" + releasedPerson;
          
          List<XdsDoc> listDocsPerSzRelPers = (List) mapSzRelPers.get(szRPPairKey);
          
          if (listDocsPerSzRelPers == null) {
            listDocsPerSzRelPers = new ArrayList<XdsDoc>();
            
            stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: register AnwendungsSzenario/ReleasedPerson-pair '" + szRPPairKey + "'");
            mapSzRelPers.put(szRPPairKey, listDocsPerSzRelPers);
          }
          listDocsPerSzRelPers.add((XdsDoc) xdsDoc);
        }
      }
      stl.debug("XdsEVDSIntercept.AuditEVDSCallback.execute: got '" + mapSzRelPers.size() + "' AnwendungsSzenario/ReleasedPerson-pairs to audit");
      
      for (String mapKey : mapSzRelPers.keySet())
      {
        // The key is split back on the same separator used to build it, recovering the scenario
        // code and the released person.
        String szenario = mapKey.split("_pairedWith_")[0];
        String releasedPerson = mapKey.split("_pairedWith_")[1];
        List<XdsDoc> listDocsPerSzRelPers = (List) mapSzRelPers.get(mapKey);
        
        audit(szenario, releasedPerson, patientId, listDocsPerSzRelPers, trans, stl);
      }
    }
    
    
    /**
     * Builds one audit with outcome indicator "0", the active participants, and the EVDS scenario,
     * released person and patient id. It then adds one participant object per document, holding
     * the unique id and base64 metadata, and sends it.
     */
    private void audit(String szenario, String releasedPerson, String patientId, List<XdsDoc> listDocsPerSzRelPers, XdsTransactionInstance trans, STL stl) throws SException
    {
      Audit audit = XdsEVDSIntercept.this.auditInstance.create(stl);
      
      audit.addToDataMap("ADM_EVENT_OUTCOME_INDICATOR", "0");
      
      setADM_AutoResolvedADM(audit);
      
      String requestor = getAssertionOrganizationId(trans, stl);
      setADM_AuditActiveParticipant(audit, requestor, trans);
      
      audit.addToDataMap("ADM_EVDS_RELEASED_PERSON", releasedPerson);
      audit.addToDataMap("ADM_EVDS_SZENARIO", szenario);
      audit.addToDataMap("ADM_EVDS_PATID", patientId);
      
      for (XdsDoc xdsDoc : listDocsPerSzRelPers)
      {
        // Each document is identified by its XDSDocumentEntry.uniqueId, and the same constant
        // id-type code is used for every entry.
        AuditParticipantObjectIdentification apoi = createAPOI(getDocumentUniqueId(xdsDoc, stl), "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", "XDSDocumentEntry.uniqueId", "IHE XDS Metadata", stl);
        AuditParticipantObjectDetail apoDetail = new AuditParticipantObjectDetailImpl("documentMetadata", getDocumentMetadata(xdsDoc, stl));
        apoi.addParticipantObjectDetail(apoDetail);
        audit.addParticipantObjectIdentification(apoi);
      }
      
      audit.send(stl);
    }
    
    private void setADM_AutoResolvedADM(Audit audit)
    {
      audit.addToDataMap("ADM_SYS_PROP_user.name", "os_user");
      audit.addToDataMap("ADM_SYS_PROP_os.name", "os_name");
      // Concatenating with an empty string turns a null local IP into the text "null" rather than
      // passing null.
      audit.addToDataMap("ADM_SYS_NET_local_ip", "" + NetworkUtil.getLocalIP());
    }
    
    
    /**
     * The assertion's organization id serves as source id, user id and user name. The destination
     * is this handler's key together with the local host's IP and name.
     */
    private void setADM_AuditActiveParticipant(Audit audit, String requestor, XdsTransactionInstance trans)
    {
      audit.addToDataMap("ADM_ACT_PART_SRC_ID", requestor);
      STLHttpRqContent rqContent = trans.data().httpRqContent();
      audit.addToDataMap("ADM_ACT_PART_SRC_NWK_IP", rqContent.getRemoteAddr());
      audit.addToDataMap("ADM_ACT_PART_SRC_NWK_HOSTNAME", rqContent.getRemoteHost());
      
      audit.addToDataMap("ADM_ACT_PART_DEST_ID", XdsEVDSIntercept.this.handler().getKey());
      audit.addToDataMap("ADM_ACT_PART_DEST_NWK_IP", NetworkUtil.getLocalIP());
      audit.addToDataMap("ADM_ACT_PART_DEST_NWK_HOSTNAME", NetworkUtil.getLocalHostName());
      
      audit.addToDataMap("ADM_USER_ID", requestor);
      audit.addToDataMap("ADM_USER_NAME", requestor);
    }
    
    /**
     * The code system name is passed as both arguments of AuditCodeSystemImpl, and the code
     * value's third argument is empty.
     */
    private AuditParticipantObjectIdentification createAPOI(String poid, String apoidtcCode, String apoidtcDisplay, String apoidtcCodeSystem, STL stl) {
      AuditParticipantObjectIdentification apoi = new AuditParticipantObjectIdentificationImpl();
      apoi.setParticipantObjectID(poid);
      apoi.setParticipantObjectIDTypeCode(new AuditCodeValueImpl(apoidtcCode, apoidtcDisplay, "", new AuditCodeSystemImpl(apoidtcCodeSystem, apoidtcCodeSystem)));
      return apoi;
    }
    
    /**
     * Builds a small namespaced XML document with class code, type code and creation time elements
     * and returns it serialized as base64. Any exception, including an SException from reading a
     * tag, is rewrapped as CouldNotParseMetadata.
     */
    private String getDocumentMetadata(XdsDoc xdsDoc, STL stl) throws SException
    {
      String metadataBase64 = "";
      try
      {
        Document metadDataDoc = XmlCreator.createDocumentWithNS("SelectedDocumentMetaData", "com:tiani-spirit:evds:audit");
        
        addClassificationNodeToMetadataDocument(metadDataDoc, xdsDoc, XdsDoc.T_ClassCode, stl);
        addClassificationNodeToMetadataDocument(metadDataDoc, xdsDoc, XdsDoc.T_TypeCode, stl);
        addDateNodeToMetadataDocument(metadDataDoc, xdsDoc, XdsDoc.T_CreationTime, stl);
        
        metadataBase64 = new XmlSerializer().serializeDoc2B64(metadDataDoc);
        return metadataBase64;
      } catch (Exception e) {
        throw new SException(SExceptionInfoXDS.CouldNotParseMetadata, e.getMessage(), XdsEVDSIntercept.this.handler().buildCfgHierarchyInfo(), e);
      }
    }
    
    /**
     * Appends an element named after the tag with nodeRepresentation, value and schemas
     * attributes; schemas is stored in its string form.
     */
    private void addClassificationNodeToMetadataDocument(Document doc, XdsDoc xdsDoc, XdsTagClassification xdsTag, STL stl) throws SException
    {
      XdsValueClassification classification = (XdsValueClassification) xdsTag.read(xdsDoc, true);
      stl.trace("XdsRetrieveRqAuditResourceBuilder.addClassificationNodeToMetadataDocument: classification for '" + xdsTag.getName() + ": " + classification);
      
      if (classification == null) {
        stl.warn("XdsRetrieveRqAuditResourceBuilder.addClassificationNodeToMetadataDocument: metadata not found: " + xdsTag.getName());
      }
      
      Element nodeClassCode = (Element) addNodeToDocument(doc, xdsTag.getName());
      nodeClassCode.setAttribute("nodeRepresentation", classification.getNodeRepresentation());
      nodeClassCode.setAttribute("value", classification.getValue());
      nodeClassCode.setAttribute("schemas", "" + classification.getSchemas());
    }
    
    /**
     * Appends an element named after the tag, carrying one attribute of the same name that holds
     * the date's string value.
     */
    private void addDateNodeToMetadataDocument(Document doc, XdsDoc xdsDoc, XdsTagDate xdsTag, STL stl) throws SException
    {
      XdsValueDate value = (XdsValueDate) xdsTag.read(xdsDoc, true);
      stl.trace("XdsRetrieveRqAuditResourceBuilder.addDateNodeToMetadataDocument: value for '" + xdsTag.getName() + ": " + value);
      
      if (value == null) {
        stl.warn("XdsRetrieveRqAuditResourceBuilder.addDateNodeToMetadataDocument: metadata not found: " + xdsTag.getName());
      }
      
      Element nodeClassCode = (Element) addNodeToDocument(doc, xdsTag.getName());
      nodeClassCode.setAttribute(xdsTag.getName(), value.getValueStr());
    }
    
    /**
     * New elements always go directly under the document root, in call order.
     */
    private Node addNodeToDocument(Document doc, String elementName)
    {
      Element newEL = doc.createElement(elementName);
      return doc.getDocumentElement().appendChild(newEL);
    }
    
    private void addForeignNodeToDocument(Document doc, Node node, String elementName)
    {
      if (node != null)
      {
        Element newEL = doc.createElement(elementName);
        doc.getDocumentElement().appendChild(newEL);
        Node importedNode = doc.importNode(node, true);
        newEL.appendChild(importedNode);
        doc.normalizeDocument();
      }
    }
    
    private String getDocumentPatientId(XdsDoc xdsDoc, STL stl) throws SException {
      
      return (String) XdsDoc.T_PatId.read(xdsDoc, true).value();
    }
    
    
    private String getDocumentUniqueId(XdsDoc xdsDoc, STL stl) throws SException { return (String) XdsDoc.T_UniqueID.read(xdsDoc, true).value(); }
    
    
    /**
     * Scenarios are looked up in the transaction's scenario cache by the document entry id. A
     * missing or empty list raises SzenarioNotFound, which also aborts the grouping for all
     * remaining documents.
     */
    private List<Code> getDocumentSzenarios(XdsDoc xdsDoc, XdsTransactionInstance trans, STL stl) throws SException
    {
      HashMap<String, List<Code>> szenarioCache = XdsCacheUtil.getSzenarioCache(trans, XdsEVDSIntercept.this.handler().buildCfgHierarchyInfo());
      
      List<Code> szenarios = (List) szenarioCache.get(xdsDoc.getId().value());
      
      if ((szenarios == null) || (szenarios.size() == 0)) {
        throw new SException(SExceptionInfoXDS.SzenarioNotFound, "For docUUID: '" + (String) xdsDoc.getId().value() + "'", XdsEVDSIntercept.this.handler().buildCfgHierarchyInfo());
      }
      return szenarios;
    }
    
    /**
     * Returns the author that AuthorMatch reports for a match, or null when there is no match.
     * With checkEVDS false, this is the first document author.
     */
    private String getDocumentReleasedPerson(XdsSubSet subSet, XdsDoc xdsDoc, XdsTransactionInstance trans, STL stl) throws SException
    {
      String authInst = null;
      AuthorMatch am = XdsEVDSIntercept.this.checkDocAuthorMatchBPPCAuthor(subSet, xdsDoc, this.bppcParser, trans);
      
      if (am.isTrue()) {
        authInst = am.getAuthor();
      }
      return authInst;
    }
    
    
    private String getAssertionOrganizationId(XdsTransactionInstance trans, STL stl) throws SException
    {
      trans.stl().trace("getAssertionOrganizationId from assertionType: " + XdsEVDSIntercept.this.assertionType);
      SAMLAssertionContainer samlContainer = trans.assertionContainerNN();
      stl.trace("XdsEVDSIntercept.AuditEVDSCallback.getAssertionOrganizationId: \n" + samlContainer.toStringDetailed());
      WrappedSAMLAssertion samlAssertion = (WrappedSAMLAssertion) samlContainer.assertionNN(XdsEVDSIntercept.this.assertionType);
      
      String orgId = (String) SAMLAssertionReader.XSPA_ORG_ID.read(samlAssertion, true);
      return orgId;
    }
  }
  
  /**
   * Picks the author list, from the submission set when given and from the document otherwise, and
   * rejects an empty list. With checkEVDS on, it returns the first BPPC match; if none matches, it
   * returns the last non-matching result, or a fresh AuthorMatch when there are no BPPCs. With
   * checkEVDS off, it accepts the first author without comparison. Example: authors [A, B] with
   * checkEVDS off logs a warning and reports A as matched.
   */
  private AuthorMatch checkDocAuthorMatchBPPCAuthor(XdsSubSet subSet, XdsDoc doc, XdsQueryRspParser bppcParser, XdsTransactionInstance trans) throws SException
  {
    XdsValueStringList authorsDoc = null;
    
    if (subSet != null)
    {
      trans.stl().debug("having subSet while checkDocAuthorMatchBPPCAuthor - is a submit transaction - use the author of the SUB-SET to check the EVDS");
      authorsDoc = (XdsValueStringList) XdsSubSet.T_AuthorInstitution.read(subSet, true);
    } else {
      trans.stl().debug("having NO subSet while checkDocAuthorMatchBPPCAuthor - is NO submit transaction - use the author of the DOC to check the EVDS");
      authorsDoc = (XdsValueStringList) XdsDoc.T_AuthorInstitution.read(doc, true);
    }
    

    if ((authorsDoc.value() == null) || (((List) authorsDoc.value()).size() == 0)) {
      throw new SException(SExceptionInfoXDS.MissingDocumentAuthorForEVDS, trans.actHandlerExecuted().buildCfgHierarchyInfo());
    }
    
    trans.stl().trace("checkDocAuthorMatchBPPCAuthor: for doc '" + doc.getId() + "' with authors: " + authorsDoc.value());
    
    AuthorMatch found = new AuthorMatch();
    
    if (this.checkEVDS) {
      // Evaluation stops at the first BPPC whose author matches.
      for (XdsDoc bppc : bppcParser.getDocs())
      {
        found = XdsCheckAutorInSaml.checkAuthor(trans.stl(), "DOC", "EVDS BPPC", this.allowNullDisplay, this.idPrefixRplc, false, authorsDoc, bppc, null);
        if (found.isTrue()) {
          trans.stl().debug("author in doc: " + doc.getId() + " does match author in EVDS BPPC: " + bppc.getId());
          return found;
        }
      }
    }
    else
    {
      List<String> authors = (List) authorsDoc.value();
      // With checkEVDS off, anything other than exactly one author is only logged, and the first
      // author is used.
      if (authors.size() != 1) {
        trans.stl().warn("checkDocAuthorMatchBPPCAuthor: checkEVDS=false, multiple authors found for doc '" + doc.getId() + "' authors: " + authorsDoc.value() + " --> using first author");
      }
      String author = (String) authors.get(0);
      found = new AuthorMatch(true, author);
      return found;
    }
    
    return found;
  }
  
  
  /**
   * Builds an XdsDocs container from one cache lookup per retrieve item, keyed by the item's
   * document unique id and kept in request order.
   */
  private XdsDocs getXdsDocsFromCache(List<XdsRetrieveItem> retrieveItems, XdsTransactionInstance trans, STL stl) throws SException
  {
    if (trans.stl().shouldLog().debug()) {
      trans.stl().debug(this.handler().buildCfgHierarchyInfo() + " searching metadata for '" + retrieveItems.size() + "' retrieveItems in xdsQueryCache ...");
    }
    
    XdsDocs container = new XdsDocs(null);
    
    for (XdsRetrieveItem xdsRetrieveItem : retrieveItems)
    {
      String uniqueId = xdsRetrieveItem.docUid();
      if (trans.stl().shouldLog().debug()) {
        trans.stl().debug(this.handler().buildCfgHierarchyInfo() + " searching metadata for documentUniqueId '" + uniqueId + "' in xdsQueryCache ...");
      }
      
      XdsDoc cachedXdsDoc = XdsCacheUtil.docFromCache(null, trans, this.handler().buildCfgHierarchyInfo(), uniqueId, null);
      container.add(cachedXdsDoc);
    }
    
    return container;
  }
}
