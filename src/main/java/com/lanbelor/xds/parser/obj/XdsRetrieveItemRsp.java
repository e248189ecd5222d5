/*
 * Adds the response's mimeType and its inline document content to a retrieve item.
 */
package com.lanbelor.xds.parser.obj;

import java.util.Base64;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One DocumentResponse of a retrieve response.
 */
public class XdsRetrieveItemRsp extends XdsRetrieveItem {

	public XdsRetrieveItemRsp(Element xmlRef) {
		super(xmlRef);
	}

	public String mimeType() {
		return text("mimeType");
	}

	/** the document when it is inline Base64 in the Document element; null when it is an attachment (xop:Include) */
	public byte[] getAttachment() {
		List<Element> d = XdsObjBase.children(xmlRef, "Document");
		// A Document with an Include child carries its content elsewhere, so null is returned. The
		// MIME decoder accepts the line breaks common in inline Base64.
		if (d.isEmpty() || !XdsObjBase.children(d.get(0), "Include").isEmpty())
			return null;
		return Base64.getMimeDecoder().decode(d.get(0).getTextContent().trim());
	}
}
