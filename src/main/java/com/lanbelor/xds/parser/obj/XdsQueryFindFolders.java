/*
 * Declares the FindFolders patient id tag, read through XdsQuery.PARAMETER and usable only on
 * XdsQuery objects.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.tags.XdsTagString;

/** The parameters of the FindFolders stored query. */
public final class XdsQueryFindFolders {

	/** the patient id parameter, without its quotes */
	public static final XdsTagString T_PatId = new XdsTagString("$XDSFolderPatientId", "$XDSFolderPatientId", XdsQuery.PARAMETER);

	private XdsQueryFindFolders() {
	}
}
