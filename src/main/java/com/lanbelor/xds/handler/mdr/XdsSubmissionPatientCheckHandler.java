/*
 * For each document in an XDS submission, a patient is built from the document's source patient
 * info and source patient id, its identifiers are deduplicated, and exactly one identifier whose
 * root is a configured source domain is required. That identifier drives a PDQ query. Depending on
 * how many matches come back and on the configured flags, the match replaces the built patient, an
 * error is raised, or the built patient is fed to the PIX manager. The resulting patient is cached
 * in the transaction under a fixed key. With several documents, each one overwrites the cached
 * patient of the one before. classLoaded sets the clients, domains and flags that executeSubmitRq
 * reads.
 */
package com.lanbelor.xds.handler.mdr;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.v25.message.ADT_A01;
import ca.uhn.hl7v2.model.v25.segment.PID;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.mapping.AbstractMapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v2v3.segments.PIDConverter;
import com.lanbelor.hl7v3.messages.patient.creators.RecordAddedPatientCreator;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.susi.hl7.client.ResponseParser;
import com.lanbelor.susi.hl7.v2.util.V2TerserUtil;
import com.lanbelor.xds.handler.XdsSubmitRqHandler;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class XdsSubmissionPatientCheckHandler extends XdsSubmitRqHandler {
	
	/**
	 * Key for the resolved patient in the transaction's cached objects, written once per processed
	 * document.
	 */
	public static final String XDS_SUBMISSION_PATIENT_KEY = "XDS_SUBMISSION_PATIENT";

	private PdqV3ClientResource pdqClient = null;
	private PixV3ClientResource pixClient = null;
	/**
	 * These defaults equal the ones passed to getAttrValBool in classLoaded, so a handler with no
	 * attributes behaves the same.
	 */
	private boolean errorIfNotFound = false;
	private boolean insertIfNotFound = true;
	private boolean errorIfMoreThanOneFound = true;
	private List<String> sourceDomains = null;
	
	/*
	 * Resources (pdqClient, pixClient)
	 */
	
	@Override
	public void classLoaded() throws CodeSystemException {
		try {
			super.classLoaded();
			this.pdqClient = (PdqV3ClientResource) this.handler().filter().resource("pdqClient");
			this.pixClient = (PixV3ClientResource) this.handler().filter().resource("pixClient");
			// These domain strings are compared against identifier roots when the source id is
			// selected.
			this.sourceDomains = this.handler().filter().domains("sourceDomains").list().stream().map(Domain::domain).collect(Collectors.toList());
			
			this.errorIfNotFound = this.handler().getAttrValBool("errorIfNotFound", false);
			this.insertIfNotFound = this.handler().getAttrValBool("insertIfNotFound", true);
			this.errorIfMoreThanOneFound = this.handler().getAttrValBool("errorIfMoreThanOneFound", true);
		} catch (Exception e) {
			// Any failure is wrapped, including a resource that is not of the cast client type.
			throw new CodeSystemException("Configuration could not be loaded!", e);					
		}
	}

	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException {
		
		XdsSubmitRqParser submitRqParser = trans.submitRequestParser();
		for(XdsDoc doc: submitRqParser.getDocs()) {
			try {
				trans.stl().info("Parsing the Patient info from the submission");
				List<String> patientInfo = XdsDoc.T_SourcePatientInfo.getXValue(doc).value();
				// Keys are PID field numbers and values are raw field contents.
				Hashtable<Integer, String> patientAttributes = extractKeyValuePairs(patientInfo);
				String patientId = XdsDoc.T_SourcePatientId.getXValue(doc).value();
				if (patientId != null) {
					// Field 3 of PID holds the identifier list. The source patient id is appended
					// after "~", the repetition separator set in createPatient, so "X" and "Y"
					// become "X~Y".
					if (patientAttributes.containsKey(3)) {
						patientAttributes.put(3, patientAttributes.get(3) + "~" + patientId);
					} else {
						patientAttributes.put(3, patientId);
					}
				}
				trans.stl().info("The following Attributes were extracted: " + patientAttributes);
				
				trans.stl().info("Removing Id Duplicates!");
				Patient patient = createPatient(patientAttributes);
				
				// The same identifier can arrive both in PID-3 and as the source patient id, so
				// repeats are removed here.
				List<II> patientIDs = removeDuplicates(patient.getId());
				
				// patientIDs is a separate list, so clearing the patient's own list before
				// refilling it loses nothing.
				patient.getId().clear();
				((PRPAMT201301UV02Patient)patient).getId().addAll(patientIDs);

				trans.stl().info("Extracting Source Id");
				// Exactly one identifier must match. For example, roots A and B that are both in
				// sourceDomains give two matches, which is an error.
				List<II> sourceIds = patientIDs.stream().filter(x -> x != null && x.getRoot() != null && this.sourceDomains.contains(x.getRoot())).collect(Collectors.toList());
				if(sourceIds == null || sourceIds.size()  == 0) 
					throw new Exception("No Patient Source Id found!");
				else if(sourceIds.size() > 1) 
					throw new Exception("More than ONE Patient Source Id found!");
				
				// Querying for if the patient matching the supplied data exist in the PDS
				trans.stl().info("Querying the PDQ Supplier for the received Patient");
				PdqV3Consumer pdqConsumer = pdqClient.createConsumer(trans);
				
				// The PDQ query is keyed on this single source identifier only.
				pdqConsumer.addId(sourceIds.get(0));

				PRPAIN201306UV02 response = pdqConsumer.findCandidatesQuerySend(pdqConsumer.findCandidatesQueryParse());
				
				if (!ResponseParser.parseResponse(response, trans))
					throw new Exception("An error happened when Querying the PDS: " + AcknowledgementExtractor.extractErrorDetails(response));
				
				int count = FindCandidatesResponseExtractor.countPatient(response);
				
				
				trans.stl().info(count + " Records found in the PDQ Supplier!");
				
				// The branches are checked in order. With errorIfMoreThanOneFound off, a count of
				// 2 skips the equality test and falls through to the not-found branches, so it may
				// be inserted into PIX.
				if(this.errorIfMoreThanOneFound && count > 1)
					throw new Exception("More than one patient found!");
				else if(count == 1) {
					trans.stl().info("One Patient was found in the PDQ Supplier, the data will be used for the Notification!");
					// The first candidate from PDQ replaces the patient built from the submission.
					patient = FindCandidatesResponseExtractor.extractPatient(response, 0);
				} else if(this.errorIfNotFound) 
					throw new Exception("No Patient Found with the provided Data!");
				else if(this.insertIfNotFound) {
					trans.stl().info("No Patient was found in the PDQ Supplier, Inserting a record in the PIX Manager!");
					
					PixV3Consumer pixconsumer = pixClient.createConsumer(trans);
					PRPAIN201301UV02 feed = pixconsumer.recordAddedParse((PRPAMT201301UV02Patient) patient, null, null, null);
					MCCIIN000002UV01 ack = pixconsumer.recordAddedSend(feed);
					if (!ResponseParser.parseResponse(ack, trans))
						throw new Exception("An error happened when Querying the PDS: " + AcknowledgementExtractor.extractErrorDetails(ack));
					trans.stl().info("The patient was successfully stored in the PIX Manager!");
				}
				
				trans.data().cachedObjects().put(XDS_SUBMISSION_PATIENT_KEY, patient);

			} catch (Exception e) {
				// SExceptions pass through unchanged. Every other exception, including the plain
				// ones thrown above, becomes IHE_XDSUnknownPatientId, and the first failing
				// document ends the loop.
				if(e instanceof SException)
					throw (SException) e;
					
				throw new SException(SExceptionInfoXDS.IHE_XDSUnknownPatientId, "Unable to feed to find/feed the patient from/to PIX.", handler().buildCfgHierarchyInfo(), e);
			}
		}
		
		return HandlerTerminationCondition.CONTINUE;
	}


	/**
	 * An HL7 v2 ADT_A01 serves only as a carrier for the PID segment, which PIDConverter maps into
	 * a v3 patient. A null map yields null.
	 */
	private static PRPAMT201301UV02Patient createPatient(Hashtable<Integer, String> patientAttributes) throws HL7Exception, MappingException {
		PRPAMT201301UV02Patient ret = null;
		if (patientAttributes != null) {
			RecordAddedPatientCreator patientCreator = new RecordAddedPatientCreator();
			ADT_A01 feed = new ADT_A01();
			
			// MSH-1 and MSH-2 supply the field separator and encoding characters that the field
			// values are written with.
			Terser.set(feed.getMSH(), 1, 0, 1, 1, "|");
			Terser.set(feed.getMSH(), 2, 0, 1, 1, "^~\\&");
			
			PID pid = feed.getPID();
			for (Integer index : patientAttributes.keySet()) {
				V2TerserUtil.setField(pid, index, patientAttributes.get(index));
			}
			PIDConverter.convertPID(pid, patientCreator, AbstractMapper.getDefaultMapperConfiguration());
			ret = (PRPAMT201301UV02Patient) patientCreator.getPatient();
		}
		return ret;
	}

	/**
	 * Each entry is read as a four-character prefix, then "field|value". For example,
	 * "PID-5|Doe^John" gives key 5 and value "Doe^John". A repeated field number keeps the last
	 * value. A missing "|" or a non-numeric key throws, and the caller wraps the exception.
	 */
	private static Hashtable<Integer, String> extractKeyValuePairs(List<String> patientInfo) {
		Hashtable<Integer, String> ret = new Hashtable<>();
		
		if (patientInfo != null) {
			for (String string : patientInfo) {
				if(string != null) {
					String keyValue = string.substring(4);
					String key = keyValue.substring(0, keyValue.indexOf("|"));
					String value = keyValue.substring(keyValue.indexOf("|") + 1, keyValue.length());
					ret.put(Integer.parseInt(key), value);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Order of first occurrence is kept and null entries are dropped. Each candidate is checked
	 * against all ids kept so far.
	 */
	private static List<II> removeDuplicates(List<? extends II> ids) {
		List<II> ret = null;
		if (ids != null) {
			ret = new ArrayList<>();
			for (II id : ids) {
				if(id != null && !ret.stream().filter(x -> equals(x, id)).findAny().isPresent())
					ret.add(id);
			}
		}
		return ret;
	}
	 
	/**
	 * Identifiers match on class, extension and root only. removeDuplicates never passes a null
	 * first argument.
	 */
	private static boolean equals(II obj1, II obj2) {
		if (obj1 == obj2)
			return true;
		if (obj2 == null)
			return false;
		if (obj1.getClass() != obj2.getClass())
			return false;
		return Objects.equals(obj1.getExtension(), obj2.getExtension()) && Objects.equals(obj1.getRoot(), obj2.getRoot());
	}
}
