package com.lanbelor.xds.source.metadata;

import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsSubSet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds metadata update requests (ITI-57 UpdateDocumentSet bodies).
 */
public class MetadataUpdateCreator {

	private static final String RIM = XdsObjBase.RIM_NS;

	/**
	 * A SubmitObjectsRequest with the submission set and, per document entry, an UpdateAvailabilityStatus
	 * association from Approved to Deprecated.
	 */
	public Document createDeprecateDocuments(String[] entryUUIDs, SubmissionSetMetadata ssm) throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().newDocument();
		Element rq = (Element) d.appendChild(d.createElementNS(XdsParser.LCM_NS, "lcm:SubmitObjectsRequest"));
		Element list = add(rq, "RegistryObjectList");
		String ssId = ssm.getUUID() != null ? ssm.getUUID() : "urn:uuid:" + UUID.randomUUID();
		Element ss = add(list, "RegistryPackage");
		ss.setAttribute("id", ssId);
		ss.setAttribute("objectType", "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage");
		Calendar time = ssm.getSubmissionTimeCalendar() != null ? ssm.getSubmissionTimeCalendar() : Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		slot(ss, "submissionTime", df.format(time.getTime()));
		if (ssm.getName() != null)
			add(add(ss, "Name"), "LocalizedString").setAttribute("value", ssm.getName());
		for (AuthorMetadata a : ssm.getAuthor() != null ? ssm.getAuthor() : java.util.List.<AuthorMetadata>of()) {
			Element c = classification(ss, XdsObjBase.SUBSET_AUTHOR, ssId, "");
			if (a.getAuthorPerson() != null)
				slot(c, "authorPerson", a.getAuthorPerson());
			for (String i : a.getAuthorInstitution() != null ? a.getAuthorInstitution() : java.util.List.<String>of())
				slot(c, "authorInstitution", i);
		}
		IHEClassification ct = ssm.getContentTypeCode();
		if (ct != null) {
			Element c = classification(ss, XdsSubSet.T_ContentTypeCode.getId(), ssId, ct.getNodeRepresentation());
			slot(c, "codingScheme", ct.getCodingScheme());
			add(add(c, "Name"), "LocalizedString").setAttribute("value", ct.getDisplayName());
		}
		identifier(ss, XdsSubSet.T_UniqueID.getId(), ssId, ssm.getUniqueID(), "XDSSubmissionSet.uniqueId");
		identifier(ss, XdsSubSet.T_SourceID.getId(), ssId, ssm.getSourceID(), "XDSSubmissionSet.sourceId");
		identifier(ss, XdsSubSet.T_PatId.getId(), ssId, ssm.getPatientID(), "XDSSubmissionSet.patientId");
		Element node = add(list, "Classification");
		node.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
		node.setAttribute("classifiedObject", ssId);
		node.setAttribute("classificationNode", XdsSubSet.NODE);
		for (String uuid : entryUUIDs) {
			Element as = add(list, "Association");
			as.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
			as.setAttribute("associationType", "urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus");
			as.setAttribute("sourceObject", ssId);
			as.setAttribute("targetObject", uuid);
			slot(as, "OriginalStatus", "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
			slot(as, "NewStatus", "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated");
		}
		return d;
	}

	private static Element add(Element parent, String localName) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(RIM, "rim:" + localName));
	}

	private static void slot(Element parent, String name, String value) {
		Element s = XdsObjBase.slot(parent, name);
		if (s == null) {
			s = add(parent, "Slot");
			s.setAttribute("name", name);
			add(s, "ValueList");
		}
		add(XdsObjBase.children(s, "ValueList").get(0), "Value").setTextContent(value);
	}

	private static Element classification(Element parent, String scheme, String classified, String node) {
		Element c = add(parent, "Classification");
		c.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
		c.setAttribute("classificationScheme", scheme);
		c.setAttribute("classifiedObject", classified);
		c.setAttribute("nodeRepresentation", node);
		return c;
	}

	private static void identifier(Element parent, String scheme, String registryObject, String value, String name) {
		if (value == null)
			return;
		Element e = add(parent, "ExternalIdentifier");
		e.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
		e.setAttribute("identificationScheme", scheme);
		e.setAttribute("registryObject", registryObject);
		e.setAttribute("value", value);
		add(add(e, "Name"), "LocalizedString").setAttribute("value", name);
	}
}
