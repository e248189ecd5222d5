/*
 * Models a coded value with its display name and a list of coding schemes. Both constructors store
 * the code and the display name. The first adds a single scheme only when it is non-null, and the
 * second rebuilds the list through setSchema. getCodingScheme reads the head of that list, and
 * toString prints the whole list in brackets after the code and display name.
 */
package com.lanbelor.xds.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * An XDS code: node representation (the code), display name and coding scheme(s), as an ebRIM
 * Classification carries them (nodeRepresentation, Name, Slot codingScheme).
 */
public class IHEClassification {

	private String nodeRepresentation = null;
	private String displayName = null;
	/**
	 * Starts empty, so getSchema and getCodingScheme never see null. setSchema swaps in a new list
	 * rather than adding to this one, so a list obtained earlier from getSchema is no longer the
	 * live one afterwards.
	 */
	private List<String> schema = new ArrayList<String>();

	/**
	 * @param code the node representation
	 * @param display the display name
	 * @param scheme the coding scheme; null gives an empty scheme list
	 */
	public IHEClassification(String code, String display, String scheme) {
		this.nodeRepresentation = code;
		this.displayName = display;
		if (scheme != null)
			this.schema.add(scheme);
	}

	/**
	 * @param code the node representation
	 * @param display the display name
	 * @param schemes the coding schemes (the values of the codingScheme slot); each entry is taken as
	 *                its String value, null entries are skipped
	 */
	public IHEClassification(String code, String display, List<?> schemes) {
		this.nodeRepresentation = code;
		this.displayName = display;
		setSchema(schemes);
	}

	public String getNodeRepresentation() {
		return nodeRepresentation;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** The coding schemes, never null; get(0) is the coding scheme of the code. */
	public List<String> getSchema() {
		return schema;
	}

	/** The first coding scheme, or null when there is none. */
	public String getCodingScheme() {
		return schema.isEmpty() ? null : schema.get(0);
	}

	protected void setSchema(List<?> schemes) {
		// Builds a fresh list, so the caller's list is not kept. For example, ["1.2", null, 5]
		// gives ["1.2", "5"], and a null argument gives an empty list.
		List<String> l = new ArrayList<String>();
		if (schemes != null)
			for (Object o : schemes)
				if (o != null)
					l.add(String.valueOf(o));
		this.schema = l;
	}

	/** e.g. "LABRESULTS (Lab results) [2.16.840.1.113883.6.1]". */
	@Override
	public String toString() {
		return nodeRepresentation + " (" + displayName + ") " + (schema.isEmpty() ? "[]" : schema.toString());
	}
}
