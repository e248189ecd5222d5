/*
 * Declares a tag whose values are classifications. The constructor passes its id, name and
 * classification reader unchanged to XdsTagBase.
 */
package com.lanbelor.xds.parser.tags;

import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.tagreader.XdsTagReader;

public class XdsTagClassification extends XdsTagBase<XdsValueClassification> {

	public XdsTagClassification(String id, String name, XdsTagReader<XdsValueClassification> reader) {
		super(id, name, reader);
	}
}
