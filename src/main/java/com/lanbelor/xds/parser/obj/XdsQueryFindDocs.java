/*
 * Declares the FindDocuments patient id tag, read through XdsQuery.PARAMETER, so it is usable only
 * on XdsQuery objects.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.tags.XdsTagString;

/** The parameters of the FindDocuments stored query. */
public final class XdsQueryFindDocs {

	/** the patient id parameter, without its quotes */
	public static final XdsTagString T_PatId = new XdsTagString("$XDSDocumentEntryPatientId", "$XDSDocumentEntryPatientId", XdsQuery.PARAMETER);

	private XdsQueryFindDocs() {
	}
}
