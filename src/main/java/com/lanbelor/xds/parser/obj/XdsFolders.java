/*
 * Ordered list of folders, filled by the parser and by merge.
 */
package com.lanbelor.xds.parser.obj;

public class XdsFolders extends XdsContainerBase<XdsFolder> {

	private static final long serialVersionUID = 1L;
}
