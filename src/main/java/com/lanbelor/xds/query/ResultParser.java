/*
 * Turns the DOM of a SOAP body into DocumentItems in two phases. walk() descends the tree once: it
 * builds DocumentItems and SubmissionSetItems from ExtrinsicObjects and RegistryPackages, and sets
 * aside every Classification, ExternalIdentifier and Association element. parse() then links those
 * elements to the objects by id, so their position in the body does not matter. Finally it gives
 * documents without a HasMember link the message's single submission set.
 */
package com.lanbelor.xds.query;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.MimeType;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the ebRIM 3.0 metadata of an XDS.b message (ProvideAndRegisterDocumentSetRequest,
 * SubmitObjectsRequest, AdhocQueryResponse, ...) into {@link DocumentItem}s: every
 * ExtrinsicObject in the body becomes one DocumentItem, the RegistryPackage classified as
 * SubmissionSet becomes the {@link SubmissionSetItem} of the documents it holds (by HasMember
 * association, or the only one of the message). Classifications and ExternalIdentifiers are
 * found inside their object or anywhere else in the body (by classifiedObject / registryObject).
 * Slots that are not standard document slots go to {@link DocumentItem#getCustomSlotMap()}.
 */
public class ResultParser {

	/**
	 * rimName accepts only elements in this namespace or in none. Elements of any other namespace
	 * are treated as containers and searched through.
	 */
	private static final String NS_RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";

	// document entry classification schemes
	private static final String DOC_CLASS_CODE = "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a";
	private static final String DOC_CONFIDENTIALITY_CODE = "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f";
	private static final String DOC_EVENT_CODE = "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4";
	private static final String DOC_FORMAT_CODE = "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d";
	private static final String DOC_HEALTHCARE_FACILITY_CODE = "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1";
	private static final String DOC_PRACTICE_SETTING_CODE = "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead";
	private static final String DOC_TYPE_CODE = "urn:uuid:f0306f51-975f-434e-a61c-c59651d9d19d";
	private static final String DOC_AUTHOR = "urn:uuid:93606bcb-3d4d-4bd6-ab68-8aa7e5e3c27b";
	// document entry external identifiers
	private static final String DOC_PATIENT_ID = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	private static final String DOC_UNIQUE_ID = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	// submission set
	private static final String SS_NODE = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
	private static final String SS_CONTENT_TYPE_CODE = "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500";
	private static final String SS_AUTHOR = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";
	private static final String SS_UNIQUE_ID = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
	private static final String SS_SOURCE_ID = "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832";
	private static final String SS_PATIENT_ID = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446";

	private static final String STATUS_APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	/**
	 * Compared with the part of associationType after its last ':', so both the short form and a
	 * full URN ending in HasMember match.
	 */
	private static final String ASSOC_HAS_MEMBER = "HasMember";
	private static final String[] ASSOC_PARENT = { "RPLC", "APND", "XFRM", "XFRM_RPLC", "signs" };

	private static final String SLOT_REFERENCE_ID_LIST = "urn:ihe:iti:xds:2013:referenceIdList";

	public ResultParser() {
	}

	/**
	 * All documents of the message. A null message gives an empty content.
	 */
	public PatientContent parseAll(SOAPMessage msg) throws SException {
		return parseAll(msg, false);
	}

	/**
	 * All documents of the message. A null message gives an empty content.
	 * @param approvedOnly true: leave out documents whose status is set and not Approved
	 */
	public PatientContent parseAll(SOAPMessage msg, boolean approvedOnly) throws SException {
		// PatientContent turns the null list into an empty one, so callers never see a null
		// document list.
		if (msg == null)
			return new PatientContent(null);
		List<DocumentItem> docs = parse(body(msg));
		if (approvedOnly)
			docs.removeIf(d -> d.getStatus() != null && !STATUS_APPROVED.equals(d.getStatus()));
		return new PatientContent(docs);
	}

	/**
	 * The documents of the given body (or, when it is null, of the message's body); an empty list
	 * when there is neither.
	 */
	public List<DocumentItem> parseDocument(SOAPMessage msg, Element body) throws SException {
		if (body == null && msg != null)
			body = body(msg);
		if (body == null)
			return new ArrayList<DocumentItem>();
		return parse(body);
	}

	private Element body(SOAPMessage msg) throws SException {
		try {
			return msg.getSOAPBody();
		} catch (SOAPException e) {
			throw new SException(SExceptionInfoXDS.CouldNotParseMetadata, "unable to read the SOAP body: " + e.getMessage(), e);
		}
	}

	/** What one walk over the body collects. */
	private static class Found {
		Map<String, DocumentItem> docs = new LinkedHashMap<String, DocumentItem>();
		Map<String, SubmissionSetItem> packages = new LinkedHashMap<String, SubmissionSetItem>();
		List<Element> classifications = new ArrayList<Element>();
		List<Element> externalIds = new ArrayList<Element>();
		List<Element> associations = new ArrayList<Element>();
	}

	/**
	 * Linking runs only after the whole walk, so a Classification, ExternalIdentifier or
	 * Association may stand before or after its object. The passes run in order: submission set
	 * ids, classifications, identifiers, associations, then the single-set fallback.
	 */
	private List<DocumentItem> parse(Element root) {
		Found f = new Found();
		walk(root, f);

		Set<String> ssIds = new HashSet<String>();
		for (Element c : f.classifications)
			if (SS_NODE.equals(c.getAttribute("classificationNode")))
				ssIds.add(target(c, "classifiedObject"));

		for (Element c : f.classifications) {
			String t = target(c, "classifiedObject");
			String scheme = c.getAttribute("classificationScheme");
			// Documents are checked before packages. A target that is neither, or null, is
			// dropped.
			if (f.docs.containsKey(t))
				docClassification(f.docs.get(t), scheme, c);
			else if (f.packages.containsKey(t))
				ssClassification(f.packages.get(t), scheme, c);
		}
		for (Element e : f.externalIds) {
			String t = target(e, "registryObject");
			String scheme = e.getAttribute("identificationScheme");
			String value = attr(e, "value");
			if (f.docs.containsKey(t)) {
				DocumentItem d = f.docs.get(t);
				if (DOC_PATIENT_ID.equals(scheme))
					d.setPatientID(value);
				else if (DOC_UNIQUE_ID.equals(scheme))
					d.setUniqueID(value);
			} else if (f.packages.containsKey(t)) {
				SubmissionSetItem s = f.packages.get(t);
				if (SS_PATIENT_ID.equals(scheme))
					s.setPatientID(value);
				else if (SS_UNIQUE_ID.equals(scheme))
					s.setUniqueID(value);
				else if (SS_SOURCE_ID.equals(scheme))
					s.setSourceID(value);
			}
		}
		for (Element a : f.associations) {
			String type = a.getAttribute("associationType");
			// Keeps the text after the last ':'; with no colon lastIndexOf gives -1, so the whole
			// value is kept. For example
			// "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember" gives "HasMember".
			String type1 = type.substring(type.lastIndexOf(':') + 1);
			String source = a.getAttribute("sourceObject");
			DocumentItem targetDoc = f.docs.get(a.getAttribute("targetObject"));
			// A HasMember only links when its source is a parsed package classified as a
			// submission set and its target is a parsed document. Anything else falls through to
			// the parent check.
			if (ASSOC_HAS_MEMBER.equals(type1) && targetDoc != null && ssIds.contains(source) && f.packages.containsKey(source)) {
				targetDoc.setSubmissionSet(f.packages.get(source));
				continue;
			}
			DocumentItem sourceDoc = f.docs.get(source);
			if (sourceDoc == null)
				continue;
			// At most one parent type matches. If several such associations name the same source,
			// the last one in body order sets the parent.
			for (String p : ASSOC_PARENT)
				if (p.equals(type1)) {
					sourceDoc.setParentDocumentID(a.getAttribute("targetObject"));
					sourceDoc.setParentDocumentRelationship(p);
				}
		}

		// documents without a HasMember association belong to the only submission set, if there is one
		SubmissionSetItem only = null;
		// Counts only submission set ids that have a parsed package. With two sets ssCount is 2
		// and unlinked documents keep a null submission set; with one set, every unlinked document
		// gets that same instance.
		int ssCount = 0;
		for (String id : ssIds)
			if (f.packages.containsKey(id)) {
				only = f.packages.get(id);
				ssCount++;
			}
		List<DocumentItem> ret = new ArrayList<DocumentItem>(f.docs.values());
		if (ssCount == 1)
			for (DocumentItem d : ret)
				if (d.getSubmissionSet() == null)
					d.setSubmissionSet(only);
		return ret;
	}

	/**
	 * Recursive descent over element children. Elements outside the ebRIM namespace and plain
	 * ebRIM containers are searched through. ExtrinsicObjects and RegistryPackages are built and
	 * then searched for nested entries. Slot, Name and Description are skipped because document()
	 * and registryPackage() read them. The three link element kinds are kept whole.
	 */
	private void walk(Element e, Found f) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element c = (Element) n;
			String name = rimName(c);
			if (name == null) {
				walk(c, f);
			} else if (name.equals("ExtrinsicObject")) {
				DocumentItem d = document(c);
				// Documents without an id still get a unique key; the third one, with two already
				// stored, gets "#doc2". Nothing can link to them, since even their nested
				// classifications resolve to a null target. A repeated id replaces the earlier
				// document but keeps its position.
				f.docs.put(d.getUUID() != null ? d.getUUID() : "#doc" + f.docs.size(), d);
				walk(c, f);
			} else if (name.equals("RegistryPackage")) {
				SubmissionSetItem s = registryPackage(c);
				f.packages.put(s.getUUID() != null ? s.getUUID() : "#pkg" + f.packages.size(), s);
				walk(c, f);
			} else if (name.equals("Classification")) {
				f.classifications.add(c);
			} else if (name.equals("ExternalIdentifier")) {
				f.externalIds.add(c);
			} else if (name.equals("Association")) {
				f.associations.add(c);
			} else if (!name.equals("Slot") && !name.equals("Name") && !name.equals("Description")) {
				walk(c, f);
			}
		}
	}

	private DocumentItem document(Element eo) {
		DocumentItem d = new DocumentItem(attr(eo, "id"));
		String mime = attr(eo, "mimeType");
		if (mime != null)
			d.setMimeType(new MimeType(mime, mime));
		d.setStatus(attr(eo, "status"));
		String home = attr(eo, "home");
		d.setHomeCommunityID(home != null ? home : attr(eo, "homeCommunityId"));
		for (Element c : children(eo)) {
			String name = rimName(c);
			if ("Name".equals(name))
				d.setName(localizedString(c));
			else if ("Description".equals(name))
				d.setDescription(localizedString(c));
			else if ("Slot".equals(name))
				docSlot(d, c.getAttribute("name"), slotValues(c));
		}
		return d;
	}

	private void docSlot(DocumentItem d, String name, List<String> values) {
		// Single-valued slots use the first Value. An empty ValueList gives null, so the setter
		// then clears the field.
		String first = values.isEmpty() ? null : values.get(0);
		switch (name) {
		case "creationTime":
			d.setCreationTime(parseTime(first));
			break;
		case "serviceStartTime":
			d.setServiceStartTime(parseTime(first));
			break;
		case "serviceStopTime":
			d.setServiceStopTime(parseTime(first));
			break;
		case "sourcePatientId":
			d.setSourceRecordTargetID(first);
			break;
		case "sourcePatientInfo":
			d.setSourceRecordTargetInfo(values);
			break;
		case "languageCode":
			d.setLanguageCode(first);
			break;
		case "legalAuthenticator":
			d.setLegalAuthenticator(first);
			break;
		case "repositoryUniqueId":
			d.setRepositoryUniqueID(first);
			break;
		case "hash":
			d.setHash(first);
			break;
		// "1024" sets 1024, and no values sets null. An unparsable value such as "12kb" throws
		// before the setter runs, so any earlier size stays.
		case "size":
			try {
				d.setSize(first != null ? Long.valueOf(first) : null);
			} catch (NumberFormatException e) {
				// an invalid size is left unset
			}
			break;
		case SLOT_REFERENCE_ID_LIST:
			d.getReferenceIdList().addAll(values);
			break;
		default:
			// Any other slot name goes to the custom slot map. A repeated name appends its values
			// to the list stored first, which is the fresh list slotValues returned.
			List<String> l = d.getCustomSlotMap().get(name);
			if (l == null)
				d.getCustomSlotMap().put(name, values);
			else
				l.addAll(values);
		}
	}

	private void docClassification(DocumentItem d, String scheme, Element c) {
		// getAttribute yields an empty string when the scheme is absent, so the switch never sees
		// null, and such classifications fall to default. Single codes overwrite, so the last one
		// wins, while confidentiality and event codes accumulate.
		switch (scheme) {
		case DOC_CLASS_CODE:
			d.setClassCode(code(c));
			break;
		case DOC_CONFIDENTIALITY_CODE:
			d.addConfidentialityCode(code(c));
			break;
		case DOC_EVENT_CODE:
			d.addEventCode(code(c));
			break;
		case DOC_FORMAT_CODE:
			d.setFormatCode(code(c));
			break;
		case DOC_HEALTHCARE_FACILITY_CODE:
			d.setHealthcareFacilityCode(code(c));
			break;
		case DOC_PRACTICE_SETTING_CODE:
			d.setPracticeSettingCode(code(c));
			break;
		case DOC_TYPE_CODE:
			d.setTypeCode(code(c));
			break;
		case DOC_AUTHOR:
			if (d.getAuthor() == null)
				d.setAuthor(new ArrayList<AuthorMetadata>());
			d.getAuthor().add(author(c));
			break;
		default:
		}
	}

	private SubmissionSetItem registryPackage(Element rp) {
		SubmissionSetItem s = new SubmissionSetItem(attr(rp, "id"));
		for (Element c : children(rp)) {
			String name = rimName(c);
			if ("Name".equals(name))
				s.setName(localizedString(c));
			else if ("Description".equals(name))
				s.setDescription(localizedString(c));
			else if ("Slot".equals(name)) {
				String slot = c.getAttribute("name");
				List<String> values = slotValues(c);
				if ("submissionTime".equals(slot) && !values.isEmpty())
					s.setSubmissionTime(parseTime(values.get(0)));
				else if ("intendedRecipient".equals(slot)) {
					List<IntendedRecipient> l = new ArrayList<IntendedRecipient>();
					for (String v : values) {
						// The limit -1 keeps trailing empty fields. "A|B|" gives "A", "B" and
						// null; "A" alone gives "A", null, null, because part returns null for
						// empty or missing fields. A repeated slot replaces the whole list.
						String[] p = v.split("\\|", -1);
						l.add(new IntendedRecipient(part(p, 0), part(p, 1), part(p, 2)));
					}
					s.setIntendedRecipients(l);
				}
			}
		}
		return s;
	}

	private void ssClassification(SubmissionSetItem s, String scheme, Element c) {
		if (SS_CONTENT_TYPE_CODE.equals(scheme)) {
			s.setContentTypeCode(code(c));
		} else if (SS_AUTHOR.equals(scheme)) {
			if (s.getAuthor() == null)
				s.setAuthor(new ArrayList<AuthorMetadata>());
			s.getAuthor().add(author(c));
		}
	}

	/** code = nodeRepresentation, display = Name/LocalizedString/@value, scheme = slot codingScheme. */
	private IHEClassification code(Element c) {
		String display = null;
		// Collects every codingScheme value. A classification without that slot gets an empty
		// list, and one without nodeRepresentation gets a null code.
		List<String> schemes = new ArrayList<String>();
		for (Element e : children(c)) {
			String name = rimName(e);
			if ("Name".equals(name))
				display = localizedString(e);
			else if ("Slot".equals(name) && "codingScheme".equals(e.getAttribute("name")))
				schemes.addAll(slotValues(e));
		}
		return new IHEClassification(attr(c, "nodeRepresentation"), display, schemes);
	}

	private AuthorMetadata author(Element c) {
		// Only the slots named below count. A repeated slot replaces the earlier values, and only
		// the first authorPerson value is kept. Missing slots give null lists, not empty ones.
		String person = null;
		List<String> institution = null, role = null, specialty = null, telecom = null;
		for (Element e : children(c)) {
			if (!"Slot".equals(rimName(e)))
				continue;
			List<String> values = slotValues(e);
			switch (e.getAttribute("name")) {
			case "authorPerson":
				person = values.isEmpty() ? null : values.get(0);
				break;
			case "authorInstitution":
				institution = values;
				break;
			case "authorRole":
				role = values;
				break;
			case "authorSpecialty":
				specialty = values;
				break;
			case "authorTelecommunication":
				telecom = values;
				break;
			default:
			}
		}
		AuthorMetadata a = new AuthorMetadata(institution, person, telecom);
		a.setAuthorRole(role);
		a.setAuthorSpeciality(specialty);
		return a;
	}

	/** The local name of an ebRIM 3.0 element (or of one without namespace), else null. */
	private static String rimName(Element e) {
		String ns = e.getNamespaceURI();
		if (ns != null && !NS_RIM.equals(ns))
			return null;
		String name = e.getLocalName();
		// Elements built without namespace awareness have no local name, so the prefix is cut from
		// the node name. "rim:Slot" gives "Slot", and "Slot" stays whole because indexOf gives -1,
		// plus 1 is 0.
		if (name == null) {
			name = e.getNodeName();
			name = name.substring(name.indexOf(':') + 1);
		}
		return name;
	}

	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				l.add((Element) n);
		return l;
	}

	/** The Value texts of a Slot (ValueList/Value), trimmed. */
	private static List<String> slotValues(Element slot) {
		// Never null: a Slot without a ValueList gives an empty list. Each call returns a new list
		// that callers may keep and change.
		List<String> l = new ArrayList<String>();
		for (Element vl : children(slot))
			if ("ValueList".equals(rimName(vl)))
				for (Element v : children(vl))
					if ("Value".equals(rimName(v)))
						l.add(v.getTextContent().trim());
		return l;
	}

	/** The value of the first LocalizedString of a Name or Description. */
	private static String localizedString(Element e) {
		for (Element c : children(e))
			if ("LocalizedString".equals(rimName(c)))
				return attr(c, "value");
		return null;
	}

	/** The object a Classification / ExternalIdentifier belongs to: its attribute, else its parent's id. */
	private static String target(Element e, String attribute) {
		// A Classification nested in an ExtrinsicObject with id "Doc1" and no classifiedObject
		// attribute resolves to "Doc1". With neither the attribute nor a parent id the result is
		// null.
		String t = attr(e, attribute);
		if (t == null && e.getParentNode() instanceof Element)
			t = attr((Element) e.getParentNode(), "id");
		return t;
	}

	/** An attribute value, null when it is absent. */
	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static String part(String[] p, int i) {
		return i < p.length && p[i].length() > 0 ? p[i] : null;
	}

	/**
	 * An XDS time (UTC "yyyy[MM[dd[HH[mm[ss]]]]]", leading digits only) as a UTC calendar; null when
	 * it can't be read.
	 */
	private static Calendar parseTime(String s) {
		if (s == null)
			return null;
		// Counts leading digits, at most 14, so trailing fractions or zone text are ignored. Fewer
		// than four digits, which means no full year, give null.
		int n = 0;
		while (n < s.length() && n < 14 && Character.isDigit(s.charAt(n)))
			n++;
		if (n < 4)
			return null;
		String d = s.substring(0, n);
		try {
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.clear();
			cal.setLenient(false);
			cal.set(Calendar.YEAR, Integer.parseInt(d.substring(0, 4)));
			// Missing fields take their earliest value. With 10 digits the hour is read and minute
			// and second are 0; with 5 digits only the year is used, since the month needs 6.
			cal.set(Calendar.MONTH, n >= 6 ? Integer.parseInt(d.substring(4, 6)) - 1 : 0);
			cal.set(Calendar.DAY_OF_MONTH, n >= 8 ? Integer.parseInt(d.substring(6, 8)) : 1);
			cal.set(Calendar.HOUR_OF_DAY, n >= 10 ? Integer.parseInt(d.substring(8, 10)) : 0);
			cal.set(Calendar.MINUTE, n >= 12 ? Integer.parseInt(d.substring(10, 12)) : 0);
			cal.set(Calendar.SECOND, n >= 14 ? Integer.parseInt(d.substring(12, 14)) : 0);
			// With lenient mode off, an out-of-range field such as month 13 makes this throw
			// IllegalArgumentException, which is caught below and returned as null.
			cal.getTimeInMillis(); // validates the fields
			return cal;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
