package com.lanbelor.xds.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** Dates in the XDS metadata format (DTM, UTC). */
public final class DateFormater {

	private DateFormater() {
	}

	/** the time as yyyyMMddHHmmss in UTC, as XDS date slots hold it */
	public static String formatDate(Calendar calendar) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(calendar.getTime());
	}
}
