/*
 * Captures metadata from an XDS submit transaction into the transaction's cached data, for both
 * the submitted document and any earlier documents it refers to. The submitted document is dumped
 * first, together with patient demographics found through a PDQ v3 query when a PDQ client is
 * configured. Targets of RPLC, APND, UpdateAvailabilityStatus and NonVersioningUpdate associations
 * are then collected into a UUID-to-relation map. If that map is not empty, all of the targets are
 * fetched from the registry in one GetDocuments query and dumped as related documents. classLoaded
 * must run first, because it sets the endpoint and the PDQ resources that the submit path reads.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.hl7.client.ResponseParser;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.handler.notification.SExceptionInfoXDSNotification;
import com.lanbelor.xds.handler.tools.XdsDumpSubmitDocument;
import com.lanbelor.xds.handler.tools.XdsDumpSubmitDocument.XdsDumpRelationTypEnum;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

public class XdsDumpDocAndRelatedSubmitHandler extends XdsQueryRspSubmitRqHandler {
	/**
	 * Registry query endpoint used to fetch association targets; if it is null, every submit
	 * request fails.
	 */
	private WSE queryWse = null;
	private Domain referenceDomain = null;
	/**
	 * When null, patient lookup is skipped and only a log line is written.
	 */
	private PdqV3ClientResource pdqClient = null;
	
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		// A missing endpoint is not rejected here; it is detected when the first submit request
		// arrives.
		queryWse = handler().filter().wsEndoint("queryWse");
		try {

			// Both resources are read in one try block, so if either lookup throws, the PDQ client
			// is reset to null and patient lookup is disabled.
			pdqClient =  (PdqV3ClientResource)handler().filter().resource("pdqClient");
			referenceDomain = (Domain)handler().filter().resource("referenceDomain");
		}catch (Exception e) {
			System.out.println(" No pdqClient configured for " + this.getClass().getName());
			pdqClient = null;  // no PDQ client available 
			
		}
		
	}

	@Override
	protected HandlerTerminationCondition executeQueryRsp(XdsTransactionInstance trans) throws SException {
		// Any query-response action is rejected, because this handler only processes submit
		// requests.
		throw new SException(SExceptionInfo.UnsupportedAction, "the " + 
					handler().buildCfgHierarchyInfo() + 
					" only supports submit actions " +
					"and not :"+trans.data().soapActionRqStr(), 
					handler().buildCfgHierarchyInfo());
	}

	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException {
		
		
		// This check runs before any dumping, so a misconfigured handler dumps nothing at all.
		if (queryWse == null) {
			trans.stl().error("Can't find WSE configuration with key = " + "queryWse" );
			throw new SException(SExceptionInfoSoap.UnexpectedError, 
					 "Can't find WSE configuration with key = 'queryWse'.", 
					 handler().buildCfgHierarchyInfo());

		}
	
		SOAPMessage soap = null;
		
		// In the request phase the outgoing request is dumped; in any other phase the response
		// message is dumped.
		if (trans.isRequestPhase())
			soap = trans.data().soapRqMessage();
		else
			soap = trans.data().soapRspMessage();
		
		// Passing a null map selects the submitted-document mode, which also looks up the patient.
		_dumpOneDocument(soap,trans,null);
		// now check if this submit is a reference to previous submits:
		
		// first check parent: via RPLC or APPEND
		List<XdsAssoc> rplcAssoc = trans.submitRequestParser().getAssocWithType("RPLC", 
				null, 
				null);
		
		List<XdsAssoc> appndAssoc = trans.submitRequestParser().getAssocWithType("APND", 
				null, 
				null);
		List<XdsAssoc> updAssoc = trans.submitRequestParser().getAssocWithType("UpdateAvailabilityStatus", 
				null, 
				null);
		
		List<XdsAssoc> nonVersAssoc = trans.submitRequestParser().getAssocWithType("urn:elga-bes:AssociationType:NonVersioningUpdate", 
				null, 
				null);
		
		// Keyed by target UUID, so a UUID named by several association types keeps the type added
		// last; one targeted by both RPLC and APND ends up as APND.
		Map<String, XdsDumpRelationTypEnum> uids2Check = new HashMap<String, XdsDumpSubmitDocument.XdsDumpRelationTypEnum>();
		
		addTarget(rplcAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.RPLC);
		addTarget(appndAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.APND);
		addTarget(updAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.UpdateAvailabilityStatus);
		addTarget(nonVersAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.NonVersioningUpdate);
		
		if (uids2Check.size() > 0) {
			// Paired with stopActPart in the finally block, so the log part is closed even when
			// the query throws.
			trans.stl().startPart(this.getClass(), "checkTargetUUIDsExist");
			try {
				trans.stl().info("having '"+uids2Check.size()+"' to check in the registry " +
						queryWse.url());
				
				XdsQualifiedQuery query = new XdsQualifiedQuery(
						new XdsB12Endpoint(queryWse,trans.assertionElements4WSE(queryWse)),
						trans.stl());
	
				
				// Only the device is passed for auditing; the other audit fields are left null.
				XdsAuditParameter auditParams = new XdsAuditParameter(trans.stl().getDevice().toString(), null, null, null);

				
				// Every collected UUID goes into a single GetDocuments request.
				String[] uuidsA = uids2Check.keySet().toArray(new String[uids2Check.size()]);
				SOAPMessage querysoap = query.getDocumentsUnparsed(auditParams, uuidsA, null, null);
				

				XdsQueryRspParser rsp = trans.newQueryRspParser(trans.data().soapBody(querysoap));
				
				// Errors from the registry query or this check are not caught here and propagate
				// out of executeSubmitRq, unlike dump errors, which are only logged.
				rsp.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo());
				// A non-null map makes the dump parse the result as a GetDocuments response and
				// label it with the relation type.
				_dumpOneDocument(querysoap, trans, uids2Check);
			}finally {
				trans.stl().stopActPart();
			}
		}
		return HandlerTerminationCondition.CONTINUE;
	}

	private XdsDumpRelationTypEnum _getRelationTypeForUUID(Map<String, XdsDumpSubmitDocument.XdsDumpRelationTypEnum> uids2Check,
			String uuid) {
		// Returns null for a UUID that no association named.
		return uids2Check.get(uuid);
	}

	
	/**
	 * Turns the XDS patient ID into an II, sends a PDQ v3 find-candidates query with the QARA
	 * match algorithm and scopes other IDs to the reference domain. Every failure, including a
	 * null ID, is wrapped in an SException that reports the patient as not found.
	 */
	private PRPAIN201306UV02 _queryPatient(String patientID, Domain referenceDomain, XdsTransactionInstance trans) throws SException {
		PRPAIN201306UV02 ret = null;
		try {
			
			if (patientID==null)
				throw new IllegalArgumentException("Patient ID Can not be NULL!");

			trans.stl().info(CommandUtils.currentTime() + ": Querying for Patient");
			
			// PatIdImpl supplies the root and extension used to build the query identifier.
			PatIdImpl patId = new PatIdImpl(patientID);
			II queryIdentifier = IdentifierCreator.createIdentifier(patId.getRoot(), patId.getExtension());

			
			PdqV3Consumer consumer = pdqClient.createConsumer(trans);
			consumer.addId(queryIdentifier);
			consumer.setOtherIDsScopingOrganization(Arrays.asList(IdentifierCreator.createIdentifier(referenceDomain.domain(), null)));
			consumer.setMatchAlgorithm(PdqV3ClientResource.PDQAlgorithm.QARA.name());
			
			ret = consumer.findCandidatesQuerySend(consumer.findCandidatesQueryParse());

			// The candidate count is checked only when the response parses successfully; otherwise
			// the response is returned without that check.
			if(ResponseParser.parseResponse(ret, trans.stl())){
			
				int count = FindCandidatesResponseExtractor.countPatient(ret);
				if (count == 0)
					throw new IllegalArgumentException("No Patient Found!");
				if (count > 1)
					throw new IllegalArgumentException("More Than ONE Patient Found!");
				
			}

			return ret;
			
		}catch (Exception e) {
			throw new SException(SExceptionInfoXDSNotification.XDS_UNABLE_TO_FIND_PATIENT, 
					"Unable to Find Patient", 
					handler().buildCfgHierarchyInfo(),e);
		}
	}
	
	
	/**
	 * Stores family name, given name, birth time and gender under PAT_ keys. Each grouped ID is
	 * stored under PAT_ plus its root, so root 1.2.3 with extension 99 gives key PAT_1.2.3 and
	 * value 1.2.3^99.
	 */
	private void _dumpPatient(XdsTransactionInstance trans, DocumentItem doc) throws SException {
	
		if (pdqClient != null && pdqClient.active())
		{
			String xdsId =  doc.getPatientID();
			trans.stl().info(CommandUtils.currentTime()  + ": Found Xds-ID: " + xdsId);
	
			trans.stl().info(CommandUtils.currentTime() + ": Querying for Patient with ID: " + xdsId);
	
			PRPAIN201306UV02 response = _queryPatient(xdsId,referenceDomain,trans);
							
			// Index 0 is the single candidate that _queryPatient required when the response parsed
			// successfully.
			Patient patient = FindCandidatesResponseExtractor.extractPatient(response, 0);	
			trans.stl().info(CommandUtils.currentTime() + ": Patient Found for ID: " + xdsId);
	
			String famname = PatientExtractor.extractPatientFamilyName(patient);
			String firstname = PatientExtractor.extractPatientGivenName(patient);
			String birth = PatientExtractor.extractHL7BirthTime(patient);
			String gender = PatientExtractor.extractAdministrativeGenderCode(patient);
			
			_storeCachedObject(trans, "PAT_FamilyName",famname);
			_storeCachedObject(trans, "PAT_FirstName",firstname);
			_storeCachedObject(trans, "PAT_BirthDate",birth);
			_storeCachedObject(trans, "PAT_Gender",gender);
			
	
			List<II> list = PatientExtractor.extractGroupedIDs(patient);
			for (II ii : list) {
				String root = ii.getRoot();
				String extension = ii.getExtension();
				_storeCachedObject(trans, "PAT_"+root,root+"^"+extension);
			}
	
		}else{
			trans.stl().info("Querying for Patient not configuered !");
		}
	}

	/**
	 * Logs every key/value pair at debug level before caching it on the transaction data.
	 */
	private void _storeCachedObject(
			XdsTransactionInstance trans, String key, String value) {
		trans.stl().debug(key+" -> "+value);
		trans.data().storeCachedObject(key,value);
		
	}
	
	/**
	 * A null map means the message is a submit and the patient is dumped as well; a non-null map
	 * means it is a GetDocuments response and the document is dumped as related. Every exception
	 * is logged rather than rethrown, so a failed dump never stops the handler.
	 */
	protected void _dumpOneDocument(SOAPMessage soap,
						XdsTransactionInstance trans, 
						Map<String, XdsDumpSubmitDocument.XdsDumpRelationTypEnum> uids2Check) {
		String lastPatID = null;
		
		try {

			ResultParser parser = new ResultParser();
			List<DocumentItem> docsm = null;

			if (uids2Check != null) { // in this case we do a getDocument response, parse it accordingly 
				docsm = parser.parseDocument(soap, trans.data().soapBody(soap));
			}else {
				PatientContent patC =  parser.parseAll(soap, false);

				docsm = patC.getDocuments();
			}
			
			XdsDumpSubmitDocument dumper = new XdsDumpSubmitDocument();

			// An empty or null result list, or a null first entry, only logs at debug level and
			// dumps nothing.
			if ((docsm == null) || (docsm.size() == 0) || docsm.get(0) == null) {
				trans.stl().debug("Got empty DocumentMetadata for dumpRelatedDocument/dumpParentDocument, can't dump Values!");
				return;
			}

			// Only the first document in the message is dumped.
			DocumentItem doc = docsm.get(0);

			if (uids2Check != null) { // this is a related document dump
				String uuid = doc.getUUID();
				// The relation type is looked up by the document's own UUID and is null if that
				// UUID is not in the map.
				dumper.dumpRelatedDocument(trans, doc , _getRelationTypeForUUID(uids2Check, uuid));
			}else {

				if (lastPatID == null) {
					lastPatID = doc.getPatientID();
				}
				
				if (!lastPatID.equals(doc.getPatientID())) {
					throw new Exception (
							"Can't dump Patient Values because there are different PatientID's in this request !" +
							" ["+lastPatID+"/"+doc.getPatientID()+"]");
					
				}
				
				// A patient lookup failure here is caught by the outer handler, which also skips
				// the submission-set dump that follows.
				_dumpPatient(trans, doc);
				
				SubmissionSetItem sm = doc.getSubmissionSet();
				// The parent dump receives the submission set together with the document.
				dumper.dumpParentDocument(trans, sm, doc);
			}
		}catch (Exception e) {
			trans.stl().error("Can't dump Values!");
			trans.stl().error(e);

		}
	}

	/**
	 * Adds the target object UUID of each association to the map with the given relation type,
	 * overwriting any earlier entry for the same UUID.
	 */
	private void addTarget(List<XdsAssoc> assocs, Map<String, XdsDumpSubmitDocument.XdsDumpRelationTypEnum> uids2Check, STL stl, XdsDumpRelationTypEnum what) throws SException {
		
		for (XdsAssoc a : assocs) {
			XdsValueString uuid = XdsAssoc.T_TARGET_OBJECT.read(a, true);
			stl.debug("having " + 
					what +
					" target UUID '"+uuid+"' to check in the registry");
			uids2Check.put((String)uuid.value(), what);
		}
		
	}


}
