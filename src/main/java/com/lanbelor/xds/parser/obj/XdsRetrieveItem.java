/*
 * Reads a DocumentRequest's child elements by local name, trimming their text, and can add or
 * overwrite its HomeCommunityId.
 */
package com.lanbelor.xds.parser.obj;

import java.util.List;

import org.w3c.dom.Element;

/**
 * One DocumentRequest of a retrieve: home community, repository and document unique id.
 */
public class XdsRetrieveItem {

	protected final Element xmlRef;

	public XdsRetrieveItem(Element xmlRef) {
		this.xmlRef = xmlRef;
	}

	public String docUid() {
		return text("DocumentUniqueId");
	}

	public String repoUid() {
		return text("RepositoryUniqueId");
	}

	public String hcID() {
		return text("HomeCommunityId");
	}

	/** Sets the home community id, adding the element where it is missing. */
	public void hcID(String hcID) {
		List<Element> l = XdsObjBase.children(xmlRef, "HomeCommunityId");
		// Only the first HomeCommunityId is updated. A new one takes the request element's own
		// namespace and prefix and is put first among its children.
		Element e = l.isEmpty() ? null : l.get(0);
		if (e == null) {
			String p = xmlRef.getPrefix();
			e = xmlRef.getOwnerDocument().createElementNS(xmlRef.getNamespaceURI(), p != null ? p + ":HomeCommunityId" : "HomeCommunityId");
			xmlRef.insertBefore(e, xmlRef.getFirstChild());
		}
		e.setTextContent(hcID);
	}

	public Element xmlRef() {
		return xmlRef;
	}

	protected String text(String localName) {
		List<Element> l = XdsObjBase.children(xmlRef, localName);
		// The result is null when the child is missing, and with several children only the first
		// counts.
		return l.isEmpty() ? null : l.get(0).getTextContent().trim();
	}

	@Override
	public String toString() {
		// Missing parts print as null, for example null/repo/doc when there is no home community
		// id.
		return hcID() + "/" + repoUid() + "/" + docUid();
	}
}
