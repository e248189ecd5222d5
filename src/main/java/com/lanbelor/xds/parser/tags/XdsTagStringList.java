/*
 * Declares a tag whose values are string lists. The constructor passes its id, name and reader
 * unchanged to XdsTagBase.
 */
package com.lanbelor.xds.parser.tags;

import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.parser.tagreader.XdsTagReader;

public class XdsTagStringList extends XdsTagBase<XdsValueStringList> {

	public XdsTagStringList(String id, String name, XdsTagReader<XdsValueStringList> reader) {
		super(id, name, reader);
	}
}
