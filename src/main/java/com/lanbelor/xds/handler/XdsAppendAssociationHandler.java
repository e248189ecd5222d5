/*
 * Drives the creation of derived documents for a submission. executeSubmitRq walks the entries of
 * the original mime type and asks createDocument for new contents, and appendDocument adds each
 * content to the request. For each original the hooks run in a fixed order: createDocument, then
 * processElement for each new entry before it is inserted, then processDocument once. All edits go
 * to the request message in place, so the parser is rebuilt at the end when anything was added.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * Base of the handlers that derive new documents from submitted ones: for each document entry of the original mime type,
 * createDocument gives the contents of the new documents. Each becomes a copy of the original entry (new ids, the new mime type,
 * edited by processElement) with its own attachment, a HasMember association from the submission set and an association of the
 * type in the attribute associationType (default XFRM, a transformation) to the original; processDocument then gets the original
 * entry and the new entryUUIDs (null when createDocument gave none).
 */
public abstract class XdsAppendAssociationHandler extends XdsSubmitRqHandler {

	private static final String XDSB_NS = "urn:ihe:iti:xds-b:2007";
	private static final String XOP_NS = "http://www.w3.org/2004/08/xop/include";

	private String associationType;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		associationType = handler().getAttrVal("associationType", "urn:ihe:iti:2007:AssociationType:XFRM");
	}

	protected abstract String getOriginalDocumentMimeType();

	protected abstract String getNewDocumentMimeType();

	/** edits the new document entry, the index-th one made from its original */
	protected abstract void processElement(Element newDoc, int index);

	/** edits the original document entry once its new documents are added */
	protected abstract void processDocument(Element originalDoc, List<String> documentUUIDs);

	/** the contents of the new documents made from the original's attachment; null for none */
	protected abstract List<byte[]> createDocument(XdsTransactionInstance transaction, XdsDoc document, AttachmentPart attachment) throws SException;

	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException {
		XdsSubmitRqParser parser = trans.submitRequestParser();
		SOAPMessage rq = trans.data().soapRqMessage();
		boolean changed = false;
		// Iterating a copy of the entry list keeps the loop limited to the entries present at the
		// start.
		for (XdsDoc doc : new ArrayList<>(parser.getDocs())) {
			// Exact, case-sensitive comparison; entries of any other mime type are left untouched
			// and get no processDocument call.
			if (!getOriginalDocumentMimeType().equals(XdsDoc.T_MimeType.read(doc, true).value())) {
				continue;
			}
			AttachmentPart attachment = doc.attachmentForUUID(rq, trans.stl(), true);
			List<byte[]> contents = createDocument(trans, doc, attachment);
			List<String> uuids = null;
			if (contents != null) {
				uuids = new ArrayList<>();
				Element original = doc.getXmlRef();
				// These are the HasMember associations that target this entry. Only the first is
				// cloned for the new entries; when there is none, the new entries get no
				// submission set membership.
				List<XdsAssoc> hasMember = parser.getAssocWithType("HasMember", null, doc.getId().value());
				for (int i = 0; i < contents.size(); i++) {
					// Example: two contents give two new entries, edited with index 0 and index 1,
					// and uuids holds their two new entryUUIDs in that order.
					String uuid = appendDocument(trans, doc, hasMember.isEmpty() ? null : hasMember.get(0).getXmlRef(), contents.get(i), i);
					uuids.add(uuid);
				}
				trans.stl().info(uuids.size() + " documents made from " + doc.getId() + ": " + uuids);
				processDocument(original, uuids);
				changed = true;
			} else {
				processDocument(doc.getXmlRef(), null);
			}
		}
		if (changed) {
			// The DOM now holds entries the parser has not seen; renewing the parser lets later
			// handlers read them.
			trans.renewSubmitRqParser();
		}
		return HandlerTerminationCondition.CONTINUE;
	}

	private String appendDocument(XdsTransactionInstance trans, XdsDoc original, Element hasMember, byte[] content, int index) throws SException {
		Element orig = original.getXmlRef();
		XdsDoc newDoc = original.importCloneDoc();
		String uuid = newDoc.getId().value();
		Element ext = newDoc.getXmlRef();
		ext.setAttribute("mimeType", getNewDocumentMimeType());
		// Hash, size and the reference id list describe the original content, so they are removed
		// from the copy.
		newDoc.removeSlot(XdsDoc.T_Hash, trans.stl());
		newDoc.removeSlot(XdsDoc.T_Size, trans.stl());
		newDoc.removeSlot(XdsDoc.T_RefIdList, trans.stl());
		processElement(ext, index);
		// The copy goes right after the original entry; when the original is the last child,
		// nextSibling is null and insertBefore appends.
		orig.getParentNode().insertBefore(ext, orig.getNextSibling());

		if (hasMember != null) {
			Element member = (Element) hasMember.cloneNode(true);
			// The cloned membership gets a fresh id so it does not repeat the original's; only its
			// target changes, and its source stays the submission set.
			member.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
			member.setAttribute("targetObject", uuid);
			hasMember.getParentNode().insertBefore(member, hasMember.getNextSibling());
		}
		// Built in the original entry's namespace and prefix; the derived entry is its source and
		// the original entry its target.
		Element assoc = orig.getOwnerDocument().createElementNS(orig.getNamespaceURI(), orig.getPrefix() == null ? "Association" : orig.getPrefix() + ":Association");
		assoc.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
		assoc.setAttribute("associationType", associationType);
		assoc.setAttribute("sourceObject", uuid);
		assoc.setAttribute("targetObject", original.getId().value());
		assoc.setAttribute("objectType", "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Association");
		orig.getParentNode().appendChild(assoc);

		// The Content-ID header holds this id in angle brackets, and the xop:Include href refers
		// to it with the cid: scheme and no brackets; that pairing links the attachment to its
		// Document element.
		String cid = UUID.randomUUID() + "@susixds";
		AttachmentPart part = trans.data().soapRqMessage().createAttachmentPart(new DataHandler(new ByteArrayDataSource(content, getNewDocumentMimeType())));
		part.setContentId("<" + cid + ">");
		trans.data().soapRqMessage().addAttachmentPart(part);
		Element body = trans.data().soapRqBodyRootElem();
		// One Document element per new entry, using the body root's prefix; its id is the new
		// entryUUID, which binds the content to its metadata.
		Element docElem = body.getOwnerDocument().createElementNS(XDSB_NS, body.getPrefix() == null ? "Document" : body.getPrefix() + ":Document");
		docElem.setAttribute("id", uuid);
		Element include = body.getOwnerDocument().createElementNS(XOP_NS, "xop:Include");
		include.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xop", XOP_NS);
		include.setAttribute("href", "cid:" + cid);
		docElem.appendChild(include);
		body.appendChild(docElem);
		return uuid;
	}
}
