/*
 * For each document in an XDS submit request, checks its encounter ID against an encounter service
 * and then asks an SOO service whether SOO is active, writing the outcome into the document's
 * MDRElgaSOOFlag slot. execute drives the per-document loop: _validate checks the metadata and
 * calls _fetchEncounterID, and on success _fetchSOO resolves a verification date and calls
 * _isElgaSOOActive. Both service calls build their query with _addQueryParam and go through
 * _makeHttpQuery, or parse cached JSON when mock is set. classLoaded must run first, since it
 * fills the configuration fields every later execute reads. When any slot changes, the SOAP
 * request is saved and the parser rebuilt.
 */
package com.lanbelor.xds.handler.soo;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSOO;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpClient;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xds.cfg.XdsValuesResolver;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPException;

public final class XdsFetchSooStatus extends XdsHandler {
	/**
	 * Endpoint queried by _isElgaSOOActive; set from the handler's "sooWse" endpoint in
	 * classLoaded.
	 */
	private WSE		sooWse = null;
	/**
	 * Endpoint queried by _fetchEncounterID; set from the handler's "encounterWse" endpoint in
	 * classLoaded.
	 */
	private WSE 	encounterWse = null;
	
	/**
	 * When false, a document whose MDRElgaSOOFlag slot already holds a non-blank value is skipped
	 * entirely, with no service calls.
	 */
	private boolean overwriteAlreadyExistingSlot = false;
	
	/**
	 * When true, a non-"0" status from the encounter service throws instead of returning
	 * Validation_Failed_Encounter_Service_NotFoundStatus.
	 */
	private boolean throwExceptionIfNotFound = false;
	
	/**
	 * When true, both service responses are parsed from strings cached under SOOVerifiactionData
	 * and EncounterVerificationData, and no HTTP call is made.
	 */
	private boolean mock = false;
	
	/**
	 * Optional resolver for the SOO comparison date; when null, the document's creationTime is
	 * used instead.
	 */
	private XdsValuesResolver sooVerficationDate_VR = null;
	
	/**
	 * Built once in classLoaded and shared by every execute call; turns a failed validation code
	 * into the slot value to write.
	 */
	private ValidationStatus vStatus = null;

	public static final String SOOVerifiactionData = "SOOVerifiactionData";
	
	public static final String EncounterVerificationData = "EncounterVerificationData";
	
	/**
	 * Maps a non-success code from _validate to the slot text. Example: with
	 * setFailedValitationStatus true and a blank configured value, status 4 yields "4"; with
	 * configured value "2", every failure yields "2"; with the flag false, null is returned and
	 * execute leaves the slot unchanged.
	 */
	public class ValidationStatus {
		public static final int Validation_Success 									= 0;
		public static final int Validation_Failed_EncounterID_NotFound_In_RefIDList	= 2;
		public static final int Validation_Failed_Encounter_Service_NotFoundStatus 	= 4;		
		
		private String FailedValidationStatus = "";
		
		private boolean setFailedValitationStatus = false;		
		
		public ValidationStatus(String FailedValidationStatus, boolean setFailedValitationStatus) {
			this.FailedValidationStatus = FailedValidationStatus;
			this.setFailedValitationStatus = setFailedValitationStatus;
		}
		
		public String getFailedValidationStatus(int status) throws Exception {
			if(!this.setFailedValitationStatus) {
				return null;
			}
			if(FailedValidationStatus != null && FailedValidationStatus.trim().length() > 0) {
				return this.FailedValidationStatus;
			} else {
				if(status == Validation_Success) {
					throw new Exception("getFeiledValidationStatus Error: got status Validation_Success.");
				} else {
					return "" + status;
				} 
			}
		}
	}
	
	/**
	 * Reads configuration once; defaults leave overwriting, throwing and mocking off and writing
	 * of failure statuses on, with "2" as the failure value.
	 */
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		this.sooWse = handler().filter().wsEndoint("sooWse");
		this.encounterWse = handler().filter().wsEndoint("encounterWse");
		this.overwriteAlreadyExistingSlot = handler().getAttrValBool("overwriteAlreadyExistingSlot", false);
		this.throwExceptionIfNotFound = handler().getAttrValBool("throwExceptionIfNotFound", false);
		this.mock = handler().getAttrValBool("mock", false);
		
		boolean setFailedValitationStatus = handler().getAttrValBool("setFailedValitationStatus", true);
		String FailedValidationStatus = handler().getAttrVal("defaultFailedValidationStatus", "" + ValidationStatus.Validation_Failed_EncounterID_NotFound_In_RefIDList);
		// A configured "0" or "1" is replaced by "2", so a failure marker written to the slot
		// cannot equal the "1" or "0" that a successful SOO lookup writes.
		if(FailedValidationStatus != null) {
			if(FailedValidationStatus.trim().equals("0")) FailedValidationStatus = ValidationStatus.Validation_Failed_EncounterID_NotFound_In_RefIDList + "";
			if(FailedValidationStatus.trim().equals("1")) FailedValidationStatus = ValidationStatus.Validation_Failed_EncounterID_NotFound_In_RefIDList + "";
		}
		this.vStatus = new ValidationStatus(FailedValidationStatus, setFailedValitationStatus);
		
		// A null result here makes _getSooVerficationDate take the date from creationTime instead.
		this.sooVerficationDate_VR = ((XdsValuesResolver)(Object)handler().getCP("sooVerficationDate"));
	}
	
	@Override
	public HandlerTerminationCondition execute(final XdsTransactionInstance trans) throws SException {		
		final XdsSubmitRqParser parser = trans.submitRequestParser();
		final XdsDocs docs = parser.getDocs();
		
		trans.stl().info("got '" + docs.size() + "' docs to check the encounterID");
		
		boolean metadataChanged = false;
		
		final Iterator<XdsDoc> it = docs.iterator();
		while (it.hasNext()) {
			final XdsDoc doc = it.next();
			try {				
				final XdsValueString uniqueID = XdsDoc.T_UniqueID.getXValue(doc);
				
				// A blank or missing existing slot counts as absent, so such documents are always
				// processed.
				final XdsValueString mdrElgaSOO = XdsDoc.T_MDRElgaSOOFlag.getXValue(doc);				
				if(mdrElgaSOO != null && mdrElgaSOO.value() != null && mdrElgaSOO.value().trim().length() > 0) {
					trans.stl().info(" Doc [" + uniqueID.value() + "] contains " + XdsDoc.T_MDRElgaSOOFlag.getId() + " Slot with value [" + mdrElgaSOO.value() + "] and overwriteAlreadyExistingSlot is [" + this.overwriteAlreadyExistingSlot + "]");
					
					if(!this.overwriteAlreadyExistingSlot) {
						continue;
					}
				}
				
				// Must succeed before any SOO call: only Validation_Success reaches _fetchSOO.
				final int isValid = _validate(parser, doc, trans);
				trans.stl().info("Document [" + uniqueID + "] -> isValid [" + isValid + "]");
				
				if(isValid != ValidationStatus.Validation_Success) {
					// Cannot throw here, because isValid is known to be non-zero.
					String FailedValidationStatus = vStatus.getFailedValidationStatus(isValid);
					if(FailedValidationStatus != null && FailedValidationStatus.length() > 0) {
						trans.stl().info("Add SOO FailedValidationStatus [" + FailedValidationStatus + "] for Dokcument [" + uniqueID + "]");
						
						// Removing before adding keeps a single MDRElgaSOOFlag slot; the slot
						// cache is then cleared so later reads see the new value.
						doc.removeSlot(XdsDoc.T_MDRElgaSOOFlag, trans.stl());
						doc.addSlot(XdsDoc.T_MDRElgaSOOFlag.getId(), FailedValidationStatus);
						doc.getSlots_cache().clear();
						
						metadataChanged = true;
					}
					// Failed documents never reach the SOO lookup, whether or not a status was
					// written.
					continue;
				}

				/*
				 * fetch SOO and update value in metadata
				 */

				String sooActive = "1"; // 1 = active
				// "1" when the SOO service reports active, otherwise "0"; the initial "1" is
				// always overwritten.
				boolean isActive = _fetchSOO(parser, doc, trans);
				if(isActive) {sooActive = "1";} else {sooActive = "0";}

				trans.stl().info("Add SOO Status [" + sooActive + "] for Dokcument [" + uniqueID + "]");

				doc.removeSlot(XdsDoc.T_MDRElgaSOOFlag, trans.stl());
				doc.addSlot(XdsDoc.T_MDRElgaSOOFlag.getId(), sooActive);
				doc.getSlots_cache().clear();
				
				metadataChanged = true;
			} catch (final Exception e) {
				throw new SException(SExceptionInfoSOO.SOOValueValitationException, "Error validating the SOO for doc [" + doc.getId() + "]", trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
			}
		}
		
		// Saving is needed for the slot edits to reach the SOAP message; the parser is rebuilt so
		// later handlers read the updated metadata.
		if(metadataChanged) {
			try {
				trans.data().soapRqMessage().saveChanges();
				trans.renewSubmitRqParser();
				trans.stl().trace("saveChanges on soapRqMessage done");
			} catch (Exception e) {
				throw new SException(SExceptionInfoXDS.UnexpectedError, "Error saving soapRqMessage for metadata changes.", trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
			}
		}
		
		// A failure to read the body for debug logging is only logged and does not stop the
		// handler.
		try {
			trans.stl().addContent(STLLevel.DEBUG, new STLXmlElemContent(trans.data().soapRqMessage().getSOAPBody(), "Encounter"));
		} catch (SOAPException e) {
			trans.stl().error(e);
		}
		
		return HandlerTerminationCondition.CONTINUE;
	}
	
	/**
	 * Returns the date string sent as the "date" parameter: the resolver's value when configured,
	 * otherwise creationTime, which must be non-blank or an SException is thrown.
	 */
	private String _getSooVerficationDate(XdsDoc doc, XdsTransactionInstance trans) throws Exception {
		/**
		 * sooVerficationDate
		 */
		
		String sooDate = null;
		if(sooVerficationDate_VR == null) {
			final XdsValueDate compareDateV = XdsDoc.T_CreationTime.getXValue(doc);
			if(compareDateV != null && compareDateV.getValueStr() != null && compareDateV.getValueStr().trim().length() != 0) {
				sooDate = compareDateV.getValueStr();
			} else {
				throw new SException(SExceptionInfoSOO.SOOValueValitationException, "XDS Doc Metadata.creationTime is empty.", trans.actHandlerExecuted().buildCfgHierarchyInfo());
			}
		} else {
			sooDate = sooVerficationDate_VR.resolveValue(trans.data(), null, trans.stl());
		}
		
		trans.stl().info("Soo Verfication Date [" + sooDate + "] sooVerficationDate_VR [" + (sooVerficationDate_VR == null ? "" : sooVerficationDate_VR.attribute()) + "]");
		
		return sooDate;
	}
	
	/**
	 * Repeats the metadata checks as hard errors, since it can be reached only after _validate
	 * succeeded; returns the SOO service's active flag.
	 */
	private boolean _fetchSOO(XdsSubmitRqParser parser, XdsDoc doc, XdsTransactionInstance trans) throws Exception {
		final XdsValueString kisPatientIDV = XdsDoc.T_SourcePatientId.getXValue(doc);	

		final XdsValueStringList refIdListV = XdsDoc.T_RefIdList.getXValue(doc);
		
		String sooDate = _getSooVerficationDate(doc, trans);
		
		/**
		 * Check & format the data
		 */
		if(kisPatientIDV == null || kisPatientIDV.value() == null || kisPatientIDV.value().trim().length() == 0) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "XDS Doc Metadata.sourcePatientID is empty.", trans.actHandlerExecuted().buildCfgHierarchyInfo());
		}
		if(sooDate == null || sooDate.trim().length() == 0) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "sooVerficationDate is empty.", trans.actHandlerExecuted().buildCfgHierarchyInfo());
		}
		
		if(refIdListV == null || refIdListV.value() == null || refIdListV.value().size() == 0) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "XDS Doc Metadata.referenceIdList is empty.", trans.actHandlerExecuted().buildCfgHierarchyInfo());
		}
		final List<String> encounterL = _filterRefIdList(refIdListV.value(), "urn:ihe:iti:xds:2015:encounterId");
		if(encounterL == null || encounterL.size() == 0) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "XDS Doc Metadata.referenceIdList.urn:ihe:iti:xds:2015:encounterId is empty.", trans.actHandlerExecuted().buildCfgHierarchyInfo());
		}		
			
		// get(0) is safe because _filterRefIdList throws on more than one match and the empty case
		// was rejected above.
		final boolean sooActive = _isElgaSOOActive(sooWse, kisPatientIDV.value(), encounterL.get(0), sooDate, trans);
		
		return sooActive;
	}
	
	/**
	 * Builds "&patid=..&encounter=..&date=.." and drops the leading "&" before sending. Example:
	 * patient P1 and encounter "E1^^^1.2.40" give "patid=P1&encounter=E1%5E%5E%5E1.2.40&date=...".
	 * The response must carry "SOOActive" and echo the same "encounter", or an exception is
	 * thrown.
	 */
	private boolean _isElgaSOOActive(WSE url, String kisPatientID, String encounterID, String compareDate, XdsTransactionInstance trans) throws Exception {
		final STL stl = trans.stl();		
		stl.startPart(this.getClass(), "SOO Validation for encounterID [" + encounterID + "] compareDate [" + compareDate + "]");
		stl.info("encounterID [" + encounterID + "] compareDate [" + compareDate + "]");
		try {
			String patID = _addQueryParam(kisPatientID, "patid", stl);
			String encounter = _addQueryParam(encounterID, "encounter", stl);
			String date = _addQueryParam(compareDate, "date", stl);
			
			String queryString = "";
			queryString = queryString.concat(patID);
			queryString = queryString.concat(encounter);
			queryString = queryString.concat(date);
			JSONObject rsp = null;
			if(mock) {
				/**
				 * in case of mocking make response from the cached json data
				 */
				Object testJsonData = trans.service().getCachedObject(SOOVerifiactionData);
				rsp = new JSONObject((String) testJsonData);
			} else {
				/**
				 * in case of not mocking make HTTP call to the service
				 */
				rsp = _makeHttpQuery(url, queryString.substring(1),stl,true); 
			}
			
			stl.debug("soo service result:" + rsp);
			boolean isSooActive = rsp.getBoolean("SOOActive");
			String rEncounterID = rsp.getString("encounter");
			if(!encounterID.equals(rEncounterID)) {
				throw new Exception("SOO Validation received different encounter ID's [" + encounterID + "," + rEncounterID + "]" );
			}
			stl.debug("SOO is [" + isSooActive + "] for encounter [" + encounterID + "] and compareDate [" + compareDate + "]");
			return isSooActive;		

		} finally {
			stl.stopActPart();	
		}
	}
	
	/**
	 * Distinguishes hard errors, thrown for a missing patient ID, uniqueID or creationTime, from
	 * soft failures, returned as code 2 when no encounter ID can be found in referenceIdList.
	 */
	private int _validate(XdsSubmitRqParser parser, XdsDoc doc, XdsTransactionInstance trans) throws Exception {
		final XdsValueString kisPatientIDV = XdsDoc.T_SourcePatientId.getXValue(doc);	

		final XdsValueStringList refIdListV = XdsDoc.T_RefIdList.getXValue(doc);
		
		final XdsValueDate compareDateV = XdsDoc.T_CreationTime.getXValue(doc);
		
		final XdsValueString uniqueIDV = XdsDoc.T_UniqueID.getXValue(doc);
		
		/**
		 * Check & format the data
		 */
		if(kisPatientIDV == null || kisPatientIDV.value() == null || kisPatientIDV.value().trim().length() == 0) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "XDS Doc Metadata.sourcePatientID is empty.", trans.actHandlerExecuted().buildCfgHierarchyInfo());
		}
		if(uniqueIDV == null || uniqueIDV.value() == null || uniqueIDV.value().trim().length() == 0) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "XDS Doc Metadata.uniqueID is empty.", this.getName());
		}
		if(compareDateV == null || compareDateV.getValueStr() == null || compareDateV.getValueStr().trim().length() == 0) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "XDS Doc Metadata.creationTime is empty.", this.getName());
		}
		if(refIdListV == null || refIdListV.value() == null || refIdListV.value().size() == 0) {
			trans.stl().warn("XDS Doc Metadata.referenceIdList is empty.");
			return ValidationStatus.Validation_Failed_EncounterID_NotFound_In_RefIDList;
		}
		final List<String> encounterL = _filterRefIdList(refIdListV.value(), "urn:ihe:iti:xds:2015:encounterId");
		if(encounterL == null || encounterL.size() == 0) {
			trans.stl().warn("XDS Doc Metadata Value for referenceIdList.urn:ihe:iti:xds:2015:encounterId is empty.");
			return ValidationStatus.Validation_Failed_EncounterID_NotFound_In_RefIDList;
		}
		
		// Only the encounter service's verdict decides success; a status other than 0 is logged
		// and passed back to execute.
		int status = _fetchEncounterID(encounterWse, encounterL.get(0), trans);
		if(status != ValidationStatus.Validation_Success) {
			trans.stl().warn(" Doc [" + uniqueIDV.value() + "] contains a NOT valid EncounterID, status [" + status + "]");
		} else {
			trans.stl().info(" Doc [" + uniqueIDV.value() + "] contains a VALID EncounterID.");
		}
		
		return status;
	}
	
	/**
	 * Keeps only CX values whose fifth component equals the requested type code and returns them
	 * as "id^^^authority". Example: "E1^^^1.2.40^urn:ihe:iti:xds:2015:encounterId" splits into
	 * [E1, "", "", 1.2.40, urn...] and yields "E1^^^1.2.40". Two matching entries throw, even when
	 * identical.
	 */
	private List<String> _filterRefIdList(List<String> values, String identifierTypeCode) throws SException {
		List<String> ret = null;
		if(values != null) {
			ret = new ArrayList<String>();
			for(String value: values) {
				// CX value: id^^^assigningAuthority^identifierTypeCode
				String[] components = value.split("\\^");
				// split drops trailing empty strings, so a value without a type code has at most
				// four components and is ignored.
				if(components.length > 4) {
					if(components[0] != null && components[4] != null && identifierTypeCode.equals(components[4])) {
						ret.add(components[0] + "^^^" + components[3]);
					}
				}
			}
		}
			
		// check
		if(ret.size() > 1) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "Got more than 1 XDS Doc Metadata Value for referenceIdList.urn:ihe:iti:xds:2015:encounterId", this.getName());
		}
		return ret;
	}
	
	/**
	 * Returns Validation_Success only when the service answers status "0" and echoes the same
	 * encounter; any other status returns 4 or throws, depending on throwExceptionIfNotFound.
	 */
	private int _fetchEncounterID(WSE url, String encounterID, XdsTransactionInstance trans) throws Exception {
		final STL stl = trans.stl();
		stl.startPart(this.getClass(), "EncounterID Validation for encounterID [" + encounterID + "]");
		stl.info("encounterID [" + encounterID + "]");
		try {
			
			String encounter = _addQueryParam(encounterID, "encounter", stl);			
			
			String queryString = "";
			queryString = queryString.concat(encounter);
			JSONObject rsp = null;
			if(mock) {
				/**
				 * in case of mocking make response from the cached json data
				 */
				Object testJsonData = trans.service().getCachedObject(EncounterVerificationData);
				rsp = new JSONObject((String) testJsonData);
			} else {
				/**
				 * in case of not mocking make HTTP call to the service
				 */
				rsp = _makeHttpQuery(url, queryString.substring(1),stl,true); 
			}
			
			stl.debug("encounter service result:" + rsp);
			String stat = rsp.getString("status");
			if(!"0".equals(stat)) {
				stl.warn("EncounterID not found [" + encounterID + "], received status:" + stat + ".");
				if(throwExceptionIfNotFound) {
					throw new SException(SExceptionInfoSOO.EncounterIDNotFound, "Received not found status from EncounterService. EncounterID not found [" + encounterID + "]", this.getName());
				}
				return ValidationStatus.Validation_Failed_Encounter_Service_NotFoundStatus;		
			}
			String rEncounterID = rsp.getString("encounter");
			// An echoed encounter that differs from the one sent always throws, regardless of
			// throwExceptionIfNotFound.
			if(!encounterID.equals(rEncounterID)) {
				stl.warn("EncounterID not fount [" + encounterID + "," + rEncounterID + "], got different encounterID back.");
				throw new SException(SExceptionInfoSOO.EncounterIDNotFound, "Received different encounterID [" + rsp + "] by the EncounterService. EncounterID not found [" + encounterID + "]", this.getName());
			}
			stl.info("EncounterID found [" + encounterID + "], received status:" + stat + ".");
			return ValidationStatus.Validation_Success;
		} finally {
			stl.stopActPart();	
		}
	}

	/**
	 * A blank value yields "", so that parameter is left out of the query altogether.
	 */
	private String _addQueryParam(String value, String name, STL stl) throws Exception {
		if(value == null || value.trim().length() == 0) {
			return "";
		}
		// The one-argument encode uses the platform default charset, so characters such as "^"
		// become percent escapes.
		final String param = URLEncoder.encode(value);
		return "&" + name + "=" + param;		
	}
	
	/**
	 * Appends the query, with a leading "?" added if missing, to the endpoint URL, sends a GET and
	 * returns the parsed JSON body.
	 */
	protected JSONObject _makeHttpQuery(WSE url, String queryString, STL stl, boolean logContent) throws Exception {    
        final SusiHttpClient httpClient = new SusiHttpClient(url, stl, "SOO/Encounter verification", null, logContent);
        
        if(queryString != null && !queryString.startsWith("?")) {
        	queryString = "?" + queryString;
        }
        final WSE wseUsed = new WSEWrapped(url, url.url() + (queryString != null ? queryString : ""));
        final HttpURLConnection connection = httpClient.connect(wseUsed, SusiHttpClient.HttpMethod.GET);       
        stl.info("search " + url);
         
        final JSONObject response = httpClient.processJson();
        // The response code is read after the body and only logged; it does not affect the
        // returned result.
        final int responseCode = connection.getResponseCode();
        stl.debug("responseCode:" + responseCode);
        			
		return response;			
	}	
}
