/*
 * Sorts document entries by creation time, latest first, comparing the time strings as text after
 * padding them to fourteen digits.
 */
package com.lanbelor.xds.parser.obj;

import java.util.Comparator;

/** Orders documents by creation time, the latest first; documents without one come last. */
public class XdsDocDateSorter implements Comparator<XdsDoc> {

	@Override
	public int compare(XdsDoc a, XdsDoc b) {
		// Comparing b with a gives the latest first; an entry without a creation time pads to all
		// zeros and so sorts last.
		return time(b).compareTo(time(a));
	}

	/** the creation time padded to seconds, so that shorter DTM values compare right */
	private static String time(XdsDoc d) {
		String t = XdsDoc.T_CreationTime.getXValue(d) == null ? "" : XdsDoc.T_CreationTime.getXValue(d).getValueStr();
		// 20200101 becomes 20200101000000; values longer than 14 characters are cut, so anything
		// after the seconds is ignored.
		return (t + "00000000000000").substring(0, 14);
	}
}
