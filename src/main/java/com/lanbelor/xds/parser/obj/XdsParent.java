/*
 * Wraps one registry object a document entry is linked to, fixed at construction.
 */
package com.lanbelor.xds.parser.obj;

/**
 * An object a document entry belongs to (submission set, folder) or derives from (the target of its RPLC, APND or
 * XFRM association) in a submission.
 */
public class XdsParent<T extends XdsObjBase> {

	private final T xObj;

	public XdsParent(T xObj) {
		this.xObj = xObj;
	}

	public T getXObj() {
		return xObj;
	}
}
