/*
 * Configures one cached metadata value. After the code system initialises the object, afterInitCS
 * reads the object type (DOC when absent) and looks up the "tag" name among that type's metadata
 * attributes. The other accessors read their configuration attributes on every call. When the
 * lookup fails, tag stays null and callers take the value from an assertion instead.
 */
package com.lanbelor.xds.cache;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsFolder;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.tags.XdsTagBase;

/**
 * One metadata value the metadata cache keeps, configured as a child of XdsMetadataCacheHandler:
 * <pre>
 * &lt;object key="uid" class="com.lanbelor.xds.cache.XdsCacheItemCfg" type="DOC" tag="uniqueId" mandatory="true"/&gt;
 * &lt;object key="org" class="com.lanbelor.xds.cache.XdsCacheItemCfg" type="DOC" tag="urn:...:organization-id" assertionType="HCP"/&gt;
 * </pre>
 * "tag" names a metadata attribute of the object type (DOC, SUBSET, FOLDER); where it is none, the value is read
 * from the SAML assertion of "assertionType", or with assertionValuesResolver="true" from the assertions' values
 * resolvers, under the "tag" name.
 */
public class XdsCacheItemCfg extends CodeObject {

	public enum XdsItemType {
		DOC, SUBSET, FOLDER
	}

	private XdsItemType type;
	private XdsTagBase<?> tag;

	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
		// An unknown type name makes valueOf throw IllegalArgumentException; that call is outside
		// the catch below, so the exception reaches the caller.
		type = XdsItemType.valueOf(getAttrVal("type", XdsItemType.DOC.name()));
		try {
			tag = type == XdsItemType.DOC ? XdsDoc.getTagNN(tagKey()) : type == XdsItemType.SUBSET ? XdsSubSet.getTagNN(tagKey()) : XdsFolder.getTagNN(tagKey());
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the lookup is taken to mean the name is not a
			// metadata attribute of this type; null then marks a value read from an assertion.
			tag = null;
		}
	}

	public XdsItemType type() {
		return type;
	}

	/** the metadata attribute, null when the value comes from an assertion */
	public XdsTagBase<?> tag() {
		return tag;
	}

	/**
	 * Falls back to the object's own key when no "tag" attribute is configured.
	 */
	public String tagKey() {
		return getAttrVal("tag", getKey());
	}

	public boolean mandatory() {
		return getAttrValBool("mandatory", false);
	}

	public boolean assertionValuesResolver() {
		return getAttrValBool("assertionValuesResolver", false);
	}

	public String assertionType() {
		return getAttrVal("assertionType");
	}
}
