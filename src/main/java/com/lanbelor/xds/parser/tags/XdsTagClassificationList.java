/*
 * Declares a tag whose values are classification lists. The constructor passes its id, name and
 * matching reader unchanged to XdsTagBase.
 */
package com.lanbelor.xds.parser.tags;

import com.lanbelor.xds.parser.obj.values.XdsValueClassificationList;
import com.lanbelor.xds.parser.tagreader.XdsTagReader;

public class XdsTagClassificationList extends XdsTagBase<XdsValueClassificationList> {

	public XdsTagClassificationList(String id, String name, XdsTagReader<XdsValueClassificationList> reader) {
		super(id, name, reader);
	}
}
