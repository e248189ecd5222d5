/*
 * Declares the FindSubmissionSets patient id tag, read through XdsQuery.PARAMETER, so it is usable
 * only on XdsQuery objects.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.tags.XdsTagString;

/** The parameters of the FindSubmissionSets stored query. */
public final class XdsQueryFindSubSets {

	/** the patient id parameter, without its quotes */
	public static final XdsTagString T_PatId = new XdsTagString("$XDSSubmissionSetPatientId", "$XDSSubmissionSetPatientId", XdsQuery.PARAMETER);

	private XdsQueryFindSubSets() {
	}
}
