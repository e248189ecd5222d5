/*
 * Wraps a document entry element and declares the tags its metadata is read through: attributes,
 * ExternalIdentifiers, Classifications, slots and localized strings, all listed in TAGS for the
 * base class. Besides reading, it edits the entry's XML in place (slots, event codes, replaced
 * Classifications) and reports each edit to the base class through changed. It can also clone the
 * entry with fresh ids. The attachment methods find the entry's content in a SOAP request, where
 * the xds-b Document element with the same id holds either inline Base64 or an XOP Include that
 * points to an MTOM attachment by content id.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.cfg.XdsObjFacCfg;
import com.lanbelor.xds.parser.obj.values.XdsValue;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.parser.tagreader.XdsTagReaderFac;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xds.parser.tags.XdsTagClassification;
import com.lanbelor.xds.parser.tags.XdsTagClassificationList;
import com.lanbelor.xds.parser.tags.XdsTagDate;
import com.lanbelor.xds.parser.tags.XdsTagString;
import com.lanbelor.xds.parser.tags.XdsTagStringList;
import com.lanbelor.xml.reader.XmlReader;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A document entry (ebRIM ExtrinsicObject).
 */
public class XdsDoc extends XdsObjBase {

	/**
	 * Public so callers can name the event code scheme; T_EventCode is built from it.
	 */
	public static final String EVENT_CODE_SCHEME = "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4";
	/**
	 * These namespaces locate the Document element and its XOP Include in the SOAP body.
	 */
	static final String XDSB_NS = "urn:ihe:iti:xds-b:2007";
	static final String XOP_NS = "http://www.w3.org/2004/08/xop/include";

	public static final XdsTagString T_MimeType = new XdsTagString("mimeType", "mimeType", XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_UniqueID = new XdsTagString("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", "uniqueId", XdsTagReaderFac.getTagReaderExternalIdentifier());
	public static final XdsTagString T_PatId = new XdsTagString("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427", "patientId", XdsTagReaderFac.getTagReaderExternalIdentifier());
	public static final XdsTagClassification T_ClassCode = new XdsTagClassification("urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a", "classCode", XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassification T_TypeCode = new XdsTagClassification("urn:uuid:f0306f51-975f-434e-a61c-c59651d9d19d", "typeCode", XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassification T_FormatCode = new XdsTagClassification("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d", "formatCode", XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassification T_HealthcareFacilityTypeCode = new XdsTagClassification("urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1", "healthcareFacilityTypeCode", XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassification T_PracticeSettingCode = new XdsTagClassification("urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead", "practiceSettingCode", XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassificationList T_EventCode = new XdsTagClassificationList(EVENT_CODE_SCHEME, "eventCodeList", XdsTagReaderFac.getTagReaderClassificationList());
	public static final XdsTagClassificationList T_ConfidentialityCode = new XdsTagClassificationList("urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", "confidentialityCode", XdsTagReaderFac.getTagReaderClassificationList());
	public static final XdsTagStringList T_AuthorInstitution = new XdsTagStringList("authorInstitution", "authorInstitution", XdsTagReaderFac.getTagReaderAuthorSlot());
	public static final XdsTagStringList T_AuthorPerson = new XdsTagStringList("authorPerson", "authorPerson", XdsTagReaderFac.getTagReaderAuthorSlot());
	public static final XdsTagDate T_CreationTime = new XdsTagDate("creationTime", "creationTime", XdsTagReaderFac.getTagReaderSlotDate());
	public static final XdsTagDate T_ServiceStartTime = new XdsTagDate("serviceStartTime", "serviceStartTime", XdsTagReaderFac.getTagReaderSlotDate());
	public static final XdsTagDate T_ServiceStopTime = new XdsTagDate("serviceStopTime", "serviceStopTime", XdsTagReaderFac.getTagReaderSlotDate());
	public static final XdsTagString T_SourcePatientId = new XdsTagString("sourcePatientId", "sourcePatientId", XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagStringList T_SourcePatientInfo = new XdsTagStringList("sourcePatientInfo", "sourcePatientInfo", XdsTagReaderFac.getTagReaderSlotList());
	public static final XdsTagString T_LanguageCode = new XdsTagString("languageCode", "languageCode", XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_LegalAuthenticator = new XdsTagString("legalAuthenticator", "legalAuthenticator", XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_RepositoryUniqueId = new XdsTagString("repositoryUniqueId", "repositoryUniqueId", XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_Hash = new XdsTagString("hash", "hash", XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_Size = new XdsTagString("size", "size", XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagStringList T_RefIdList = new XdsTagStringList("referenceIdList", "urn:ihe:iti:xds:2013:referenceIdList", XdsTagReaderFac.getTagReaderSlotList());
	public static final XdsTagString T_MDRElgaSOOFlag = new XdsTagString("MDRElgaSOOFlag", "MDRElgaSOOFlag", XdsTagReaderFac.getTagReaderSlot());
	/**
	 * Title and comments are read from the Name and Description localized strings, so the tag ids
	 * differ from the element names.
	 */
	public static final XdsTagString T_Name = new XdsTagString("title", "Name", XdsTagReaderFac.getTagReaderLocalizedString());
	public static final XdsTagString T_Comments = new XdsTagString("comments", "Description", XdsTagReaderFac.getTagReaderLocalizedString());
	/** slot: whether the consent policy permitted the document when it was stored ("true"/"false") */
	public static final XdsTagString T_ElgaFlag = new XdsTagString("ElgaFlag", "ElgaFlag", XdsTagReaderFac.getTagReaderSlot());
	/** slot: the hash of the stored entry's protected metadata (see ElgaHashUtil) */
	public static final XdsTagString T_ElgaHash = new XdsTagString("ElgaHash", "ElgaHash", XdsTagReaderFac.getTagReaderSlot());

	/**
	 * Every tag the base class reads for a document entry; getTagNN searches this same list, so a
	 * tag left out here cannot be found by id.
	 */
	private static final List<XdsTagBase<?>> TAGS = Arrays.asList(T_ID, T_Home, T_Lid, T_Status, T_ObjectType, T_MimeType, T_UniqueID, T_PatId,
			T_ClassCode, T_TypeCode, T_FormatCode, T_HealthcareFacilityTypeCode, T_PracticeSettingCode, T_EventCode, T_ConfidentialityCode,
			T_AuthorInstitution, T_AuthorPerson, T_CreationTime, T_ServiceStartTime, T_ServiceStopTime, T_SourcePatientId, T_SourcePatientInfo,
			T_LanguageCode, T_LegalAuthenticator, T_RepositoryUniqueId, T_Hash, T_Size, T_RefIdList, T_MDRElgaSOOFlag, T_Name, T_Comments, T_ElgaFlag, T_ElgaHash);

	/**
	 * Filled by callers through getParents; this class only holds the list.
	 */
	private final List<XdsParent<XdsObjBase>> parents = new java.util.ArrayList<XdsParent<XdsObjBase>>();

	public XdsDoc(Element xmlRef) {
		super(xmlRef);
	}

	/** a document entry without XML, whose values are set in its tag map */
	public XdsDoc(XdsObjFacCfg cfg, String entryUUID) {
		// No XML element backs this entry, so only tag-map values exist; the methods that edit or
		// clone xmlRef need an entry built from an element.
		super(null);
		// The entryUUID is stored under the id tag's key, the same key getUUID reads through T_ID.
		getTagMap().put(T_ID.getId(), new XdsValueString(entryUUID));
	}

	@Override
	protected List<XdsTagBase<?>> tags() {
		return TAGS;
	}

	/** the tag of that id */
	public static XdsTagBase<?> getTagNN(String tagName) {
		return tagNN(TAGS, tagName);
	}

	/** the objects this entry belongs to or derives from in its submission (set by XdsSubmitRqParser.getChildDocs) */
	public List<XdsParent<XdsObjBase>> getParents() {
		return parents;
	}

	/** the uniqueId, null when absent and not mandatory */
	public String getUniqueId(boolean mandatory) throws SException {
		XdsValueString v = T_UniqueID.read(this, mandatory);
		return v != null ? v.value() : null;
	}

	/** the entryUUID, null when absent and not mandatory */
	public String getUUID(boolean mandatory) throws SException {
		XdsValueString v = T_ID.read(this, mandatory);
		return v != null ? v.value() : null;
	}

	/** the reference id (CXi, value^^^&root&ISO^type) of that type, null when there is none and it is not mandatory */
	public String getRefIdListValue(String idType, boolean mandatory, STL stl) throws SException {
		// A minimum of 0 still needs five components, because the overload below never asks for
		// fewer.
		return getRefIdListValue(idType, mandatory, stl, 0);
	}

	/** as above, of the reference ids with at least minTokenSize '^' separated components */
	@SuppressWarnings("unchecked")
	public String getRefIdListValue(String idType, boolean mandatory, STL stl, int minTokenSize) throws SException {
		// Read as not mandatory; the mandatory flag only decides what happens when no matching id
		// is found.
		XdsValueStringList refs = T_RefIdList.read(this, false);
		if (refs != null)
			for (String r : (List<String>) refs.value()) {
				// The -1 limit keeps trailing empty components. The type is the fifth component,
				// so at least five are needed: "A^^^&1.2&ISO^T" splits into A, "", "", &1.2&ISO, T
				// and matches idType T. The first match in list order is returned.
				String[] t = r.split("\\^", -1);
				if (t.length >= Math.max(minTokenSize, 5) && t[4].equals(idType))
					return r;
			}
		// When nothing matches, a mandatory read throws; otherwise a debug line is logged and null
		// returned.
		if (mandatory)
			throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "no reference id of type " + idType + " in " + this, toString());
		stl.debug("no reference id of type " + idType + " in " + this);
		return null;
	}

	public XdsValueString getLid() {
		return T_Lid.getXValue(this);
	}

	public boolean isApproved() {
		XdsValueString s = T_Status.getXValue(this);
		// A missing status counts as not approved; any status value ending in :Approved counts as
		// approved.
		return s != null && s.value().endsWith(":Approved");
	}

	/**
	 * Sets a value taken from a cache: a String, a list of Strings, a Date or a value object, under the tag id
	 * key; an existing value is replaced only when overwrite is set.
	 */
	@SuppressWarnings("unchecked")
	public void setXdsCacheValue4Object(String key, Object value, boolean overwrite) {
		// A null value is ignored, and without overwrite an existing key keeps its value.
		if (value == null || (!overwrite && getTagMap().containsKey(key)))
			return;
		XdsValue<?> v;
		// Checked in this order: value objects as they are, Dates, string lists, other lists as
		// classification lists, anything else by toString, so the Integer 5 becomes "5". An empty
		// list becomes a string list, and a list is judged by its first element only.
		if (value instanceof XdsValue)
			v = (XdsValue<?>) value;
		else if (value instanceof Date)
			v = new XdsValueDate((Date) value);
		else if (value instanceof List && (((List<?>) value).isEmpty() || ((List<?>) value).get(0) instanceof String))
			v = new XdsValueStringList((List<String>) value, null);
		else if (value instanceof List)
			v = new com.lanbelor.xds.parser.obj.values.XdsValueClassificationList((List<XdsValueClassification>) value);
		else
			v = new XdsValueString(value.toString());
		getTagMap().put(key, v);
	}

	/** a copy of the referenceIdList values, or null when the document has none */
	public List<String> getRefIdList(boolean mandatory) throws SException {
		XdsValueStringList v = T_RefIdList.read(this, mandatory);
		// Returns a copy, so callers can change the list without touching the stored value; an
		// absent tag and a null value both give null.
		return v == null || v.value() == null ? null : new ArrayList<>(v.value());
	}

	/** Adds a slot with the value. */
	public void addSlot(String name, String value) {
		addSlot(name, List.of(value));
	}

	/** Adds a slot with the values; the slot name or the tag id (referenceIdList, the one slot tag whose id differs). */
	public void addSlot(String name, List<String> values) {
		// Either the tag id referenceIdList or the slot name urn:ihe:iti:xds:2013:referenceIdList
		// selects the same slot; any other name is used as given.
		String slot = T_RefIdList.getId().equals(name) ? T_RefIdList.getName() : name;
		for (String v : values)
			appendSlotValue(slot, v);
		// Only the referenceIdList slot is reported through changed; other slots are added to the
		// XML alone.
		if (slot.equals(T_RefIdList.getName()))
			changed(T_RefIdList);
	}

	/** Adds an event code Classification. */
	public void addEventCode(String code, String display, String codingScheme, STL stl) {
		// The code is added as a new Classification even when an equal one exists, and earlier
		// event codes stay.
		addClassification(T_EventCode.getId(), code, display, codingScheme);
		stl.debug("added event code " + code + "^" + display + "^" + codingScheme + " to " + this);
		changed(T_EventCode);
	}

	/** Adds an event code Classification of a value-set code. */
	public void addEventCode(com.lanbelor.valueset.model.interfaces.Code code, STL stl) {
		addEventCode(code.getCode(), code.getDisplay(), code.getCodingScheme(), stl);
	}

	/** Replaces the Classifications of the tag's scheme by one with these values. */
	public void setNewClassificationListValues(XdsTagBase<?> tag, String code, String display, String codingScheme) {
		// Every direct Classification child with the tag's scheme is removed before one new one is
		// added, so a list of several codes becomes a single code.
		for (Element c : children(xmlRef, "Classification"))
			if (tag.getId().equals(c.getAttribute("classificationScheme")))
				xmlRef.removeChild(c);
		addClassification(tag.getId(), code, display, codingScheme);
		changed(tag);
	}

	private void addClassification(String scheme, String code, String display, String codingScheme) {
		Element c = create(xmlRef, "Classification");
		// Each new Classification gets a fresh urn:uuid id and points to this entry through the
		// entry's id attribute, so that id must already be set.
		c.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
		c.setAttribute("classificationScheme", scheme);
		c.setAttribute("classifiedObject", xmlRef.getAttribute("id"));
		c.setAttribute("nodeRepresentation", code);
		c.setAttribute("objectType", "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification");
		Element slot = create(xmlRef, "Slot");
		slot.setAttribute("name", "codingScheme");
		Element vl = create(xmlRef, "ValueList");
		Element v = create(xmlRef, "Value");
		v.setTextContent(codingScheme);
		vl.appendChild(v);
		slot.appendChild(vl);
		c.appendChild(slot);
		Element name = create(xmlRef, "Name");
		Element ls = create(xmlRef, "LocalizedString");
		ls.setAttribute("value", display);
		name.appendChild(ls);
		c.appendChild(name);
		List<Element> ext = children(xmlRef, "ExternalIdentifier");
		// Inserted before the first ExternalIdentifier so Classifications stay ahead of
		// identifiers, as ebRIM orders them; with no ExternalIdentifier, insertBefore with null
		// appends at the end.
		xmlRef.insertBefore(c, ext.isEmpty() ? null : ext.get(0));
	}

	/**
	 * A copy of this document entry with a new entryUUID, a new uniqueId (2.25 OID from a UUID) and new ids for its
	 * classifications and identifiers; not yet inserted into the message.
	 */
	public XdsDoc importCloneDoc() {
		String oldId = xmlRef.getAttribute("id");
		String newId = "urn:uuid:" + UUID.randomUUID();
		// A deep clone in the same owner document; it has no parent until a caller inserts it.
		Element c = (Element) xmlRef.cloneNode(true);
		c.setAttribute("id", newId);
		// A lid, when present, is set to the new id as well.
		if (c.hasAttribute("lid"))
			c.setAttribute("lid", newId);
		// getElementsByTagNameNS returns the clone's rim descendants at every depth, but not the
		// clone itself.
		NodeList all = c.getElementsByTagNameNS(RIM_NS, "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			// References to the old entry id are redirected so the copied children belong to the
			// clone.
			if (oldId.equals(e.getAttribute("classifiedObject")))
				e.setAttribute("classifiedObject", newId);
			if (oldId.equals(e.getAttribute("registryObject")))
				e.setAttribute("registryObject", newId);
			// Only direct children get new ids; nested Classifications and ExternalIdentifiers
			// keep theirs.
			if (("Classification".equals(e.getLocalName()) || "ExternalIdentifier".equals(e.getLocalName())) && e.getParentNode() == c)
				e.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
			// The uniqueId identifier gets a new value from OIDFactory, so copy and original
			// differ in uniqueId.
			if ("ExternalIdentifier".equals(e.getLocalName()) && T_UniqueID.getId().equals(e.getAttribute("identificationScheme")))
				e.setAttribute("value", com.lanbelor.xds.util.OIDFactory.getInstance().newOID());
		}
		return new XdsDoc(c);
	}

	/** The document's content (its attachment, or the inline Base64 of its Document element) as XML. */
	public Document attachmentAsXml(SOAPMessage soap, STL stl) throws SException {
		// Bytes that do not parse as XML raise IHE_XDSMissingDocument carrying the parser's
		// message.
		byte[] bytes = attachmentBytes(soap, stl);
		try {
			return new XmlReader().read(bytes);
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.IHE_XDSMissingDocument, "content of " + this + " is no XML: " + e.getMessage(), toString(), e);
		}
	}

	/** The document's content: the attachment its Document element includes, or the element's inline Base64. */
	public byte[] attachmentBytes(SOAPMessage soap, STL stl) throws SException {
		try {
			Element d = documentElement(soap);
			// Inline content: the Document element has no XOP Include, so its text is Base64, and
			// the MIME decoder ignores line breaks inside it.
			if (d != null && d.getElementsByTagNameNS(XOP_NS, "Include").getLength() == 0)
				return Base64.getMimeDecoder().decode(d.getTextContent().trim());
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.IHE_XDSMissingDocument, e.getMessage(), toString(), e);
		}
		// Otherwise the attachment is mandatory: a missing Document element or attachment throws
		// instead of returning null.
		return attachmentToByteArray(attachmentForUUID(soap, stl, true), stl);
	}

	/**
	 * The MTOM attachment that the document's Document element includes; null when there is none (e.g. inline
	 * content), unless it is mandatory.
	 */
	public AttachmentPart attachmentForUUID(SOAPMessage soap, STL stl, boolean mandatory) throws SException {
		try {
			Element d = documentElement(soap);
			NodeList inc = d != null ? d.getElementsByTagNameNS(XOP_NS, "Include") : null;
			if (inc != null && inc.getLength() > 0) {
				// The href is a cid: URL whose prefix is removed and the rest URL-decoded, so
				// cid:a%40b becomes a@b; only the first Include is used.
				String cid = URLDecoder.decode(((Element) inc.item(0)).getAttribute("href").replaceFirst("^cid:", ""), StandardCharsets.UTF_8);
				for (Iterator<?> it = soap.getAttachments(); it.hasNext();) {
					AttachmentPart p = (AttachmentPart) it.next();
					// Content-ID headers are compared without their angle brackets, so <a@b>
					// matches a@b; the first matching attachment is returned.
					if (p.getContentId() != null && p.getContentId().replaceAll("^<|>$", "").equals(cid))
						return p;
				}
			}
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.IHE_XDSMissingDocument, e.getMessage(), toString(), e);
		}
		// Reached when there is no Document element, no Include or no matching attachment.
		if (mandatory)
			throw new SException(SExceptionInfoXDS.IHE_XDSMissingDocument, "no content for " + this, toString());
		return null;
	}

	/** The Document element of the request that carries this document's content, or null. */
	private Element documentElement(SOAPMessage soap) throws SOAPException {
		// The entry's id attribute is matched against each Document element's id, and the first
		// match is returned.
		String id = xmlRef.getAttribute("id");
		NodeList docs = soap.getSOAPBody().getElementsByTagNameNS(XDSB_NS, "Document");
		for (int i = 0; i < docs.getLength(); i++)
			if (id.equals(((Element) docs.item(i)).getAttribute("id")))
				return (Element) docs.item(i);
		return null;
	}

	public static byte[] attachmentToByteArray(AttachmentPart part, STL stl) throws SException {
		try {
			// Any failure reading the part is wrapped in IHE_XDSMissingDocument naming its content
			// id.
			return part.getRawContentBytes();
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.IHE_XDSMissingDocument, "attachment " + part.getContentId() + ": " + e.getMessage(), "XdsDoc", e);
		}
	}
}
