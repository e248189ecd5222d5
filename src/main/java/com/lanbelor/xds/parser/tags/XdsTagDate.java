/*
 * Declares a tag whose values are dates. The constructor passes its id, name and date reader
 * unchanged to XdsTagBase.
 */
package com.lanbelor.xds.parser.tags;

import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.parser.tagreader.XdsTagReader;

public class XdsTagDate extends XdsTagBase<XdsValueDate> {

	public XdsTagDate(String id, String name, XdsTagReader<XdsValueDate> reader) {
		super(id, name, reader);
	}
}
