/*
 * Holds the two optional ends of a stored query time range and formats each end through
 * DateFormater only when it is set.
 */
package com.lanbelor.xds.query.stored.parameter;

import com.lanbelor.xds.util.DateFormater;

import java.util.Calendar;
import java.util.Date;

/**
 * A time range parameter of a stored query (the From and To parameters); either end may be null.
 */
public class DateTimeRange {

	private final Date from;
	private final Date to;

	public DateTimeRange(Date from, Date to) {
		this.from = from;
		this.to = to;
	}

	public DateTimeRange(Calendar from, Calendar to) {
		// A null Calendar becomes a null end, so either end can be left open.
		this(from != null ? from.getTime() : null, to != null ? to.getTime() : null);
	}

	/** the lower end as XDS time (UTC yyyyMMddHHmmss), or null */
	public String from() {
		return format(from);
	}

	public String to() {
		return format(to);
	}

	private static String format(Date d) {
		// An unset end stays null instead of being formatted.
		return d == null ? null : DateFormater.formatDate(d);
	}
}
