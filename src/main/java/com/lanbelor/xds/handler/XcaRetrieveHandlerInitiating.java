/*
 * Performs a document retrieve on the initiating side across one or more communities. execute
 * checks that the request has a home id and that treatment assertions were collected, then
 * retrieveFromCommunities groups the requested items by community. With one community the retrieve
 * runs on the calling thread and that community's response body becomes the SOAP response. With
 * several, one task per community that has a matching assertion runs on the configured thread
 * pool, and the results are merged into one RetrieveDocumentSetResponse. classLoaded must run
 * first because it sets the pool and the thread limit.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSTS;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.thread.BaseMultiRunnable;
import com.lanbelor.generalpurpose.utils.thread.MultiRunnableContainer;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.threadpool.SusiThreadPool;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransaction;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.builder.XdsRepositoryResponseBuilder;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.XdsRetrieveRspParser;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItemRsp;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * handles retrieve document on a initiating gateway (NA)
 */
public class XcaRetrieveHandlerInitiating extends XdsQueryHandler {

	/**
	 * Stays at 10 until classLoaded reads the "maxThreads" attribute, which also falls back to 10
	 * when absent; it caps how many community tasks the container runs at once.
	 */
	private int maxThreads = 10;

	/**
	 * Stays null until classLoaded resolves it, so retrieveFromCommunitiesThreaded relies on
	 * classLoaded having completed.
	 */
	private SusiThreadPool threadPool = null;

	/**
	 * Loading fails when either the communities configuration or an "XcaThreadPool" entry is
	 * missing, so a handler that loads has a non-null pool.
	 */
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();

		if (communities() == null) {
			throw new CodeSystemException("NO 'Communities' configuration found for :" + handler().buildCfgHierarchyInfo());
		}

		maxThreads = this.handler().getAttrValInt("maxThreads", 10);

		this.threadPool = (SusiThreadPool)this.handler().filter().resolveHierarchical("XcaThreadPool");
		if (threadPool == null) {
			throw new CodeSystemNotExistsException("NO XcaThreadPool configured for :" + handler().buildCfgHierarchyInfo());
		}
	}

	/**
	 * An empty assertion list raises DocumentRetrieveDenied before any community is contacted.
	 */
	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {

		trans.stl().debug("start to handle XCA initiating retrieve");

		XdsRetrieveRqParser rqPraser = trans.retrieveRequestParser();
		rqPraser.checkHomeIdExists(trans.stl());

		List<WrappedSAMLAssertion> communityAssertions = communityAssertionsFromTransactionData(trans);				

		trans.stl().debug("received '"+communityAssertions.size()+"' communityAssertions from TransactionDataCache for retrieve transaction");
		if (communityAssertions.size() == 0) {
			throw new SException(SExceptionInfoXDS.DocumentRetrieveDenied,"received NO treatment assertions from STS",this.handler().buildCfgHierarchyInfo());
		}

		return retrieveFromCommunities(communityAssertions, trans);
	}


	/**
	 * Returns CONTINUE except in the single-community case, where a missing assertion or a failed
	 * call clears the response message and returns the error termination condition. The
	 * multi-community path returns CONTINUE even if every community failed; those failures are
	 * recorded only as partial exceptions.
	 */
	public HandlerTerminationCondition retrieveFromCommunities(List<WrappedSAMLAssertion> communityAssertions, XdsTransactionInstance trans) throws SException {

		XdsRetrieveRqParser rqPraser = trans.retrieveRequestParser();
		Map<String, List<XdsRetrieveItem>> communityRQs = rqPraser.splitToCommunities();

		if (communityRQs.size() == 1) {
			// perform retrieve in same Thread

			trans.stl().debug("Having only one community to retrieve documents - perform retrieve operation in same thread");

			// With one community, the assertion is looked up by the hcid of the first item. If none
			// matches, getAssertionForHcID has already recorded a partial exception.
			List<XdsRetrieveItem> items = communityRQs.entrySet().iterator().next().getValue();
			WrappedSAMLAssertion wa = getAssertionForHcID(communityAssertions, trans, items.get(0).hcID());
			if (wa == null) {
				trans.stl().notice("received NO treatment assertion for community :"+items.get(0).hcID());
				trans.data().soapRspMessage(null);

				return trans.transaction().handlerStack().errorTerminationCondition();
			}
			RetrieveResponse rsp = retrieveFromOneCommunity(wa, trans, trans.stl(), items);
			// error is set only by the catch path of retrieveFromOneCommunity, which has already
			// added the matching partial exception.
			if (rsp.error != null) {
				trans.stl().notice("did only retrieve from one community and did not receive any result - return registry error response");
				trans.data().soapRspMessage(null);

				return trans.transaction().handlerStack().errorTerminationCondition();
			}
			// The single community's response body is used as the response as is, and is not
			// rebuilt like the merged multi-community response.
			trans.data().createSetSoapRsp(rsp.parser.getBodyRootElem(), trans.stl(), rsp.attachments);

			trans.exceptionsHandled(true);
			trans.partialExceptionsHandled(true);
		}
		else {
			retrieveFromCommunitiesThreaded(communityRQs, communityAssertions, trans);
		}
		return HandlerTerminationCondition.CONTINUE;
	}

	private void retrieveFromCommunitiesThreaded(final Map<String, List<XdsRetrieveItem>> communityRQs, final List<WrappedSAMLAssertion> communityAssertions, final XdsTransactionInstance trans) throws SException {
		// Tasks run on the pool's executor, with at most maxThreads running at the same time.
		MultiRunnableContainer<Object, RetrieveResponse> threadContainer = new MultiRunnableContainer<Object, XcaRetrieveHandlerInitiating.RetrieveResponse>("XcaRetrieve", maxThreads, trans.stl(), threadPool.getPool());


		trans.stl().info("having '"+communityRQs.size()+"' communities to retrieve documents");

		for (Iterator<Map.Entry<String, List<XdsRetrieveItem>>> it = communityRQs.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, List<XdsRetrieveItem>> entry = it.next();

			// The first item's hcID selects the assertion, and the map key is not used;
			// retrieveFromOneCommunity checks the assertion against this same first item.
			String hcid = entry.getValue().get(0).hcID();
			WrappedSAMLAssertion wa = getAssertionForHcID(communityAssertions, trans, hcid);
			// getAssertionForHcID has already recorded a partial exception, so a skipped community
			// appears only among the transaction's errors.
			if (wa == null) {
				trans.stl().notice("received NO treatment assertion for community :"+hcid);
				continue;
			}

			// create log for the specific Thread
			final STLSoap stlThread = trans.stl().stlForThread("Xca4", wa.assertionID());

			// add THread
			final WrappedSAMLAssertion wa2Thread = wa;

			threadContainer.add(new BaseMultiRunnable<Object, RetrieveResponse>(hcid, null, stlThread) {
				@Override
				public RetrieveResponse exec(Object notUsed) throws Throwable {

					try {
						// Locking on the shared assertion list means no two tasks call
						// assertionElement at the same time; each task does this before its
						// network call.
						synchronized (communityAssertions) {
							wa2Thread.assertionElement();
						}

						return retrieveFromOneCommunity(wa2Thread, trans, stlThread, entry.getValue());
					}
					finally {
						// The commit is in finally so the thread's log is flushed even when the
						// retrieve throws.
						stlThread.commit();
					}
				}});
		}

		try {
			// Only a failure of the wait itself is wrapped here; errors thrown inside tasks are
			// read per task below through getError.
			threadContainer.waitForAll();
		}
		catch (Throwable t) {
			throw new SException(SExceptionInfoSTS.UnableToPerformThreadedProcessing, t.getMessage(), handler().buildCfgHierarchyInfo(), t);
		}

		// Create resulting DOM

		trans.stl().startPart(this.getClass(), "createCollectedResponse");

		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			// The merged document's root element collects the items returned by every successful
			// community.
			doc =  documentBuilder.getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);
		}
		catch (Exception ex) {
			throw new SException(SExceptionInfo.UnexpectedError, ex.getMessage(), handler().buildCfgHierarchyInfo(), ex);
		}


		XdsRepositoryResponseBuilder builder = new XdsRepositoryResponseBuilder();

		List<SoapAttachment> listAttachs = new ArrayList<SoapAttachment>();

		for (Iterator iterator = threadContainer.iterator(); iterator.hasNext();) {

			@SuppressWarnings("unchecked")
			BaseMultiRunnable<Object,RetrieveResponse> th = (BaseMultiRunnable<Object,RetrieveResponse>)iterator.next();

			// Each task ends one of three ways. If it threw, the error is added here, wrapped
			// unless it is already an SException. If it returned an error response, that error was
			// already recorded, so it is only logged. If it succeeded, its items and attachments
			// are merged.
			if (th.getError() != null) {
				trans.stl().notice("retrieve from community - "+th.getThName()+" failed with error - "+th.getError().getMessage());
				if (th.getError() instanceof SException) {
					trans.addPartialException((SException)th.getError());
				}
				else {
					trans.addPartialException(new SException(SExceptionInfoXDS.UnexpectedErrorWhilePerformingXCARetrieve, th.getError().getMessage(), handler().buildCfgHierarchyInfo(), th.getError()));
				}
			}
			else {
				if (th.getRsp().error != null) {
					trans.stl().notice("query to community - "+th.getThName()+" failed with error - "+th.getRsp().error.toString());
				}
				else {
					if (trans.stl().shouldLog().debug()) {
						trans.stl().debug("Result for community - "+th.getThName()+" - "+th.getRsp().parser.status().toString());
					}

					// hasSuccess is called once per returned item, so a community that answers
					// with no items does not mark success.
					for (XdsRetrieveItemRsp item: th.getRsp().parser.items()) {
						builder.hasSuccess();
						
						doc.getDocumentElement().appendChild(doc.importNode(item.xmlRef(), true));
					}

					builder.addRegistryResponse(doc.getDocumentElement(), th.getRsp().parser.getBodyRootElem(), trans.stl());
					listAttachs.addAll(th.getRsp().attachments);
				}
			}
		}
		
		// The error list is added after the loop, once every community's outcome has been recorded
		// on the transaction.
		builder.addRegistryErrorList(doc.getDocumentElement(), trans);
		
		trans.exceptionsHandled(true);
		trans.partialExceptionsHandled(true);

		trans.data().createSetSoapRsp(doc.getDocumentElement(), trans.stl(), listAttachs);
		
		// This closes the part opened for createCollectedResponse; an exception while creating the
		// DOM leaves that part open.
		trans.stl().stopActPart();
	}

	/**
	 * Returns the first assertion whose responding community ID equals hcid. When none matches, it
	 * records NoTreatmentAssertionReceivedForHCID wrapped as DocumentRetrieveDenied and returns
	 * null, which callers treat as skip or terminate.
	 */
	private WrappedSAMLAssertion getAssertionForHcID(List<WrappedSAMLAssertion> communityAssertions, XdsTransactionInstance trans, String hcid) throws SException {
		for (WrappedSAMLAssertion wa: communityAssertions) {	
			if (SAMLAssertionReader.BES_RSP_COMMUNITY_ID.read(wa, true).equals(hcid)) {
				return wa;
			}
		}

		// Keine passende Assertion gefunden
		SException ce = new InternalExternalException(new SException(SExceptionInfoXDS.NoTreatmentAssertionReceivedForHCID, hcid, handler().buildCfgHierarchyInfo()), SExceptionInfoXDS.DocumentRetrieveDenied);
		trans.addPartialException(ce, trans.stl());
		return null;
	}

	/**
	 * The endpoint comes from the assertion's "CommunityEndpoint" value. The hcID check and the
	 * WSE lookup run before the try, so their exceptions propagate without an audit; in the
	 * threaded case they become the task's error.
	 */
	private RetrieveResponse retrieveFromOneCommunity(WrappedSAMLAssertion wa, XdsTransactionInstance trans, STLSoap stl4Thread, List<XdsRetrieveItem> items) throws SException {

		String url = wa.valuesResolverValueNN("CommunityEndpoint", trans.data());
		String rspCommunityID = (String)SAMLAssertionReader.BES_RSP_COMMUNITY_ID.read(wa, true);
		String rspCommunityName = (String)SAMLAssertionReader.BES_RSP_COMMUNITY_NAME.read(wa, false);

		stl4Thread.info("URL from community RSTR is :"+url + ", having '"+items.size()+"' documents to retrieve from community :"+rspCommunityID+" - "+rspCommunityName);

		if (!rspCommunityID.equals(items.get(0).hcID())) {
			throw new SException(SExceptionInfoXDS.MissmatchOfHcIdOfRetrieveItemAndTreatmentAssertion,"assertion :"+rspCommunityID+", DocumentItem :"+items.get(0).hcID(), handler().buildCfgHierarchyInfo());
		}

		WSE usedWSE = trans.wse4Url(url, trans.stl(), clientWse());

		// This list is passed to the audit. On success it is replaced by the registry errors from
		// the response; on failure the caught exception is added to it.
		List<SException> errors = new ArrayList<SException>();
		SOAPMessage soapRq = null;
		SOAPMessage soapRsp = null;
		try {

			// create soap request
			Document doc;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
				doc =  documentBuilder.getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetRequest", null);
			}
			catch (Exception ex) {
				throw new SException(SExceptionInfoXDS.UnexpectedError, ex.getMessage(), handler().buildCfgHierarchyInfo(), ex);
			}

			for (XdsRetrieveItem item: items) {
				Node newN = doc.importNode(item.xmlRef(), true);
				doc.getDocumentElement().appendChild(newN);
			}


			Element[] userTokens = SusiSoapSecurityTransaction.usernameTokens4WSE(usedWSE, trans);
			// The security header carries the community assertion first, followed by any username
			// tokens the WSE requires.
			Element[] securityTokens = (Element[])ArrayUtils.addAll(new Element[]{wa.assertionElement()}, userTokens);

			SusiSoapClient soapClient = new SusiSoapClient(usedWSE, securityTokens, stl4Thread, trans.data());
			// The request is sent with no attachments, and lastRq is kept so the audit can include
			// the request that was actually sent.
			soapRsp = soapClient.processSoapMultipart(doc.getDocumentElement(), "urn:ihe:iti:2007:CrossGatewayRetrieve", new ArrayList<>()).soap();
			soapRq = soapClient.lastRq();

			trans.checkMultipartVsSimpleSoap(soapRsp);
			
			Element body = null;
			try {
				body = soapRsp.getSOAPBody();
			}
			catch (SOAPException e) {
				throw new SException(SExceptionInfoXDS.UnexpectedError, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}

			RetrieveResponse rsp = new RetrieveResponse(new XdsRetrieveRspParser(body, trans.stl()), trans.data().soapAttachements(soapRsp, trans.stl()));
			errors = rsp.parser.status().registryErrors();
			
			// Registry errors inside a valid SOAP response are recorded on the transaction but do
			// not set RetrieveResponse.error, so that response is still merged as a success.
			XdsHandler.addReceivedErrorsToTransaction(rsp.parser.status(), trans);
			
			return rsp;
		}
		catch (SException e) {
			stl4Thread.warn("XCA retrieve from community '"+rspCommunityID+" - "+rspCommunityName+"', WSE '"+url+"' failed with error :"+e.getMessage());
			e.suppressErrorCallBack(true);
			// A failure with the SOAP processing code is reported as IHE_XDSUnavailableCommunity,
			// with the original exception logged; any other SException is added unchanged. In both
			// cases the error is returned as a RetrieveResponse rather than rethrown.
			if (e.getInfo().getCode().equals(SExceptionInfoSoap.UnableToProcessSoapRq.getCode())) {
				e.log(stl4Thread);

				SException ce = new SException(SExceptionInfoXDS.IHE_XDSUnavailableCommunity, rspCommunityID + " '"+rspCommunityName+"' "+url,handler().buildCfgHierarchyInfo());
				ce.suppressErrorCallBack(true);
				trans.addPartialException(ce, stl4Thread);
				errors.add(e);
			}
			else {
				trans.addPartialException(e, stl4Thread);
				errors.add(e);
			}
			
			return new RetrieveResponse(e);
		}
		finally {
			// The audit runs in finally for both outcomes; soapRq and soapRsp are still null if
			// the failure came before the send.
			sendRespondingAudit(trans, usedWSE, wa, stl4Thread, soapRq, soapRsp, errors, new ArrayList<>());
		}
	}

	/**
	 * Holds either an error with an empty attachment list, or a parser with its attachments;
	 * callers check error before touching parser.
	 */
	static final class RetrieveResponse {
		private XdsRetrieveRspParser parser = null;
		private SException error = null;
		private List<SoapAttachment> attachments = null;


		public RetrieveResponse(SException error) {
			this.error = error;
			this.attachments = new ArrayList<SoapAttachment>();

		}

		public RetrieveResponse(XdsRetrieveRspParser parser, List<SoapAttachment> attachments) throws SException {
			this.parser = parser;
			this.attachments = attachments;
		}
	}
}
