/*
 * parseSelector must run first: it binds one XdsDoc tag and a compiled pattern from a
 * configuration resource. After that, match can test any number of documents against them.
 */
package com.lanbelor.xds.handler.selector;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValue;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.tags.XdsTagBase;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Selects document entries by one metadata attribute: {@code <item key=".." class="com.lanbelor.susi.core.resource.SusiResource"
 * attribute="formatCode" value="urn:hl7-at:.*"/>}. The attribute is a tag name of XdsDoc (e.g. mimeType, typeCode, formatCode); a
 * code is compared by its code value, a list matches when one of its values does; value is a regular expression over the whole value.
 */
public class XdsDocumentMetadaSelector {

	private XdsTagBase<?> tag;
	private Pattern value;

	public void parseSelector(SusiResource resource) throws CodeSystemException {
		try {
			// An unknown tag name surfaces as an IllegalArgumentException and is rethrown with the
			// configuration location, so the entry can be found.
			tag = XdsDoc.getTagNN(resource.getAttrValNotNull("attribute"));
		} catch (IllegalArgumentException e) {
			throw new CodeSystemException(e.getMessage() + " at " + resource.buildCfgHierarchyInfo(), e);
		}
		value = Pattern.compile(resource.getAttrValNotNull("value"));
	}

	/** whether the document's value of the attribute matches */
	public boolean match(XdsDoc doc, STL stl) throws SException {
		XdsValue<?> v = tag.read(doc, false);
		// A classification is compared by its node representation and anything else by value();
		// when value() is a List, each item is tested on its own.
		Object o = v == null ? null : v instanceof XdsValueClassification ? ((XdsValueClassification) v).getNodeRepresentation() : v.value();
		boolean ret = false;
		// An absent value is tested as the empty string, so a pattern such as .* or ^$ still
		// matches a document that lacks the attribute. Null items in a list never match.
		for (Object one : o instanceof List ? (List<?>) o : List.of(o == null ? "" : o))
			ret |= one != null && value.matcher(one instanceof XdsValueClassification ? ((XdsValueClassification) one).getNodeRepresentation()
					: one.toString()).matches();
		stl.debug(tag.getName() + " '" + o + "' ~ " + value + ": " + ret);
		return ret;
	}
}
