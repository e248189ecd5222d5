/*
 * Wraps a Classification element that sits directly in a registry object list, exposing its id,
 * classified object and classification node through attribute tags. The parser also reads those
 * two attributes itself to decide whether a RegistryPackage is a folder.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.tagreader.XdsTagReaderFac;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xds.parser.tags.XdsTagString;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A Classification standing on its own in a registry object list (e.g. the one that marks a submission set).
 */
public class XdsClassification extends XdsObjBase {

	public static final XdsTagString T_CLASSIFIED_OBJECT = new XdsTagString("classifiedObject", "classifiedObject", XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_NODE = new XdsTagString("classificationNode", "classificationNode", XdsTagReaderFac.getTagReaderAttribute());

	/**
	 * Only these three tags are read; the node representation and any slots of the Classification
	 * are not among them.
	 */
	private static final List<XdsTagBase<?>> TAGS = Arrays.asList(T_ID, T_CLASSIFIED_OBJECT, T_NODE);

	public XdsClassification(Element xmlRef) {
		super(xmlRef);
	}

	@Override
	protected List<XdsTagBase<?>> tags() {
		return TAGS;
	}
}
