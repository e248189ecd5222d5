/*
 * Runs an XCA initiating stored query by sending one cross-gateway query per community assertion
 * to that community's endpoint, with the query's patient ID replaced by the one read from the
 * assertion. With a single assertion, the community's raw SOAP response is passed on after its
 * action, content type and message ID are rewritten. With several, the queries run on a thread
 * pool and their parsed results are merged into one registry query response. classLoaded must have
 * read the configuration (patient-ID attribute, thread pool, check flags) before execute is
 * called. An audit is sent for every community query, whether it succeeded or failed.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSTS;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.stl.STLGenUtils;
import com.lanbelor.generalpurpose.utils.thread.BaseMultiRunnable;
import com.lanbelor.generalpurpose.utils.thread.MultiRunnableContainer;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.threadpool.SusiThreadPool;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransaction;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.builder.XdsRegistryResponseBuilder;
import com.lanbelor.xds.parser.XdsQueryRqParser;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.XdsCheckUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Element;

public class XcaQueryHandlerInitiating extends XdsQueryHandler {
	/**
	 * Its value names the SAML attribute that holds the community-specific patient ID; classLoaded
	 * throws if it is not configured.
	 */
	private CodeObject treatmentAssertionPatIdAttribute = null;
	/**
	 * Upper bound handed to the MultiRunnableContainer for parallel community queries; the
	 * "maxThreads" attribute replaces the default of 10.
	 */
	private int maxThreads = 10;
	private boolean checkPatientID = true;
	private boolean checkHomeCommunityID = true;
	private SusiThreadPool threadPool = null;
	/**
	 * When true, an empty assertion list produces a registry success response; when false, it
	 * produces a DocumentQueryDenied error.
	 */
	private boolean ignoreNoTreatmentAssertion = false;

	/**
	 * Initializes the handler from its configuration - the treatmentAssertionPatIdAttribute, the XcaThreadPool and the check flags
	 * are read; missing required configuration leads to an exception.
	 */
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		if (communities() == null) throw new CodeSystemException("NO 'Communities' configuration found for :" + handler().buildCfgHierarchyInfo());
		treatmentAssertionPatIdAttribute = handler().filter().resolveHierarchical("treatmentAssertionPatIdAttribute");
		if (treatmentAssertionPatIdAttribute == null) throw new CodeSystemException("NO 'treatmentAssertionPatIdAttribute' (resolveHierarchical) found in :" + 
			handler().buildCfgHierarchyInfo());
		maxThreads = handler().getAttrValInt("maxThreads", 10);
	  // The object resolved for "XcaThreadPool" must be a SusiThreadPool; this cast and the null
	  // check below enforce that.
	  threadPool = (SusiThreadPool) handler().filter().resolveHierarchical("XcaThreadPool");
		if (threadPool == null) throw new CodeSystemNotExistsException("NO XcaThreadPool configured for :" + handler().buildCfgHierarchyInfo());
		checkPatientID = handler().getAttrValBool("checkPatientID", true);
		checkHomeCommunityID = handler().getAttrValBool("checkHomeCommunityID", true);
		ignoreNoTreatmentAssertion = handler().getAttrValBool("ignoreNoTreatmentAssertion", false);
	}

	/**
	 * Parses the received query message, checks that the query is supported and then queries the other communities
	 * using the community assertions of the transaction.
	 */
	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
		trans.stl().debug("start to handle XCA initiating query");
		XdsQueryRqParser rqPraser = trans.queryRequestParser(); //will parse
		// Unsupported queries are rejected here, before any community is contacted.
		checkQuerySupported(rqPraser, trans.stl());
		List<WrappedSAMLAssertion> communityAssertions = communityAssertionsFromTransactionData(trans);
		trans.stl().debug("received '" + communityAssertions.size() + "' communityAssertions from TransactionDataCache");
		return queryCommunities(communityAssertions, trans);
	}

	/**
	 * Performs the actual queries to the communities - in case multiple community assertions are present the queries are
	 * executed in parallel - if only one community is to be queried the current thread is used for the community query.
	 * 
	 * @param communityAssertions - List of communityAssertions received from the STS
	 * @param trans - the current XdsTransactionInstance
	 * @return - HandlerTerminationCondition CONTINUE, HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE or the error termination condition of the handler stack
	 * @throws SException - thrown in case of any exception encountered while performing the queries 
	 */
	protected HandlerTerminationCondition queryCommunities(List<WrappedSAMLAssertion> communityAssertions, XdsTransactionInstance trans) throws SException {
		trans.stl().startPart(getClass(), "queryCommunities");
		try {
			trans.stl().info("having '" + communityAssertions.size() + "' communities to query via XCA");
			// With no assertions there is no community to ask, so the handler ends here either
			// way.
			if (communityAssertions.size() == 0) {
			  // -- no treatment assertions received - either return a success response or a query denied error
				if (ignoreNoTreatmentAssertion) {
					// STOP_TRANSACTION_EXCUTE_FINALIZE is returned instead of CONTINUE, so the log
					// text says the A2R2 audit is skipped.
					trans.stl().info("did NOT receive any treatmentAssertions from STS - return XDS regitsry success response - return HandlerTerminationConditio.STOP_TRANSACTION_EXCUTE_FINALIZE => skip A2R2 audit");
					trans.data().createSetSoapRsp(new XdsRegistryResponseBuilder().createXdsRegistrySuccessElem(trans), trans.stl());
					return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;					
				}
				SException se = new SException(SExceptionInfoXDS.DocumentQueryDenied, "NO treatment assertions returned from ETS", handler().buildCfgHierarchyInfo());
	    	se.suppressErrorCallBack(true);
				throw se;
			}
			// Two or more assertions take the threaded path; exactly one is handled on the
			// caller's thread and needs no merge.
			if (communityAssertions.size()>1) {
				trans.stl().debug("having multiple '" + communityAssertions.size() + "' community assertions - perform threaded query");
				queryCommunitiesThreaded(communityAssertions, trans);
			} else { // only one assertion present - use current thread for performing query and no need to merge response
				SOAPMessage crossGatewayQueryResponse;
				trans.stl().startPart(getClass(), "serializeRqElement");
				// The request body is serialized once; queryOneCommunity parses a fresh DOM from
				// this buffer, so setting the patient ID never changes the original request.
				ByteBuffer xmlRq = trans.data().serializeElement(trans.data().soapRqBodyRootElem());
				trans.stl().stopActPart();
				// Passing true makes queryOneCommunity return the unparsed SOAP response. Only a
				// failure of the SOAP call itself comes back as rsp.error; errors before the call
				// are thrown.
				QueryResponse rsp = queryOneCommunity(true, communityAssertions.get(0), trans, xmlRq, trans.stl());
				if (rsp.error != null) {
					trans.stl().notice("did only query one community and did not receive any result - return registry error response");
					// The response message is cleared before control passes to the handler stack's
					// error termination condition.
					trans.data().soapRspMessage(null);
					return trans.transaction().handlerStack().errorTerminationCondition();
				}
				crossGatewayQueryResponse = rsp.getSoapResponse();
				String messageID=trans.data().soapRqContent().getMsgID();
				trans.stl().debug("modify SOAP response soapAction: " +"urn:ihe:iti:2007:RegistryStoredQueryResponse");
				trans.stl().debug("modify SOAP response messageID: " +messageID);
				try {
					// Only the quoted action value in Content-Type is rewritten, e.g.
					// action="urn:ihe:iti:2007:CrossGatewayQueryResponse" becomes
					// action="urn:ihe:iti:2007:RegistryStoredQueryResponse"; a header without that
					// exact text stays unchanged.
					crossGatewayQueryResponse.getMimeHeaders().setHeader("Content-Type",crossGatewayQueryResponse.getMimeHeaders().getHeader("Content-Type")[0]
							.replace("\"urn:ihe:iti:2007:CrossGatewayQueryResponse\"","\"urn:ihe:iti:2007:RegistryStoredQueryResponse\""));
					
					// The WS-Addressing Action and MessageID are overwritten so the relayed
					// response carries the registry action and the message ID of the incoming
					// request. A missing header or element raises an exception, which the catch
					// below wraps.
					crossGatewayQueryResponse.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing","Action").item(0).setTextContent("urn:ihe:iti:2007:RegistryStoredQueryResponse");
					crossGatewayQueryResponse.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing","MessageID").item(0).setTextContent(messageID);
					trans.stl().debug("modified SOAPHeader");
				} catch (Exception e) {
					e.printStackTrace();
					throw new SException(SExceptionInfoSoap.UnexpectedErrorWhileHandlingSoapMessage, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
				}
				trans.data().soapRspMessage(crossGatewayQueryResponse);
				// Exceptions gathered for this transaction are discarded because a community
				// response was obtained and is returned as the result.
				trans.data().setIsSoapSerializationToOutputStream(true);
				trans.exceptions().clear();
				trans.partialExceptions().clear();
			}
			
		} finally {
			trans.stl().stopActPart();
		}
		// Both the single and the threaded path reach CONTINUE; the empty and single-error cases
		// have already returned or thrown.
		return HandlerTerminationCondition.CONTINUE;
	}
	
	private void queryCommunitiesThreaded(List<WrappedSAMLAssertion> communityAssertions, XdsTransactionInstance trans) throws SException {
		trans.stl().startPart(getClass(), "serializeRqElement");
		ByteBuffer xmlRq = trans.data().serializeElement(trans.data().soapRqBodyRootElem());
		trans.stl().stopActPart();
		// Each community becomes one runnable. The container schedules the runnables on the
		// configured pool, with no more than maxThreads of them.
		MultiRunnableContainer<Object, QueryResponse> threadContainer = 
			new MultiRunnableContainer<Object, QueryResponse>("XcaQuery", maxThreads, trans.stl(), threadPool.getPool());
		for (final WrappedSAMLAssertion wa : communityAssertions) {
			// The community name labels the worker and its log; when the name is absent, the
			// community ID is used.
			String threadName = (String) SAMLAssertionReader.BES_RSP_COMMUNITY_NAME.read(wa, false);
			if (threadName == null) threadName = (String) SAMLAssertionReader.BES_RSP_COMMUNITY_ID.read(wa, true);
			// Each worker gets its own transaction log, which is committed in the runnable's
			// finally block even when the query fails.
			final STL stlThread = trans.stl().stlForThread("Xca4", threadName);
			threadContainer.add(new BaseMultiRunnable<Object, QueryResponse>(threadName, null, (STLGenUtils) stlThread) {

				@Override
				public QueryResponse exec(Object notUsed) throws Throwable {
					try {
						// Every worker locks the same shared list, so the preparation of assertion
						// elements is serialized across all threads.
						synchronized (communityAssertions) { // need to synchronize access to the Assertion on the multiple threads
							wa.assertionElement(); // prepare the assertion element before it is used by this thread
						}
						// This overload passes reallyOnlyOne as false, so each community response
						// is parsed and can be merged.
						return queryOneCommunity(wa, trans, xmlRq, (STLSoap) stlThread);
					} finally { // --- ensure Transactionlog entry is always committed
						stlThread.commit();
					}
				}});
		}
		try {
			// A failure of the waiting itself is wrapped as UnableToPerformThreadedProcessing.
			// Errors raised inside individual runnables are read from each runnable below.
			threadContainer.waitForAll();
		} catch (Throwable e) {
			throw new SException(SExceptionInfoSTS.UnableToPerformThreadedProcessing, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
		}
		trans.stl().startPart(getClass(), "mergeParsers");
		XdsSubmitRqQueryRspParser newParser = new XdsSubmitRqQueryRspParser(trans.stl());
		XdsRegistryResponseBuilder responseBuilder = new XdsRegistryResponseBuilder();
	  // Every community adds exactly one status. A thrown error gives Failed plus a partial
	  // exception, a returned error gives Failed, and a success gives its parsed status and merges
	  // its results. For example, with three communities where one times out, the builder receives
	  // Failed plus the two parsed statuses.
	  for (Iterator<BaseMultiRunnable<Object, QueryResponse>> iterator = threadContainer.iterator(); iterator.hasNext();) {
	  	BaseMultiRunnable<Object, QueryResponse> th = iterator.next();
	  	if (th.getError() != null) {
	  		trans.stl().notice("query to community - " + th.getThName() + " failed with error - " + th.getError().getMessage());
	  		responseBuilder.addStatus(XdsStatusParser.XdsRspStatus.Failed);
	  		if (th.getError() instanceof SException) trans.addPartialException((SException) th.getError());
	  		else trans.addPartialException(new SException(SExceptionInfoXDS.UnexpectedErrorWhilePerformingXCAQuery, th.getError().getMessage(), 
	  				handler().buildCfgHierarchyInfo(), th.getError()));
	  		continue;
	  	}
	  	if (th.getRsp().error != null) {
	  		// No partial exception is added here, because queryOneCommunity already recorded it
	  		// before returning the error.
	  		responseBuilder.addStatus(XdsStatusParser.XdsRspStatus.Failed);
	  		trans.stl().notice("query to community - " + th.getThName() + " failed with error - " + th.getRsp().error.toString());	  		
	  	} else {
	  		responseBuilder.addStatus(th.getRsp().parser.status().status());
	  		newParser.merge(th.getRsp().parser);			
	  	}
	  }
		trans.stl().info("Complete result for ALL communities - " + newParser.toShortString());
		trans.stl().stopActPart();
		// -- build the merged query response and set it as SOAP response
  	trans.data().soapRspMessage(responseBuilder.createQueryResponse(newParser, trans));
  	trans.data().setIsSoapSerializationToOutputStream(true);
		trans.exceptions().clear();
		trans.partialExceptions().clear();
	}

	/**
	 * Overload used by the worker threads; the response is always parsed.
	 */
	private QueryResponse queryOneCommunity(WrappedSAMLAssertion samlAssertion, XdsTransactionInstance trans, ByteBuffer xmlRq, STLSoap stlThread) throws SException {
		return queryOneCommunity(false, samlAssertion, trans, xmlRq, stlThread);
	}
	
	/**
	 * Sends one XCA query to the community named in the assertion and sends an audit in the
	 * finally block. SOAP failures are returned as a QueryResponse error; failures in later
	 * parsing or checks are recorded and rethrown.
	 */
	private QueryResponse queryOneCommunity(boolean reallyOnlyOne, WrappedSAMLAssertion samlAssertion, XdsTransactionInstance trans, ByteBuffer xmlRq,
	  STLSoap stl4Thread) throws SException {
		if (stl4Thread.shouldLog().debug()) stl4Thread.debug("read PatientID from assertion using " + treatmentAssertionPatIdAttribute.getValue());
		// The endpoint URL is resolved from the assertion's CommunityEndpoint value, and the WSE
		// below is chosen from that URL.
		String  url = samlAssertion.valuesResolverValueNN("CommunityEndpoint", trans.data());
		  String patId = SAMLAssertionReader.readString(treatmentAssertionPatIdAttribute.getValue(), samlAssertion, true);
		if (stl4Thread.shouldLog().debug()) {
			stl4Thread.debug("URL from community RSTR is :" + url);  
			stl4Thread.debug("PatID from community assertion is :" + patId);
		}
		String rspCommunityID = (String) SAMLAssertionReader.BES_RSP_COMMUNITY_ID.read(samlAssertion, true);
		String rspCommunityName = (String) SAMLAssertionReader.BES_RSP_COMMUNITY_NAME.read(samlAssertion, false);
		WSE usedWSE = trans.wse4Url(url, trans.stl(), clientWse());
		trans.stl().startPart(getClass(), "cloneXdsQuery");
		// A fresh DOM is parsed from the shared buffer on each call, so every thread edits only
		// its own copy of the request.
		Element newRq = trans.data().readXml(xmlRq).getDocumentElement();
		try {
			XdsQueryRqParser parser = new XdsQueryRqParser(newRq, stl4Thread);
			// The patient ID in the copied query is replaced by the community-specific one; any
			// failure is reported as UnableToGetPatientIDFromStoredQRq.
			parser.setPatientID(patId, stl4Thread);
		} catch (Exception e1) {
			throw new SException(SExceptionInfoXDS.UnableToGetPatientIDFromStoredQRq, e1.getMessage(), handler().buildCfgHierarchyInfo(), e1);
		}
		trans.stl().stopActPart();
		// Collects every error of this call for the audit in the finally block.
		List<SException> errors = new ArrayList<SException>();
		SOAPMessage soapRq = null, soapRsp = null;
		try {
			Element[] userTokens = SusiSoapSecurityTransaction.usernameTokens4WSE(usedWSE, trans); 
		  // The security tokens list the community's SAML assertion first, followed by any
		  // username tokens configured for the WSE.
		  Element[] securityTokens = (Element[]) ArrayUtils.addAll(new Element[]{samlAssertion.assertionElement()}, userTokens);
		  SusiSoapClient soapClient = new SusiSoapClient(usedWSE, securityTokens, stl4Thread, trans.data());
			try {
			  soapRsp = soapClient.processSoap(newRq, "urn:ihe:iti:2007:CrossGatewayQuery", SExceptionInfoXDS.IHE_XDSUnavailableCommunity).soap();
			  trans.checkMultipartVsSimpleSoap(soapRsp);
	      soapRq = soapClient.lastRq();
				// Although this returns early, the finally block still runs, so the
				// single-community case is audited as well.
				if (reallyOnlyOne) return new QueryResponse(soapRsp); // in this case no response parsing is needed
			} catch (SException e) {
			  // The last request is captured even on failure, so the audit can include what was
			  // actually sent.
			  soapRq = soapClient.lastRq();
	    	stl4Thread.warn("XCA query to community '" + rspCommunityID + " - " + rspCommunityName + "', WSE '" + url + "' failed with error :" + e.getMessage());
	    	e.suppressErrorCallBack(true);
				// A SOAP processing failure is reported as an unavailable community that names the
				// community ID, name and URL; any other SException is recorded unchanged.
				if (e.getInfo().getCode().equals(SExceptionInfoSoap.UnableToProcessSoapRq.getCode())) {
					e.log(stl4Thread);
					SException ce = new SException(SExceptionInfoXDS.IHE_XDSUnavailableCommunity, rspCommunityID + " '" + rspCommunityName + "' " + url, 
							handler().buildCfgHierarchyInfo());
		    	ce.suppressErrorCallBack(true);
					trans.addPartialException(ce, stl4Thread);
					errors.add(ce);
					
				} else {
					trans.addPartialException(e, stl4Thread);
					errors.add(e);
				}
				// The error is returned rather than thrown, so the threaded merge counts this
				// community as Failed without an exception.
				return new QueryResponse(e);
			}
		  // Only an AdhocQueryResponse in the query 3.0 namespace is read from the SOAP body.
		  XdsQueryRspParser modelParser = trans.newQueryRspParser(trans.data().soapBodyRootElem(soapRsp, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryResponse"));
		  if (trans.stl().shouldLog().debug()) trans.stl().debug("Result for community - " + rspCommunityID + " - " + modelParser.toShortString());
		  // Registry errors reported by the community go into the transaction's exceptions and the
		  // audit error list, but they do not stop the merge.
		  trans.exceptions().addAll(modelParser.status().registryErrors());
	  	errors.addAll(modelParser.status().registryErrors());
      String hcIDLog = rspCommunityID + " '" + rspCommunityName + "'";
		  // The patient-ID and home-community checks run only when enabled; a failing check throws
		  // an SException, which is recorded and rethrown below.
		  if (checkPatientID) XdsCheckUtil.checkQueryRspPatMatchesRqPat(modelParser, patId, trans, stl4Thread, hcIDLog);
		  if (checkHomeCommunityID) XdsCheckUtil.checkHome(modelParser, trans, true, hcIDLog, rspCommunityID, false);
		  return new QueryResponse(modelParser); 
		} catch (SException e) {
			trans.exceptions().add(e);
			errors.add(e);
			// In the threaded path, the rethrown exception surfaces as the runnable's error and is
			// turned into a partial exception during the merge.
			throw e;
		} finally {
      // soapRq and soapRsp are still null if the query failed before the SOAP exchange; the audit
      // receives whatever was captured.
      sendRespondingAudit(trans, usedWSE, samlAssertion, stl4Thread, soapRq, soapRsp, errors, new ArrayList<>());
		}
	}
	
  /**
   * Each constructor sets exactly one field and leaves the others null: the single path reads
   * soapResponse, and the threaded merge reads error or parser.
   */
  static class QueryResponse {
  	private XdsQueryRspParser parser = null;
  	private SException error = null;
		private SOAPMessage soapResponse = null;
  	
  	public QueryResponse(SException error) {
  		this.error = error;
  	}
  	
  	public QueryResponse(XdsQueryRspParser parser) {
  		this.parser = parser;
  	}

		public QueryResponse(SOAPMessage soapResponse) {
			this.soapResponse = soapResponse;
		}

		public SOAPMessage getSoapResponse() {
			return soapResponse;
		}
  }
}
