/*
 * Acts as the initiating gateway for cross-community requests: it splits each incoming query,
 * retrieve or submit by action, asks the subclass which communities to address, forwards the
 * request to each one, and folds the answers into a single response on the transaction. Query and
 * retrieve fan out over a configured thread pool, with one runnable and one thread-bound log per
 * community, and are merged after all threads finish; submit walks the communities one after
 * another on the shared request body. Failures from one community are recorded as partial
 * exceptions and failed statuses where the code catches them. Each forwarded call sends a
 * responding audit from a finally block. classLoaded must run before execute, because it reads the
 * flags and resolves the thread pool the threaded paths use.
 */
package com.lanbelor.xds.handler.xca;

import com.lanbelor.cache.access.ObjectMapCacheAccess;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSTS;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.stl.STLGenUtils;
import com.lanbelor.generalpurpose.utils.thread.BaseMultiRunnable;
import com.lanbelor.generalpurpose.utils.thread.MultiRunnableContainer;
import com.lanbelor.soap.SoapMsgCreatorCallBack;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.threadpool.SusiThreadPool;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransaction;
import com.lanbelor.susi.soap.SoapRsp;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.xds.builder.XdsRegistryResponseBuilder;
import com.lanbelor.xds.builder.XdsRepositoryResponseBuilder;
import com.lanbelor.xds.handler.XdsAddHomeCommunityID;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.handler.XdsQueryHandler;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.parser.XdsQueryRqParser;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.XdsRetrieveRspParser;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsQGetAll;
import com.lanbelor.xds.parser.obj.XdsQueryFindDocs;
import com.lanbelor.xds.parser.obj.XdsQueryFindFolders;
import com.lanbelor.xds.parser.obj.XdsQueryFindSubSets;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItemRsp;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.XdsCheckUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract base whose subclasses decide routing through the findCommunities4PatID and
 * findCommunities4home methods; this class does the forwarding, merging and auditing.
 */
public abstract class XcaInitiatingBaseHandler extends XdsQueryHandler {
  /**
   * Limit passed to each MultiRunnableContainer. It starts at 10 and classLoaded overwrites it
   * from the "maxThreads" attribute, whose default is also 10.
   */
  private int maxThreads = 10;
  /**
   * When true, queryOneCommunity checks that the patient in each community's query response
   * matches the community's PID.
   */
  private boolean checkPatientID = true;
  /**
   * The initializer is true, but classLoaded replaces it with the "setPatientID" attribute, whose
   * default there is false. When set, submits rewrite patient IDs before forwarding and query
   * responses are rewritten to the requester's patient ID.
   */
  private boolean setPatientID = true;
  /**
   * Optional endpoint; a non-null value turns on filling missing home IDs in retrieve items from
   * the metadata cache, and turns off home ID insertion for query responses on the
   * localXdsRqAction path.
   */
  private WSE xdsToXcaWSE = null;
  /**
   * When true, each community's query response is checked against that community's home ID.
   */
  private boolean checkHomeCommunityID = true;
  /**
   * Required pool that runs the per-community query and retrieve threads; classLoaded throws if it
   * cannot be resolved.
   */
  private SusiThreadPool threadPool = null;
  /**
   * When true, the retrieve request and collected response documents use the qualified root name
   * with the xdsb prefix instead of an unprefixed name.
   */
  private boolean appendXdsbNamespacePrefix = false;
  
  /**
   * Runs super.classLoaded first, then fails fast if no communities configuration or no
   * XcaThreadPool exists, so execute never runs with a null pool. It then reads the remaining
   * flags, each with its own default.
   */
  @Override
  public void classLoaded() throws CodeSystemException {
    super.classLoaded();
    
    if (communities()==null)
      throw new CodeSystemException("NO 'Communities' configuration found for :"+handler().buildCfgHierarchyInfo());
        
    maxThreads = handler().getAttrValInt("maxThreads", 10);
    // Resolved through handler().filter() hierarchically, unlike xdsToXcaWSE, which is resolved on
    // handler() itself.
    threadPool = (SusiThreadPool)handler().filter().resolveHierarchical("XcaThreadPool");
    if (threadPool==null)
      throw new CodeSystemNotExistsException("NO XcaThreadPool configured for :"+handler().buildCfgHierarchyInfo());
    
    checkPatientID = handler().getAttrValBool("checkPatientID", true);
    setPatientID = handler().getAttrValBool("setPatientID", false);
    // May stay null; null leaves XDS-to-XCA bridging off in handleRetrieve and queryOneCommunity.
    xdsToXcaWSE  = (WSE)handler().resolveHierarchical("xdsToXcaWSE");
    checkHomeCommunityID = handler().getAttrValBool("checkHomeCommunityID", true);
    appendXdsbNamespacePrefix = handler().getAttrValBool("appendXdsbNamespacePrefix", false);
  }

  /**
   * find all communities for patient ID.
   * 
   * @param queryRqParser
   * @param trans
   * @param patId
   * @throws SException
   */
  public abstract List<XcaCommunityRq> findCommunities4PatID(XdsQueryRqParser queryRqParser, XdsTransactionInstance trans, String patId) throws SException;
  
  /**
   * find all communities to forward InitialXcaQueryRq (by HomeCommunity).
   * 
   * @param queryRqParser
   * @param trans
   * @throws SException
   */
  public abstract List<XcaCommunityRq> findCommunities4home(XdsQueryRqParser queryRqParser, XdsTransactionInstance trans) throws SException;  
  
  /**
   * find all communities to forward InitialXcaRetrieveRq (by HomeCommunity).
   * 
   * @param retrieveRqParser
   * @param trans
   * @throws SException
   */
  public abstract List<XcaCommunityRq> findCommunities4home(XdsRetrieveRqParser retrieveRqParser, XdsTransactionInstance trans) throws SException;
  
  /**
   * find all communities to forward InitialXcaSubmitRq (by HomeCommunity).
   * 
   * @param submitParser
   * @param trans
   * @throws SException
   */
  public abstract List<XcaCommunityRq> findCommunities4home(XdsSubmitRqParser submitParser, XdsTransactionInstance trans) throws SException; 

  /**
   * Dispatches on the incoming action, checking query, then retrieve, then submit. Any other
   * action raises the unknown stored query error with the action string.
   */
  @Override
  public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
    trans.stl().debug("start to handle XCA initiating request for action :"+trans.data().soapActionRqStr());
          
    if (trans.isQueryAction())
      return handleQuery(trans);
    else if (trans.isRetrieveAction())
      return handleRetrieve(trans);
    else if (trans.isSubmitAction())
      return handleSubmit(trans);
    else
      throw new SException(SExceptionInfoXDS.IHE_XDSUnknownStoredQuery, trans.data().soapActionRqStr(), handler().buildCfgHierarchyInfo());
  }

  /**
   * Forwards one submit to each community returned for the home IDs, in sequence and on the
   * calling thread. It collects each community's status into one registry response that becomes
   * the transaction's response. A community whose forward throws stops the loop, and the audit for
   * that community still runs.
   */
  private HandlerTerminationCondition handleSubmit(XdsTransactionInstance trans) throws SException {
    trans.stl().startPart(getClass(), "handleSubmit");
    try {
      List<XcaCommunityRq> communities;
  
      // find communities by HomeCommunity 
      communities = findCommunities4home(trans.submitRequestParser(), trans);
      // Throws the missing home community error when the lookup returned null or an empty list.
      checkCommunities4HomeNN(communities);
      
      // Gathers one status per community; createXdsRegistryErrorSoap later turns them into the
      // single response.
      XdsRegistryResponseBuilder rspBuilder = new XdsRegistryResponseBuilder();
      for (XcaCommunityRq comRq : communities) {
        List<WrappedSAMLAssertion> samls = getSamlsForWSE(trans, comRq);
        
        // add homeCommunityId 
        Element body = trans.data().soapRqBodyRootElem();
        try {
          trans.stl().debug("start to add body - SubmitObjectsRequest/RequestSlotList/Slot@homeCommunityId");
          Element submitObjectsRequest = null;
          // The body root may be SubmitObjectsRequest itself or an element that wraps it, such as
          // a provide-and-register request.
          if (body.getLocalName().contains("SubmitObjectsRequest"))
            submitObjectsRequest = body;
          else
            submitObjectsRequest = STLSoapUtil.getSingleElem("urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0", "SubmitObjectsRequest", 
                body, true, true);
          Element requestSlotList = STLSoapUtil.getSingleElem("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", 
              "RequestSlotList", submitObjectsRequest, true, false);  
          // Any existing RequestSlotList is removed, so after two communities A and B the body
          // carries only B's slot, not both.
          if (requestSlotList!=null) {
            trans.stl().trace("remove existing requestSlotList");
            submitObjectsRequest.removeChild(requestSlotList);
          }
          requestSlotList = submitObjectsRequest.getOwnerDocument().
              createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RequestSlotList");
          // The new list goes in as the first child of SubmitObjectsRequest, ahead of the registry
          // object list.
          submitObjectsRequest.insertBefore(requestSlotList, submitObjectsRequest.getFirstChild());
                  
          Element slot = submitObjectsRequest.getOwnerDocument().
              createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Slot");
          // Builds Slot name="homeCommunityId"/ValueList/Value holding the target community's ID.
          slot.setAttribute("name", "homeCommunityId");
          requestSlotList.appendChild(slot);
  
          Element valueList = submitObjectsRequest.getOwnerDocument().
              createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");          
          slot.appendChild(valueList);
          
          Element value = submitObjectsRequest.getOwnerDocument().
              createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Value");
          value.setTextContent(comRq.rspCommunityID());
          valueList.appendChild(value);
                 
        } catch (Exception e) {
          throw new SException(SExceptionInfoXDS.IHE_XDSRepositoryError, "UNABLE TO SET rs:RequestSlotList - "+e.getMessage(), 
              handler().buildCfgHierarchyInfo(), e);
        }
  
        // change patient ID
        if (setPatientID) {
          // A community without a PID leaves the body's patient IDs as they are.
          if (comRq.PID()!=null) {
            trans.stl().trace("setPatientID is true - use :"+comRq.PID());
            XdsSubmitRqQueryRspParser parser;
            try {
              // Parses the live body so changePatientID rewrites the patient IDs in place before
              // forwarding.
              parser = new XdsSubmitRqQueryRspParser(body, trans.stl());
            } catch (Exception e) {
              throw new SException(SExceptionInfoXDS.UnableToParseXdsSubmitRq, e.getMessage(), 
                  handler().buildCfgHierarchyInfo(), e);
            }
            parser.changePatientID(comRq.PID(), trans.stl());
          }
        }
        else
          trans.stl().trace("setPatientID is false");
        
        SOAPMessage rspSoap = null;
        XdsStatusParser parser = null;
                
        try {
          // The action is the community's localXdsRqAction when set. Otherwise it is the
          // cross-gateway update action for update requests and the cross-gateway provide action
          // for all other submits.
          SoapRsp rsp = trans.forwardSoapRequest(comRq.WSE(), WrappedSAMLAssertion.toElementArray(samls), 
              comRq.localXdsRqAction()!=null ? comRq.localXdsRqAction() : 
                (trans.isUpdateAction()) ? "urn:ihe:iti:2017:CrossGatewayUpdateDocumentSet" : "urn:ihe:iti:2015:CrossGatewayDocumentProvide",
              null, body, 
              new SoapMsgCreatorCallBack() {
                @Override
                public void beforeSaveChanges(SOAPMessage soap) throws SOAPException {
                  trans.stl().debug("start to add header - homeCommunityBlock/homeCommunityId");
                  SOAPHeader header = soap.getSOAPHeader();
                  header.addNamespaceDeclaration("xdr", "urn:ihe:iti:xdr:2014");
                  SOAPElement homeCommunityBlock = header.addChildElement("homeCommunityBlock", "xdr");
                  SOAPElement homeCommunityId = homeCommunityBlock.addChildElement("homeCommunityId", "xdr");
                  homeCommunityId.setTextContent(comRq.rspCommunityID());
                }
                @Override
                public void afterSaveChanges(SOAPMessage soap) throws SOAPException {
                  
                }                            
              });
          
          rspSoap = rsp.soap();
          
          // check if we need to change From Simple to Multi Response Soap (if Requestor is accepting only Simple Soap)
          trans.checkMultipartVsSimpleSoap(rsp.soap());
          
          // Status is parsed from the community's response body, and its registry errors are
          // copied to the transaction before the status is recorded.
          parser = new XdsStatusParser(trans.data().
              soapBodyRootElem(rsp.soap(), null, null), trans.stl());
          XdsHandler.addReceivedErrorsToTransaction(parser, trans);

          rspBuilder.addStatus(parser.status());
        } finally {
          // Runs even when forwarding throws; rspSoap and parser are then null, so the audit gets
          // a null response and an empty error list. Only the first SAML assertion, if any, is
          // audited.
          sendRespondingAudit(trans, comRq.WSE(), samls.size()>0 ? samls.get(0) : null, trans.stl(), 
              trans.data().soapRqMessage(), rspSoap, (parser!=null) ? parser.registryErrors() : new ArrayList<SException>(), 
              new ArrayList<SException>());
        }
      }
      
      // Multipart requests get the attachments from the built response as well; simple requests
      // get only the body root.
      SOAPMessage rsp = rspBuilder.createXdsRegistryErrorSoap(trans);
      // add the response to the transaction
      if (!trans.isMultiplartRequest())
        trans.data().createSetSoapRsp(trans.data().
            soapBodyRootElemRsp(rsp), trans.stl());
      else
        trans.data().createSetSoapRsp(trans.data().soapBodyRootElemRsp(rsp), trans.stl(), 
            trans.data().soapAttachements(rsp, trans.stl()));
    } finally {
      // Stops the log part opened at entry on every path, including exceptions.
      trans.stl().stopActPart();
    }
    
    return (HandlerTerminationCondition.CONTINUE);
  }
  
  protected WSE xdsToXcaWSE() {return (xdsToXcaWSE);}

  /**
   * Resolves home IDs and communities inside a log part, then closes it before the threaded
   * retrieval opens its own parts.
   */
  private HandlerTerminationCondition handleRetrieve(XdsTransactionInstance trans) throws SException {
    trans.stl().startPart(getClass(), "handleRetrieve");
    List<XcaCommunityRq> communities;
    try {
      trans.stl().debug("start to handle XCA initiating RETRIEVE request");
      XdsRetrieveRqParser rqParser = trans.retrieveRequestParser();
      
      // With bridging configured, each retrieve item that has no home ID gets one from the
      // metadata cache, looked up by its document unique ID.
      if (xdsToXcaWSE!=null) {
          // in case we get an incoming 'normal' XDS.b RetrieveRq, we make sure that every item has an home specified
          
          for (XdsRetrieveItem item : rqParser.items()) {
            // Null, empty and whitespace-only home IDs all count as missing; an existing value is
            // never overwritten.
            if (item.hcID()==null || item.hcID().trim().length()==0) {
              ObjectMapCacheAccess cacheProvider = trans.serviceXds().metadataCacheNN(trans.stl());
              @SuppressWarnings("unchecked")
              Map<String, Object> entry = (Map<String, Object>)cacheProvider.getNN(item.docUid());
              String home = (String)entry.get(XdsDoc.T_Home.getId());
              // A cache entry without a home value aborts the whole retrieve with a missing
              // patient context error.
              if (home==null)
                throw new InternalExternalException(new SException(SExceptionInfoXDS.MetadataValueIsNullInCacheProvider, 
                    "bridgeXdsToXca 'home' attribute not found in cache", handler().buildCfgHierarchyInfo()), 
                    SExceptionInfoXDS.MissingPatientContext);              
              trans.stl().info("add home:"+home+", to item:"+item.docUid());
              item.hcID(home);
            }
            else
              trans.stl().debug("bridgeXdsToXca is true but received home in retrieve request - do not overwrite :"+item.hcID());
          }
      }
      
      // find communities by HomeCommunity 
      communities = findCommunities4home(rqParser, trans);
      checkCommunities4HomeNN(communities);
    } finally {
      trans.stl().stopActPart();
    }
    
    retrieveFromCommunitiesThreaded(communities, trans);
    

    return (HandlerTerminationCondition.CONTINUE);
  }

  /**
   * Looks for a patient ID in the stored query, trying the find documents, get all, find folders
   * and find subsets patient parameters in that order and keeping the first non-null value. With
   * no patient ID, it routes by home IDs. With one, it routes by patient, and an empty result ends
   * the transaction with a success response.
   */
  private HandlerTerminationCondition handleQuery(XdsTransactionInstance trans) throws SException {
    trans.stl().startPart(getClass(), "handleQuery");
    XdsValueString pid = null;
    List<XcaCommunityRq> communities;
    try {
      trans.stl().debug("start to handle XCA initiating QUERY request");
      XdsQueryRqParser rqParser = trans.queryRequestParser();
        
      checkQuerySupported(rqParser, trans.stl());
  
      pid = XdsQueryFindDocs.T_PatId.read(rqParser.getQueryRq().getQuery(), false);
      if (pid==null||pid.value()==null)
        pid = XdsQGetAll.T_PatId.read(rqParser.getQueryRq().getQuery(), false);
      if (pid==null||pid.value()==null)
        pid = XdsQueryFindFolders.T_PatId.read(rqParser.getQueryRq().getQuery(), false);
      if (pid==null||pid.value()==null)
        pid = XdsQueryFindSubSets.T_PatId.read(rqParser.getQueryRq().getQuery(), false);
        
      if (pid==null || pid.value()==null) {
        trans.stl().debug("HOME_ID QUERY - start to findCommunities4home");
        // find communities by HomeCommunity 
        communities = findCommunities4home(rqParser, trans);
        checkCommunities4HomeNN(communities);
      }
      else {
        trans.stl().debug("PAT_ID QUERY - start to findCommunities4PatID :"+pid);
        communities = findCommunities4PatID(rqParser, trans, (String)pid.value());
        if (communities==null || communities.size()==0) {
          trans.stl().debug("no communities returned from findCommunities4PatID :"+pid+" - return success response");
          // An empty but successful registry response is set directly, and
          // STOP_TRANSACTION_EXCUTE_FINALIZE skips the remaining handlers.
          trans.data().createSetSoapRsp((new XdsRegistryResponseBuilder()).
              createXdsRegistrySuccessElem(trans), trans.stl());
          return (HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE);
        }   
      }
    } finally {
      trans.stl().stopActPart();
    }
    
    // A single community that carries a returnCondition is a signal from the subclass; that
    // condition is returned and no community is queried.
    if (communities.size()==1 && communities.get(0).returnCondition()!=null) {
      trans.stl().debug("received HandlerTerminationCondition - return '"+communities.get(0).returnCondition());
      return communities.get(0).returnCondition();
    }
    
    trans.stl().debug("having '"+communities.size()+"' communities to query");
    // pid is passed on so each thread can rewrite response patient IDs back to the requester's ID
    // when setPatientID is on.
    queryCommunitiesThreaded(communities, trans, pid);
    
    return (HandlerTerminationCondition.CONTINUE);
  }

  
  /**
   * check that communities are neither null nor empty.
   * 
   * @param communities
   * @throws SException
   */
  private void checkCommunities4HomeNN(List<XcaCommunityRq> communities) throws SException {
    // Accepts only a non-null, non-empty list; anything else raises the missing home community
    // error.
    if (communities!=null && communities.size()!=0)
      return;
    
    throw new SException(SExceptionInfoXDS.IHE_XDSMissingHomeCommunityId, "received NO communities from findCommunities4home", handler().buildCfgHierarchyInfo());
  }

  /**
   * process multiple queries to different Communities.
   * 
   * @param communities
   * @param trans
   * @param queryRqPid
   * @throws SException
   */
  private void queryCommunitiesThreaded(List<XcaCommunityRq> communities, XdsTransactionInstance trans,
      XdsValueString queryRqPid) throws SException {
    
    // The request body is serialized once; each thread parses its own copy from these bytes, so
    // per-community PID changes never touch the shared DOM or each other.
    trans.stl().startPart(getClass(), "serializeRqElement");
    ByteBuffer xmlRq = trans.data().serializeElement(trans.data().soapRqBodyRootElem());
    trans.stl().stopActPart();
    
    // At most maxThreads runnables run at once on the configured pool.
    MultiRunnableContainer<Object, XcaQueryResponse> threadContainer = new MultiRunnableContainer<Object, XcaQueryResponse>(
        "XcaQuery", maxThreads, trans.stl(), threadPool.getPool());
    
    for (XcaCommunityRq crq : communities) {
      // Threads and their logs are named by community name, or by community ID when no name is
      // set.
      String threadName = (crq.rspCommunityName()!=null) ? crq.rspCommunityName() : crq.rspCommunityID(); 
      final STL stlThread = trans.stl().stlForThread("XcaQuery4", threadName);
      threadContainer.add(new BaseMultiRunnable<Object, XcaQueryResponse>(threadName, 
          null, (STLGenUtils)stlThread) {
        
        @Override
        public XcaQueryResponse exec(Object notUsed) throws Throwable {
          try {
            return (queryOneCommunity(crq, trans, xmlRq, (STLSoap)stlThread, queryRqPid));
          } finally {
            // Each thread's log is committed in finally, whether the query returned, returned an
            // error or threw.
            stlThread.commit();
          }
        }        
      });
    }
    
    try {
      // Blocks until every community thread finishes; a failure of the wait itself aborts the
      // query as a threaded processing error.
      threadContainer.waitForAll();
    } catch (Throwable e) {
      throw new SException(SExceptionInfoSTS.UnableToPerformThreadedProcessing,
          e.getMessage(), handler().buildCfgHierarchyInfo(), e);
    }

    trans.stl().startPart(getClass(), "mergeParsers");
    // Empty parser that accumulates every successful community's results through merge.
    XdsSubmitRqQueryRspParser newParser = new XdsSubmitRqQueryRspParser(trans.stl());
    XdsRegistryResponseBuilder responseBuilder = new XdsRegistryResponseBuilder();
    
    // There are three cases for each thread. A thrown error adds a Failed status and a partial
    // exception, wrapping non-SException errors. An error response adds only a Failed status,
    // since queryOneCommunity already recorded the partial exception. A success adds its parsed
    // status and merges its results.
    for (Iterator<BaseMultiRunnable<Object, XcaQueryResponse>> iterator = threadContainer.iterator(); iterator.hasNext(); ) {
      BaseMultiRunnable<Object, XcaQueryResponse> th = iterator.next();
      if (th.getError()!=null) {
        trans.stl().notice("query to community - "+th.getThName()+" failed with error - "+
            th.getError().getMessage());
        
        responseBuilder.addStatus(XdsStatusParser.XdsRspStatus.Failed);
        if (th.getError() instanceof SException) 
          trans.addPartialException(((SException)(th.getError())));    
        else
          trans.addPartialException(new SException(SExceptionInfoXDS.UnexpectedErrorWhilePerformingXCAQuery, th.getError().getMessage(), 
              handler().buildCfgHierarchyInfo(), th.getError())); 
        
        continue;
      }
      else if (th.getRsp().error!=null) {
        responseBuilder.addStatus(XdsStatusParser.XdsRspStatus.Failed);
        
        trans.stl().notice("query to community - "+th.getThName()+" failed with error - "+
            th.getRsp().error.toString());
        continue;
      }

      responseBuilder.addStatus(th.getRsp().parser.status().status());
      newParser.merge(th.getRsp().parser);
    }
    
    trans.stl().info("Complete result for ALL communities - "+newParser.toShortString());
    trans.stl().stopActPart();

    // The merged response becomes the transaction's response, and both exception lists are then
    // cleared so errors gathered from the communities do not remain on the transaction after the
    // response is set.
    trans.data().soapRspMessage(responseBuilder.createQueryResponse(newParser, trans));
    trans.exceptions().clear();
    trans.partialExceptions().clear();
  }
  
  /**
   * Result of one community query holding either a parser or an error; each constructor sets
   * exactly one of them.
   */
  static class XcaQueryResponse {    
    private XdsQueryRspParser parser = null;
    private SException error = null;
    
    public XcaQueryResponse(SException error) {
      this.error = error;
    }

    public XcaQueryResponse(XdsQueryRspParser parser) {
      this.parser = parser;
    }
  }

  /**
   * Runs on a worker thread for one community. It reparses the serialized request, substitutes the
   * community PID and sends the query with that WSE's security tokens. It then adjusts and checks
   * the parsed response and audits the exchange in finally.
   */
  private XcaQueryResponse queryOneCommunity(XcaCommunityRq crq, XdsTransactionInstance trans, 
      ByteBuffer xmlRq, STLSoap stl4Thread, XdsValueString queryRqPid) throws SException { 
    
    // clone RqElm and set PatientID from Affinity Domain
    trans.stl().startPart(getClass(), "cloneXdsQuery");
    // A fresh DOM built from the shared bytes, private to this thread.
    Element newRq = trans.data().readXml(xmlRq).getDocumentElement();
    try {
      if (crq.PID()!=null) {
        trans.stl().debug("set new PID to query :'"+crq.PID()+"'");
        XdsQueryRqParser parser = new XdsQueryRqParser(newRq, stl4Thread);
        // The PID is wrapped in single quotes as a stored query value, so "abc" is set as "'abc'".
        parser.setPatientID("'"+crq.PID()+"'", stl4Thread);
      }
      else
        trans.stl().trace("NO PID related query");
    } catch (Exception e1) {
      throw new SException(SExceptionInfoXDS.UnableToGetPatientIDFromStoredQRq, e1.getMessage(), handler().buildCfgHierarchyInfo(), e1);
    }
    trans.stl().stopActPart();    
  
    List<SException> errors = new ArrayList<SException>();  
    SOAPMessage soapRq = null;
    SOAPMessage soapRsp = null;
    List<WrappedSAMLAssertion> samls = getSamlsForWSE(trans, crq);
        
    // Username tokens for the WSE are appended to the SAML assertions; when there are no
    // assertions, ArrayUtils.addAll with a null first array yields just the username tokens.
    Element[] userTokens = SusiSoapSecurityTransaction.usernameTokens4WSE(crq.WSE(), trans);
    Element[] securityTokens = ArrayUtils.addAll((samls.size()>0) ? WrappedSAMLAssertion.toElementArray(samls) : null, 
        userTokens);
      
    try {
      SusiSoapClient soapClient = new SusiSoapClient(crq.WSE(), securityTokens, stl4Thread, trans.data());
      
      try {
        // The default action is CrossGatewayQuery; the unavailable community info is passed for
        // send failures.
        soapRsp = soapClient.
            processSoap(newRq, 
              (crq.localXdsRqAction()!=null) ? crq.localXdsRqAction() : "urn:ihe:iti:2007:CrossGatewayQuery",
              SExceptionInfoXDS.IHE_XDSUnavailableCommunity).soap();
      
        // check if we need to change From Simple to Multi Response Soap (if Requestor is accepting only Simple Soap)
        trans.checkMultipartVsSimpleSoap(soapRsp);
        
        // The sent message is kept for the audit in both the success and failure paths.
        soapRq = soapClient.lastRq();
      } catch (SException e) {
        soapRq = soapClient.lastRq();
        
        stl4Thread.warn("XCA query to community '"+crq.rspCommunityID()+" - "+crq.rspCommunityName()+
            "', WSE '"+crq.WSE().url()+"' failed with error :"+e.getMessage());  
        e.suppressErrorCallBack(true);
        
        // in case the SOAP request could not be processed replace with a new IHE_XDSUnavailableCommunity SException
        if (e.getInfo().getCode().equals(SExceptionInfoSoap.UnableToProcessSoapRq.getCode())) {
          e.log(stl4Thread);
          SException ce = new SException(SExceptionInfoXDS.IHE_XDSUnavailableCommunity, 
              crq.rspCommunityID()+" '"+crq.rspCommunityName()+"' "+crq.WSE().url()
              , handler().buildCfgHierarchyInfo());
          ce.suppressErrorCallBack(true);
          trans.addPartialException(ce, stl4Thread);       
          errors.add(ce);
        }
        else {
          trans.addPartialException(e, stl4Thread);
          errors.add(e);
        }
        
        // The wrapped error is always the caught exception, even when the unavailable community
        // error was recorded instead.
        return (new XcaQueryResponse(e));
      }
      
      // The response body must be an ebXML AdhocQueryResponse.
      XdsQueryRspParser modelParser = trans.newQueryRspParser((Element)trans.data().
          soapBodyRootElem(soapRsp, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryResponse")); 
      
      // add communityID
      if (crq.localXdsRqAction()!=null && xdsToXcaWSE==null) {
        trans.stl().debug("crq.localXdsRqAction is set to :" +crq.localXdsRqAction()+" and xdsToXcaWSE is NULL - set crq.rspCommunityID :"+crq.rspCommunityID());
        XdsAddHomeCommunityID.addHomeCommunityID(modelParser, crq.rspCommunityID(), trans);
      }
      
      // The per-endpoint setHCID attribute is read only for WSEImpl endpoints; any other WSE
      // counts as false.
      boolean setHCID = (crq.WSE() instanceof WSEImpl) ? 
          ((WSEImpl)crq.WSE()).getAttrValBool("setHCID") : false;
      
      if (setHCID) {
        trans.stl().debug("setHCID for wse :"+crq.WSE()+" and wse is NULL - set crq.rspCommunityID :"+crq.rspCommunityID());
        XdsAddHomeCommunityID.addHomeCommunityID(modelParser, crq.rspCommunityID(), trans);
      }
      
      if (trans.stl().shouldLog().debug())
        trans.stl().debug("Result for community - "+crq.rspCommunityID()+" - "+modelParser.toShortString());
      
      // Registry errors returned by the community go to the transaction and to this call's audit
      // error list.
      trans.exceptions().addAll(modelParser.status().
          registryErrors());
      errors.addAll(modelParser.status().registryErrors());
      
      String hcIDLog = crq.rspCommunityID()+" '"+crq.rspCommunityName()+"'";
      
      // The response patient is compared with the community PID, which may be null for home-routed
      // queries.
      if (checkPatientID)
        XdsCheckUtil.checkQueryRspPatMatchesRqPat(modelParser, crq.PID(), 
            trans, stl4Thread, hcIDLog);
      else
        trans.stl().trace("checkPatientID is false");
      
      // Rewriting needs the PID from the original request; home-based queries carry none and are
      // left unchanged.
      if (setPatientID) {
        if (queryRqPid!=null && queryRqPid.value()!=null)
          modelParser.changePatientID((String)queryRqPid.value(), trans.stl());
        else
          trans.stl().trace("setPatientID is true but NON XDS PID query received - do not set PID");
      }
      else
        trans.stl().trace("setPatientID is false");
      
      if (checkHomeCommunityID)
        XdsCheckUtil.checkHome(modelParser, trans, true, hcIDLog, 
            crq.rspCommunityID(), false);
      else
        trans.stl().trace("checkHomeCommunityID is false");
      
      return (new XcaQueryResponse(modelParser));
    } catch (SException e) {
      trans.exceptions().add(e);
      errors.add(e);
      throw e;
    } finally {
      // Audits every attempt, including failed ones, with the first SAML assertion or null.
      sendRespondingAudit(trans, crq.WSE(), samls.size()>0 ? samls.get(0) : null, 
          stl4Thread, soapRq, soapRsp, errors, new ArrayList<SException>());
    } 
  }
  
  
  /**
   * Result of one community retrieve holding either a parser with its attachments or an error; the
   * error form starts with an empty attachment list.
   */
  static final class RetrieveResponse {
    private XdsRetrieveRspParser parser = null;
    private SException error = null;
    private List<SoapAttachment> attachments = null;

    public RetrieveResponse(SException error) {
      this.error = error;
      attachments = new ArrayList<SoapAttachment>();
    }
    /**
     * The given attachment list is stored as passed.
     */
    public RetrieveResponse(XdsRetrieveRspParser parser, List<SoapAttachment> attachents) throws SException {
      this.parser = parser;
      this.attachments = attachents;
    }
  }
  
  /**
   * process multiple retrieves from different Communities threaded.
   * 
   * @param communities List of communities to retrieve from.
   * @param trans Session instance
   * @throws SException
   */
  private void retrieveFromCommunitiesThreaded(List<XcaCommunityRq> communities, XdsTransactionInstance trans) throws SException {
    // Runs one retrieve per community on the pool and waits for all of them. It then builds one
    // RetrieveDocumentSetResponse holding every successful community's document responses,
    // registry responses and attachments, and sets it as the transaction's response.
    MultiRunnableContainer<Object, RetrieveResponse> threadContainer = new MultiRunnableContainer<Object, RetrieveResponse>(
        "XcaRetrieve", maxThreads, trans.stl(), threadPool.getPool());
    
    trans.stl().info("having '"+communities.size()+"' communities to retrieve documents");
    
    boolean xcaI = false;
    
    for (XcaCommunityRq crq : communities) {
      if (crq.xdsIStudies()!=null)
        xcaI = true;
      
      final String hcid = crq.rspCommunityID();
      String threadName = (crq.rspCommunityName()!=null) ? crq.rspCommunityName() : crq.rspCommunityID(); 
      final STLSoap stlThread = trans.stl().stlForThread("XcaRetrieve4", threadName);
      // The runnable is named by the community ID, which getThName reports in failure logs; the
      // log uses the display name.
      threadContainer.add(new BaseMultiRunnable<Object, RetrieveResponse>(hcid, 
          null, stlThread) {
        
        @Override
        public RetrieveResponse exec(Object notUsed) throws Throwable {
          try {
            return (retrieveFromOneCommunity(crq, trans, stlThread));
          } finally {
            stlThread.commit();
          }
        }
        
      });
    }
    
    try {
      threadContainer.waitForAll();
    } catch (Throwable e) {
      throw new SException(SExceptionInfoSTS.UnableToPerformThreadedProcessing,
          e.getMessage(), handler().buildCfgHierarchyInfo(), e);
    }

    Document doc = null;
    XdsRepositoryResponseBuilder builder = new XdsRepositoryResponseBuilder();

    List<SoapAttachment> listAttachs = new ArrayList<SoapAttachment>();
    
    trans.stl().startPart(getClass(), "createCollectedResponse");
    try {
      // The collected response root uses the XDS.b namespace, with the xdsb prefix only when
      // appendXdsbNamespacePrefix is set.
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation()
          .createDocument("urn:ihe:iti:xds-b:2007", (appendXdsbNamespacePrefix)?"xdsb:RetrieveDocumentSetResponse"
                                                                               :"RetrieveDocumentSetResponse", null);
    } catch (Exception e) {
      throw new SException(SExceptionInfo.UnexpectedError, e.getMessage(), handler().buildCfgHierarchyInfo(),
          e);
    }
    
    for (Iterator<BaseMultiRunnable<Object, RetrieveResponse>> iterator = threadContainer.iterator(); iterator.hasNext(); ) {
      BaseMultiRunnable<Object, RetrieveResponse> th = iterator.next();
      // Thrown errors become partial exceptions, wrapping non-SException errors; error responses
      // were already recorded in their own thread, so they are only logged. Both are skipped.
      if (th.getError()!=null) {
        trans.stl().notice("retrieve from community - "+th.getThName()+" failed with error - "+
            th.getError().getMessage());
        if (th.getError() instanceof SException) 
          trans.addPartialException(((SException)(th.getError())));    
        else
          trans.addPartialException(new SException(SExceptionInfoXDS.UnexpectedErrorWhilePerformingXCARetrieve, th.getError().getMessage(), 
              handler().buildCfgHierarchyInfo(), th.getError())); 
        continue;
      }
      else if (th.getRsp().error!=null) {
        trans.stl().notice("retrieve to community - "+th.getThName()+" failed with error - "+
            th.getRsp().error.toString());
        continue;
      }
      
      if (trans.stl().shouldLog().debug())
        trans.stl().debug("Result for community - "+th.getThName()+" - "+th.getRsp().parser.status().toString());
      
      /** each BaseMultiRunnable contains - ONE <RetrieveDocumentSetResponse> **/
      for (XdsRetrieveItemRsp item :  th.getRsp().parser.items()) {
        builder.hasSuccess();
        Node newN = doc.importNode(item.xmlRef(), true);
        doc.getDocumentElement().appendChild(newN);
      }
      // Adds this community's registry response, taken from its response body root, to the
      // collected root.
      builder.addRegistryResponse((Element)doc.getDocumentElement(),
          th.getRsp().parser.getBodyRootElem(), trans.stl());
      
      // Attachments are appended in the same order as the documents, so two communities with two
      // and three documents give five attachments.
      listAttachs.addAll(th.getRsp().attachments);
    }
    // The registry error list is added once, after every community has been merged.
    builder.addRegistryErrorList((Element)doc.getDocumentElement(), trans);
    
    // Both exception lists are marked handled after the error list has been added to the response.
    trans.exceptionsHandled(true);
    trans.partialExceptionsHandled(true);
    
 
    trans.data().createSetSoapRsp(doc.getDocumentElement(), trans.stl(), listAttachs);

    trans.stl().stopActPart();
  }

  /**
   * Runs on a worker thread. It builds a fresh retrieve request with only this community's items,
   * sends it as multipart, parses the response and turns inline document data into attachments
   * when none came back. It audits the exchange in finally.
   */
  private RetrieveResponse retrieveFromOneCommunity(XcaCommunityRq crq, 
      XdsTransactionInstance trans, STLSoap stl4Thread) throws SException {
    
    List<SException> errors = new ArrayList<SException>();
    SOAPMessage soapRq = null;
    SOAPMessage soapRsp = null;
    List<WrappedSAMLAssertion> samls = getSamlsForWSE(trans, crq);   
    
    try {
      // build the retrieve request for this community
      boolean imaging = trans.data().soapActionRqStr().contains("Imaging");
      Document doc = null;
      try {
        
        // Imaging uses the XDS-I namespace and RetrieveImagingDocumentSetRequest; otherwise the
        // XDS.b name is used, prefixed only when appendXdsbNamespacePrefix is set.
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation()
            .createDocument((imaging) ? "urn:ihe:rad:xdsi-b:2009" : "urn:ihe:iti:xds-b:2007", 
                (imaging) ? "RetrieveImagingDocumentSetRequest" :  
                   (appendXdsbNamespacePrefix)?"xdsb:RetrieveDocumentSetRequest"
                                              :"RetrieveDocumentSetRequest", null);
      } catch (Exception e) {
        throw new SException(SExceptionInfoXDS.UnexpectedError, e.getMessage(), handler().buildCfgHierarchyInfo(),
            e);
      }
      
      // Imaging copies this community's study elements and, when present, the transfer syntax
      // element; other retrieves copy the community's retrieve items.
      if (imaging) {
        for (XdsIStudyItem study :  crq.xdsIStudies()) {
          Node newN = doc.importNode(study.xmlRef(), true);
          doc.getDocumentElement().appendChild(newN);
        }
        if (crq.xdsiTsx()!=null)
          doc.getDocumentElement().appendChild(doc.importNode(crq.xdsiTsx(), true));
      }
      else {
        for (XdsRetrieveItem item :  crq.retrieveItems()) {
          Node newN = doc.importNode(item.xmlRef(), true);
          doc.getDocumentElement().appendChild(newN);
        }
      }
      
      Element[] userTokens = SusiSoapSecurityTransaction.usernameTokens4WSE(crq.WSE(), trans);
      Element[] securityTokens = ArrayUtils.addAll((samls.size()>0) ? WrappedSAMLAssertion.toElementArray(samls) : null, 
          userTokens);
      
      SusiSoapClient soapClient = new SusiSoapClient(crq.WSE(), securityTokens, stl4Thread, trans.data());
      
      // The community's localXdsRqAction wins; otherwise the imaging or plain cross-gateway
      // retrieve action is used.
      String retrieveAction = (crq.localXdsRqAction()!=null) ? crq.localXdsRqAction() : 
            ((imaging) ? "urn:ihe:rad:2011:CrossGatewayRetrieveImagingDocumentSet" :
              "urn:ihe:iti:2007:CrossGatewayRetrieve");
      
      // Sent as multipart with no outgoing attachments, so documents can come back as MIME parts.
      soapRsp =  soapClient.processSoapMultipart(doc.getDocumentElement(), retrieveAction, 
          new ArrayList<SoapAttachment>()).soap();
      soapRq = soapClient.lastRq();

      Element body = null;
      try {
        body = soapRsp.getSOAPBody();
      } catch (SOAPException e) {
        throw new SException(SExceptionInfoXDS.UnexpectedError, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
      }
      
      XdsRetrieveRspParser parser = new XdsRetrieveRspParser(body, trans.stl());
      // With a local action, this community's home ID is written into the parsed document
      // responses.
      if (crq.localXdsRqAction()!=null) {
        trans.stl().debug("crq.localXdsRqAction is set to :" +crq.localXdsRqAction()+" set crq.rspCommunityID :"+crq.rspCommunityID());
        XdsAddHomeCommunityID.addHomeCommunityID(parser, crq.rspCommunityID(), trans);
      }
      
      // When the response has no MIME attachments, one attachment is built per document response
      // from its inline data, with its MIME type and document unique ID.
      List<SoapAttachment> attachments = trans.data().soapAttachements(soapRsp, trans.stl());
      if (attachments==null || attachments.isEmpty()) {
        attachments = new ArrayList<SoapAttachment>();
        List<XdsRetrieveItemRsp> retrieveItems = parser.items();
        if (retrieveItems==null || retrieveItems.isEmpty()) {
          new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "No document data found in response!");
        }
        for (XdsRetrieveItemRsp retrieveItem: retrieveItems) {
          // Document responses without inline data are skipped and get no attachment.
          if (retrieveItem.getAttachment()==null) {
            new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "No base64 data found in response!");
            continue;
          }
          DataSource dataSource = new ByteArrayDataSource(retrieveItem.getAttachment(), retrieveItem.mimeType());
          DataHandler dataHandler = new DataHandler(dataSource);
          attachments.add(new SoapAttachment(dataHandler, retrieveItem.mimeType(), retrieveItem.docUid()));
        }
      }
      
      RetrieveResponse response = new RetrieveResponse(parser, attachments); 
      // The response's registry errors become the audit error list and are also copied to the
      // transaction.
      errors = response.parser.status().registryErrors();
      XdsHandler.addReceivedErrorsToTransaction(response.parser.status(), trans);
      return response;
    } catch (SException e) {
      stl4Thread.warn("XCA retrieve from community '"+crq.rspCommunityID()+" - "+crq.rspCommunityName()+
          "', WSE '"+crq.WSE().url()+"' failed with error :"+e.getMessage());
      e.suppressErrorCallBack(true);
      
      // in case the SOAP request could not be processed replace with a new IHE_XDSUnavailableCommunity SException
      if (e.getInfo().getCode().equals(SExceptionInfoSoap.UnableToProcessSoapRq.getCode())) {
        e.log(stl4Thread);
        SException ce = new SException(SExceptionInfoXDS.IHE_XDSUnavailableCommunity, 
            crq.rspCommunityID()+" '"+crq.rspCommunityName()+"' "+crq.WSE().url()
            , handler().buildCfgHierarchyInfo());
        ce.suppressErrorCallBack(true);
        trans.addPartialException(ce, stl4Thread);
        errors.add(e);
      }
      else {
        trans.addPartialException(e, stl4Thread);
        errors.add(e);
      }
      return (new RetrieveResponse(e));
    } 
    finally {
      // Audits the attempt whether or not it succeeded; soapRq and soapRsp stay null if sending
      // never completed.
      sendRespondingAudit(trans, crq.WSE(), samls.size()>0 ? samls.get(0) : null, 
          stl4Thread, soapRq, soapRsp, errors, new ArrayList<SException>());
    }
  }

  /**
   * collect the SAML assertions to use for the community's WSE.
   * 
   * @param trans
   * @param crq
   * @throws SException
   */
  private List<WrappedSAMLAssertion> getSamlsForWSE(XdsTransactionInstance trans, XcaCommunityRq crq)
      throws SException {
    // Uses the assertions configured for the community's WSE. The community's own SAML is added
    // only when there are none. The result is never null, but may be empty.
    List<WrappedSAMLAssertion> samls = null;
    samls = SusiSoapSecurityTransaction.assertions4WSE(crq.WSE(), trans);
    if (samls==null)
      samls = new ArrayList<WrappedSAMLAssertion>();
    
    if (samls.size()==0 && crq.SAML()!=null)
      samls.add(crq.SAML());
    
    // assertionElement is called while holding the transaction's lock, so community threads
    // sharing one transaction run it one at a time.
    for (WrappedSAMLAssertion wa : samls)
      synchronized (trans) {
        wa.assertionElement();
      }
    
    return samls;
  }
}
