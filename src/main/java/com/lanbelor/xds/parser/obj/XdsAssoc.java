/*
 * Wraps an Association element, reading its type, source and target as attributes and its
 * NewStatus and OriginalStatus as slots, through the tag list that tags() returns. relationType,
 * sourceID and targetID read the attributes straight from the element. isOfType matches a type by
 * its full URN or its last segment. The target object stays null until the parser's mapRelations
 * sets it.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.tagreader.XdsTagReaderFac;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xds.parser.tags.XdsTagString;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An association (ebRIM Association) between two registry objects.
 */
public class XdsAssoc extends XdsObjBase {

	public static final XdsTagString T_ASSOC_TYPE = new XdsTagString("associationType", "associationType", XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_SOURCE_OBJECT = new XdsTagString("sourceObject", "sourceObject", XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_TARGET_OBJECT = new XdsTagString("targetObject", "targetObject", XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_NEW_STATUS = new XdsTagString("newStatus", "NewStatus", XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_ORIGINAL_STATUS = new XdsTagString("originalStatus", "OriginalStatus", XdsTagReaderFac.getTagReaderSlot());

	/**
	 * These are the tags the base class reads; the three attribute tags use the same string as id
	 * and name, while the slot tags use a capitalized slot name.
	 */
	private static final List<XdsTagBase<?>> TAGS = Arrays.asList(T_ID, T_Home, T_Status, T_ASSOC_TYPE, T_SOURCE_OBJECT, T_TARGET_OBJECT, T_NEW_STATUS, T_ORIGINAL_STATUS);

	private XdsObjBase target;

	public XdsAssoc(Element xmlRef) {
		super(xmlRef);
	}

	@Override
	protected List<XdsTagBase<?>> tags() {
		return TAGS;
	}

	/** the association type as written, e.g. urn:ihe:iti:2007:AssociationType:RPLC */
	public String relationType() {
		// An absent attribute gives an empty string, as DOM getAttribute does, never null.
		return xmlRef.getAttribute("associationType");
	}

	public String sourceID() {
		return xmlRef.getAttribute("sourceObject");
	}

	public String targetID() {
		return xmlRef.getAttribute("targetObject");
	}

	/** the target object once the parser mapped the relations (XdsSubmitRqQueryRspParser.mapRelations), else null */
	public XdsObjBase getTarget() {
		return target;
	}

	public void setTarget(XdsObjBase target) {
		this.target = target;
	}

	/** whether the type is this one, given in full or by its last part (RPLC, HasMember, ...) */
	public boolean isOfType(String type) {
		String t = relationType();
		// The ":" stops a partial segment from matching: for
		// urn:ihe:iti:2007:AssociationType:RPLC, "RPLC" matches but "PLC" does not.
		return t.equals(type) || t.endsWith(":" + type);
	}
}
