/*
 * Holds the three parts of an intended recipient and joins them in toString into the
 * pipe-separated slot value, keeping each part in its fixed position.
 */
package com.lanbelor.xds.metadata;

/**
 * One intendedRecipient of a submission set: organisation (XON), person (XCN) and
 * telecommunication (XTN). The slot value is "organisation|person|telecommunication".
 */
public class IntendedRecipient {

	private final String organisation;
	private final String name;
	private final String telecommunication;

	/**
	 * @param organisation the organisation (XON), may be null
	 * @param name the person (XCN), may be null
	 * @param telecommunication the telecommunication address (XTN), may be null
	 */
	public IntendedRecipient(String organisation, String name, String telecommunication) {
		this.organisation = organisation;
		this.name = name;
		this.telecommunication = telecommunication;
	}

	/** The intendedRecipient slot value, e.g. "Org^^^^^^^^^1.2.3|^Doe^John" (trailing empty parts left off). */
	@Override
	public String toString() {
		// Null parts become empty strings, so the positions never shift. For example, (null,
		// "^Doe", null) first gives "|^Doe|", and trimming leaves "|^Doe", with the leading bar
		// that keeps the person in second place.
		String s = nn(organisation) + "|" + nn(name) + "|" + nn(telecommunication);
		// Strips every trailing bar, not just one. ("Org", null, null) becomes "Org", and three
		// null parts give an empty result.
		while (s.endsWith("|"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}
}
