/*
 * A container of submission sets whose behaviour all comes from XdsContainerBase.
 */
package com.lanbelor.xds.parser.obj;

public class XdsSubSets extends XdsContainerBase<XdsSubSet> {

	private static final long serialVersionUID = 1L;
}
