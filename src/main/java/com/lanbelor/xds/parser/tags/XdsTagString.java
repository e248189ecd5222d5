/*
 * Declares a tag whose values are strings. The constructor passes its id, name and string reader
 * unchanged to XdsTagBase.
 */
package com.lanbelor.xds.parser.tags;

import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tagreader.XdsTagReader;

public class XdsTagString extends XdsTagBase<XdsValueString> {

	public XdsTagString(String id, String name, XdsTagReader<XdsValueString> reader) {
		super(id, name, reader);
	}
}
