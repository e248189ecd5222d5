/*
 * Turns a configuration item into an IHEClassification; a missing code attribute falls back to the
 * item's own value.
 */
package com.lanbelor.xds.handler.selector;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.xds.metadata.IHEClassification;

/** A code from the configuration: attributes "code" (or the value), "display" and "scheme". */
public class XdsMetaDataClassificationEntry extends IHEClassification {

	public XdsMetaDataClassificationEntry(CodeItem ci) {
		super(ci.getAttrVal("code", ci.getValue()), ci.getAttrVal("display"), ci.getAttrVal("scheme"));
	}
}
