/*
 * Builds ebRIM AdhocQueryRequest and RetrieveDocumentSetRequest documents as DOM, sends them
 * through send() and hands back the answers. Each query method fills an ordered map of slot names
 * to values, using helpers that skip null arguments, and query() turns that map into Slot
 * elements. send() wraps the DOM in SOAP and calls the endpoint with a client configured from it.
 * retrieveDocument() parses the answer, picks the item whose unique id matches and reads its bytes
 * either inline or from the referenced attachment.
 */
package com.lanbelor.xds.query.stored;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.DocumentResponse;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.XdsRetrieveRspParser;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsRetrieveItemRsp;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.DateTimeRange;
import com.lanbelor.xds.query.stored.parameter.DocumentEntryPatientId;
import com.lanbelor.xds.query.stored.parameter.StoredQueryArgument;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registry stored queries (ITI-18) and document retrieve (ITI-43) against one endpoint. Query parameters that are
 * null are left out; the answers are returned as they came (the *Unparsed calls) for the caller's parsers.
 */
public class XdsQualifiedQuery {

	/**
	 * These are the same ids as the FindDocuments, FindDocumentsByReferenceId and GetDocuments
	 * entries in XdsIdentifier's table.
	 */
	public static final String FIND_DOCUMENTS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	public static final String FIND_DOCUMENTS_BY_REFERENCE_ID = "urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492";
	public static final String GET_DOCUMENTS = "urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4";
	static final String GET_ALL = "urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3";
	/**
	 * SOAP actions passed to send and on to the client call.
	 */
	static final String QUERY_ACTION = "urn:ihe:iti:2007:RegistryStoredQuery";
	static final String RETRIEVE_ACTION = "urn:ihe:iti:2007:RetrieveDocumentSet";

	/**
	 * Both fields are fixed per instance. Every call goes to this endpoint, and stl receives the
	 * debug lines and is handed to the client and the retrieve parser.
	 */
	private final SoapEndpoint endpoint;
	private final STL stl;

	public XdsQualifiedQuery(SoapEndpoint endpoint, STL stl) {
		this.endpoint = endpoint;
		this.stl = stl;
	}

	/** GetDocuments by entry UUIDs or unique ids */
	public SOAPMessage getDocumentsUnparsed(XdsAuditParameter ap, String[] uuids, String[] uids, String homeCommunityId) throws SException {
		// LinkedHashMap keeps the request's slots in insertion order. Null or empty arrays add no
		// slot, so with both arrays null the query carries no id slot at all.
		Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
		list(p, "$XDSDocumentEntryEntryUUID", uuids);
		list(p, "$XDSDocumentEntryUniqueId", uids);
		return query(GET_DOCUMENTS, ap, homeCommunityId, p);
	}

	/** FindDocuments of a patient */
	public SOAPMessage getDocumentsForPatientUnparsed(XdsAuditParameter ap, DocumentEntryPatientId pid, CodeQueryParameter classCode, CodeQueryParameter typeCode,
			CodeQueryParameter practiceSettingCode, DateTimeRange creationTime, DateTimeRange serviceStartTime, DateTimeRange serviceStopTime,
			CodeQueryParameter healthcareFacilityTypeCode, CodeQueryParameter eventCode, CodeQueryParameter confidentialityCode, String[] authorPerson,
			CodeQueryParameter formatCode, String[] status, String[] objectType, String homeCommunityId, String returnType) throws SException {
		// pid must not be null, since its value() is read here.
		Map<String, List<String>> p = findParams(pid.value(), classCode, typeCode, practiceSettingCode, creationTime, serviceStartTime, serviceStopTime,
				healthcareFacilityTypeCode, eventCode, confidentialityCode, authorPerson, formatCode, status, objectType);
		return query(FIND_DOCUMENTS, ap, homeCommunityId, p);
	}

	/** FindDocuments of a patient, the documents of the answer */
	public List<DocumentItem> getDocumentsForPatient(XdsAuditParameter ap, String pid, CodeQueryParameter classCode, CodeQueryParameter typeCode,
			CodeQueryParameter practiceSettingCode, DateTimeRange creationTime, DateTimeRange serviceStartTime, DateTimeRange serviceStopTime,
			CodeQueryParameter healthcareFacilityTypeCode, CodeQueryParameter eventCode, CodeQueryParameter confidentialityCode, String[] authorPerson,
			CodeQueryParameter formatCode, String[] status) throws SException {
		// objectType, homeCommunityId and returnType go as null, and parseAll keeps documents of
		// every status.
		return new ResultParser().parseAll(getDocumentsForPatientUnparsed(ap, new DocumentEntryPatientId(pid), classCode, typeCode, practiceSettingCode,
				creationTime, serviceStartTime, serviceStopTime, healthcareFacilityTypeCode, eventCode, confidentialityCode, authorPerson, formatCode, status,
				null, null, null)).getDocuments();
	}

	/** GetAll of a patient: documents, submission sets and folders of these statuses, with their associations */
	public SOAPMessage getAllForPatientSoap(XdsAuditParameter ap, String pid, String[] docStatus, String[] subSetStatus, String[] folderStatus,
			String[] assocStatus, CodeQueryParameter formatCode, CodeQueryParameter confidentialityCode, String homeCommunityId, String returnType) throws SException {
		return getAllForPatientSoap(ap, pid, docStatus, subSetStatus, folderStatus, assocStatus, formatCode, confidentialityCode, homeCommunityId, returnType, null);
	}

	/** GetAll of a patient, limited to the documents of a reference id ($OwnDocumentSetId) */
	public SOAPMessage getAllForPatientSoap(XdsAuditParameter ap, String pid, String[] docStatus, String[] subSetStatus, String[] folderStatus,
			String[] assocStatus, CodeQueryParameter formatCode, CodeQueryParameter confidentialityCode, String homeCommunityId, String returnType,
			String ownDocumentSetId) throws SException {
		Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
		// The patient id goes as one single-quoted value, not a parenthesized list: "P1" becomes
		// 'P1'.
		p.put("$patientId", List.of("'" + pid + "'"));
		list(p, "$XDSDocumentEntryStatus", docStatus);
		list(p, "$XDSSubmissionSetStatus", subSetStatus);
		list(p, "$XDSFolderStatus", folderStatus);
		list(p, "$XDSAssociationStatus", assocStatus);
		code(p, "$XDSDocumentEntryFormatCode", formatCode);
		code(p, "$XDSDocumentEntryConfidentialityCode", confidentialityCode);
		// Wrapped in an array so the id takes the list form "('X')", like the status slots.
		list(p, "$OwnDocumentSetId", ownDocumentSetId != null ? new String[] { ownDocumentSetId } : null);
		return query(GET_ALL, ap, homeCommunityId, p);
	}

	/** FindDocumentsByReferenceId of a patient */
	public SOAPMessage findDocumentsByReferenceIdUnparsed(XdsAuditParameter ap, String pid, StoredQueryArgument refIds, CodeQueryParameter classCode,
			CodeQueryParameter typeCode, CodeQueryParameter practiceSettingCode, DateTimeRange creationTime, DateTimeRange serviceStartTime,
			DateTimeRange serviceStopTime, CodeQueryParameter healthcareFacilityTypeCode, CodeQueryParameter eventCode, CodeQueryParameter confidentialityCode,
			String[] authorPerson, CodeQueryParameter formatCode, String[] status, String[] objectType, String homeCommunityId, String returnType) throws SException {
		Map<String, List<String>> p = findParams(pid, classCode, typeCode, practiceSettingCode, creationTime, serviceStartTime, serviceStopTime,
				healthcareFacilityTypeCode, eventCode, confidentialityCode, authorPerson, formatCode, status, objectType);
		// A null name gives the default slot, "XDSDocumentEntryReferenceIdList" gets a '$' prefix,
		// and "$foo" stays as it is. No values means no slot.
		String name = refIds.name() == null ? "$XDSDocumentEntryReferenceIdList" : refIds.name().startsWith("$") ? refIds.name() : "$" + refIds.name();
		list(p, name, refIds.values());
		return query(FIND_DOCUMENTS_BY_REFERENCE_ID, ap, homeCommunityId, p);
	}

	/** FindDocumentsByReferenceId (the argument's name with or without the leading '$'): the documents found */
	public List<DocumentItem> findDocumentsByReferenceId(XdsAuditParameter ap, String pid, StoredQueryArgument refIds, CodeQueryParameter classCode,
			CodeQueryParameter typeCode, CodeQueryParameter practiceSettingCode, DateTimeRange creationTime, DateTimeRange serviceStartTime,
			DateTimeRange serviceStopTime, CodeQueryParameter healthcareFacilityTypeCode, CodeQueryParameter eventCode, CodeQueryParameter confidentialityCode,
			String[] authorPerson, CodeQueryParameter formatCode, String[] status, String[] objectType, String homeCommunityId, String returnType) throws SException {
		// Passing a null body makes parseDocument read the answer's SOAP body.
		return new ResultParser().parseDocument(findDocumentsByReferenceIdUnparsed(ap, pid, refIds, classCode, typeCode, practiceSettingCode, creationTime,
				serviceStartTime, serviceStopTime, healthcareFacilityTypeCode, eventCode, confidentialityCode, authorPerson, formatCode, status, objectType,
				homeCommunityId, returnType), null);
	}

	/**
	 * Shared by FindDocuments and FindDocumentsByReferenceId. The patient id slot is always
	 * present and first; every other slot is added only when its argument is non-null.
	 */
	private static Map<String, List<String>> findParams(String pid, CodeQueryParameter classCode, CodeQueryParameter typeCode, CodeQueryParameter practiceSettingCode,
			DateTimeRange creationTime, DateTimeRange serviceStartTime, DateTimeRange serviceStopTime, CodeQueryParameter healthcareFacilityTypeCode,
			CodeQueryParameter eventCode, CodeQueryParameter confidentialityCode, String[] authorPerson, CodeQueryParameter formatCode, String[] status,
			String[] objectType) {
		Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
		p.put("$XDSDocumentEntryPatientId", List.of("'" + pid + "'"));
		code(p, "$XDSDocumentEntryClassCode", classCode);
		code(p, "$XDSDocumentEntryTypeCode", typeCode);
		code(p, "$XDSDocumentEntryPracticeSettingCode", practiceSettingCode);
		time(p, "$XDSDocumentEntryCreationTime", creationTime);
		time(p, "$XDSDocumentEntryServiceStartTime", serviceStartTime);
		time(p, "$XDSDocumentEntryServiceStopTime", serviceStopTime);
		code(p, "$XDSDocumentEntryHealthcareFacilityTypeCode", healthcareFacilityTypeCode);
		code(p, "$XDSDocumentEntryEventCodeList", eventCode);
		code(p, "$XDSDocumentEntryConfidentialityCode", confidentialityCode);
		list(p, "$XDSDocumentEntryAuthorPerson", authorPerson);
		code(p, "$XDSDocumentEntryFormatCode", formatCode);
		list(p, "$XDSDocumentEntryStatus", status);
		list(p, "$XDSDocumentEntryType", objectType);
		return p;
	}

	/**
	 * The code values are used as they are, one Value element each; a null parameter adds no slot.
	 */
	private static void code(Map<String, List<String>> p, String name, CodeQueryParameter c) {
		if (c != null)
			p.put(name, c.values());
	}

	/**
	 * Each bound is optional and gets its own slot: "$XDSDocumentEntryCreationTime" with only a
	 * from value adds just "$XDSDocumentEntryCreationTimeFrom".
	 */
	private static void time(Map<String, List<String>> p, String name, DateTimeRange r) {
		if (r != null && r.from() != null)
			p.put(name + "From", List.of(r.from()));
		if (r != null && r.to() != null)
			p.put(name + "To", List.of(r.to()));
	}

	/**
	 * Joins all values into one parenthesized, quoted Value: {"a", "b"} gives "('a','b')". The
	 * comma test works because the builder starts with "(", length 1, so only the first value goes
	 * without a comma.
	 */
	private static void list(Map<String, List<String>> p, String name, String[] values) {
		if (values == null || values.length == 0)
			return;
		StringBuilder b = new StringBuilder("(");
		for (String v : values)
			b.append(b.length() > 1 ? "," : "").append("'").append(v).append("'");
		p.put(name, List.of(b.append(")").toString()));
	}

	private SOAPMessage query(String queryId, XdsAuditParameter ap, String homeCommunityId, Map<String, List<String>> params) throws SException {
		Document d = newDocument();
		// ResponseOption always asks for LeafClass with composed objects, so the answer carries
		// full objects with their classifications, which ResultParser reads.
		Element rq = (Element) d.appendChild(d.createElementNS(XdsParser.QUERY_NS, "query:AdhocQueryRequest"));
		Element ro = (Element) rq.appendChild(d.createElementNS(XdsParser.QUERY_NS, "query:ResponseOption"));
		ro.setAttribute("returnComposedObjects", "true");
		ro.setAttribute("returnType", "LeafClass");
		Element q = (Element) rq.appendChild(d.createElementNS(XdsObjBase.RIM_NS, "rim:AdhocQuery"));
		q.setAttribute("id", queryId);
		// The home attribute is written only when a home community id is given.
		if (homeCommunityId != null)
			q.setAttribute("home", homeCommunityId);
		// One Slot per map entry in insertion order, with one Value element per list entry.
		for (Map.Entry<String, List<String>> e : params.entrySet()) {
			Element slot = (Element) q.appendChild(d.createElementNS(XdsObjBase.RIM_NS, "rim:Slot"));
			slot.setAttribute("name", e.getKey());
			Element vl = (Element) slot.appendChild(d.createElementNS(XdsObjBase.RIM_NS, "rim:ValueList"));
			for (String v : e.getValue())
				vl.appendChild(d.createElementNS(XdsObjBase.RIM_NS, "rim:Value")).setTextContent(v);
		}
		// Logged before sending, so the request parameters appear even when the call then fails.
		stl.debug("stored query " + queryId + " " + params + (ap != null ? " (" + ap + ")" : ""));
		return send(d, QUERY_ACTION, false);
	}

	/** Retrieves the document (ITI-43) from its repository, for the audit's participant. */
	public DocumentResponse retrieveDocument(DocumentItem item, XdsAuditParameter ap, STL stl) throws SException {
		// This debug line uses the stl argument; the retrieve itself logs through the instance's
		// stl.
		stl.debug("retrieve " + item.getUniqueID() + (ap != null ? " (" + ap + ")" : ""));
		return retrieveDocument(item);
	}

	/** Retrieves the document (ITI-43) from its repository. */
	public DocumentResponse retrieveDocument(DocumentItem item) throws SException {
		// The item must carry a unique id, because it is both sent and compared with each returned
		// item. HomeCommunityId is added only when known.
		Document d = newDocument();
		Element rq = (Element) d.appendChild(d.createElementNS(XdsParser.XDSB_NS, "xdsb:RetrieveDocumentSetRequest"));
		Element dr = (Element) rq.appendChild(d.createElementNS(XdsParser.XDSB_NS, "xdsb:DocumentRequest"));
		if (item.getHomeCommunityID() != null)
			dr.appendChild(d.createElementNS(XdsParser.XDSB_NS, "xdsb:HomeCommunityId")).setTextContent(item.getHomeCommunityID());
		dr.appendChild(d.createElementNS(XdsParser.XDSB_NS, "xdsb:RepositoryUniqueId")).setTextContent(item.getRepositoryUniqueID());
		dr.appendChild(d.createElementNS(XdsParser.XDSB_NS, "xdsb:DocumentUniqueId")).setTextContent(item.getUniqueID());
		// Sent as a multipart message with no attachments of its own, rather than as plain SOAP.
		SOAPMessage rsp = send(d, RETRIEVE_ACTION, true);
		try {
			XdsRetrieveRspParser p = new XdsRetrieveRspParser(rsp.getSOAPBody(), stl);
			XdsStatusParser status = p.status();
			// Only the item whose docUid equals the requested unique id counts; other items in the
			// answer are ignored.
			for (XdsRetrieveItemRsp r : p.items())
				if (item.getUniqueID().equals(r.docUid()))
					return new DocumentResponse(r.docUid(), r.mimeType(), content(rsp, r));
			// Without a match, the first registry error is thrown; if there is none,
			// IHE_XDSMissingDocument is thrown with the status text.
			if (!status.registryErrors().isEmpty())
				throw status.registryErrors().get(0);
			throw new SException(SExceptionInfoXDS.IHE_XDSMissingDocument, "document " + item.getUniqueID() + " not retrieved: " + status, endpoint.address());
		} catch (SException e) {
			throw e;
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.IHE_XDSRepositoryError, e.getMessage(), endpoint.address(), e);
		}
	}

	/** the document of a DocumentResponse: inline, or the attachment its xop:Include names */
	private static byte[] content(SOAPMessage rsp, XdsRetrieveItemRsp r) throws Exception {
		byte[] inline = r.getAttachment();
		if (inline != null)
			return inline;
		// If no Include element exists, inc is null, and the resulting exception reaches
		// retrieveDocument as an IHE_XDSRepositoryError.
		Element inc = (Element) r.xmlRef().getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include").item(0);
		// The href loses its cid: scheme and is URL-decoded: "cid:doc%401" gives "doc@1". That
		// matches an attachment whose Content-Id is "<doc@1>" once the angle brackets are removed.
		String cid = java.net.URLDecoder.decode(inc.getAttribute("href").replaceFirst("^cid:", ""), "UTF-8");
		for (Iterator<?> it = rsp.getAttachments(); it.hasNext();) {
			AttachmentPart a = (AttachmentPart) it.next();
			if (a.getContentId() != null && a.getContentId().replaceAll("^<|>$", "").equals(cid))
				return a.getRawContentBytes();
		}
		// A missing attachment also ends as IHE_XDSRepositoryError in retrieveDocument.
		throw new Exception("no attachment " + cid);
	}

	private SOAPMessage send(Document body, String action, boolean multipart) throws SException {
		try {
			SoapParameter param = new SoapParameter(endpoint, action, null, null, null, null);
			SoapMessageCreator c = new SoapMessageCreator();
			SOAPMessage m = multipart ? c.createSoapAttachment(param, body, new SoapAttachment[0]) : c.createSoap(param, body);
			// An XdsB12Endpoint supplies its own WSE and assertions; any other endpoint gets a
			// WSEImpl built from its address and no assertions.
			WSE wse = endpoint instanceof XdsB12Endpoint ? ((XdsB12Endpoint) endpoint).wse() : new WSEImpl(endpoint.address());
			Element[] assertions = endpoint instanceof XdsB12Endpoint ? ((XdsB12Endpoint) endpoint).assertions() : null;
			SOAPMessage rsp = new SusiSoapClient(wse, assertions, stl).call(m, action).soap();
			// A missing answer is an error, so callers never receive null.
			if (rsp == null)
				throw new SException(SExceptionInfoXDS.XDSRequestFailed, "no answer to " + action, endpoint.address());
			return rsp;
		} catch (SException e) {
			throw e;
		} catch (Exception e) {
			// Failures other than SException are wrapped with the action name and the endpoint
			// address.
			throw new SException(SExceptionInfoXDS.XDSRequestFailed, action + ": " + e.getMessage(), endpoint.address(), e);
		}
	}

	static Document newDocument() throws SException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Builds a new namespace-aware factory on every call. Any configuration failure
			// becomes an UnexpectedError SException.
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.UnexpectedError, e.getMessage(), "XdsQualifiedQuery", e);
		}
	}
}
