/*
 * Declares the GetAll patient id tag, which is read through XdsQuery.PARAMETER, so it works only
 * on XdsQuery objects.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.tags.XdsTagString;

/** The parameters of the GetAll stored query. */
public final class XdsQGetAll {

	/** the patient id parameter, without its quotes */
	public static final XdsTagString T_PatId = new XdsTagString("$patientId", "$patientId", XdsQuery.PARAMETER);

	private XdsQGetAll() {
	}
}
