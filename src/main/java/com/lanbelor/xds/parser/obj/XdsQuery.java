/*
 * Wraps the AdhocQuery element, whose id attribute is the stored query id. param reads any
 * parameter slot, and PARAMETER lets tags read parameters through the usual tag cache.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tagreader.XdsTagReader;
import com.lanbelor.xds.parser.tagreader.XdsTagReaderFac;
import com.lanbelor.xds.parser.tags.XdsTagBase;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The AdhocQuery of a stored query request; its parameters are its slots ($XDSDocumentEntryPatientId, ...).
 */
public class XdsQuery extends XdsObjBase {

	private static final List<XdsTagBase<?>> TAGS = Arrays.asList(T_ID, T_Home);

	/** reads the first value of the query parameter the tag names, without its quotes and parentheses */
	public static final XdsTagReader<XdsValueString> PARAMETER = (obj, tag) -> {
		// Because of the cast, tags with this reader can be read only on XdsQuery objects. The
		// value has no XML, so setValue on it does not change the slot.
		String v = ((XdsQuery) obj).param(tag.getName());
		return v == null ? null : new XdsValueString(v);
	};

	public XdsQuery(Element xmlRef) {
		super(xmlRef);
	}

	@Override
	protected List<XdsTagBase<?>> tags() {
		return TAGS;
	}

	/** the first value of the parameter, without the quotes and brackets of the query syntax; null when absent */
	public String param(String name) throws Exception {
		com.lanbelor.xds.parser.obj.values.XdsValueStringList v = XdsTagReaderFac.getTagReaderSlotList()
				.read(this, new com.lanbelor.xds.parser.tags.XdsTagStringList(name, name, null));
		// Only the first Value is used. The pattern strips an optional opening parenthesis and a
		// quote at the start, and a quote and an optional closing parenthesis at the end. For
		// example, ('abc') and 'abc' both give abc, while (abc) is left unchanged.
		return v == null || v.value().isEmpty() ? null : v.value().get(0).trim().replaceAll("^\\(?'|'\\)?$", "");
	}
}
