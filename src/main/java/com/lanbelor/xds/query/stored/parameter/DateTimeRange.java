package com.lanbelor.xds.query.stored.parameter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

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
		if (d == null)
			return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}
}
