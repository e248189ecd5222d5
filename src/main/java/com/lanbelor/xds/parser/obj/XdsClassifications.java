/*
 * Ordered list of standalone Classifications, filled by the parser and by merge.
 */
package com.lanbelor.xds.parser.obj;

public class XdsClassifications extends XdsContainerBase<XdsClassification> {

	private static final long serialVersionUID = 1L;
}
