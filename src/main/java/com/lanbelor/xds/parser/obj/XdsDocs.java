package com.lanbelor.xds.parser.obj;

public class XdsDocs extends XdsContainerBase<XdsDoc> {

	private static final long serialVersionUID = 1L;
}
