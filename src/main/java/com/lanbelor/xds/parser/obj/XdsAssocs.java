/*
 * Ordered list of associations, filled by the parser and merge and searched by getAssocWithType.
 */
package com.lanbelor.xds.parser.obj;

public class XdsAssocs extends XdsContainerBase<XdsAssoc> {

	private static final long serialVersionUID = 1L;
}
