/*
 * Parses an XDS date string of any precision as UTC and keeps the original string. setValue writes
 * a new date back into the text node it was read from.
 */
package com.lanbelor.xds.parser.obj.values;

import com.lanbelor.xds.util.DateFormater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date value in the XDS form yyyy[MM[dd[HH[mm[ss]]]]], UTC.
 */
public class XdsValueDate extends XdsValue<Date> {

	private String valueStr;

	public XdsValueDate(String valueStr, Object xmlRef) throws ParseException {
		super(parse(valueStr), xmlRef);
		this.valueStr = valueStr;
	}

	public XdsValueDate(Date value) {
		super(value, null);
		this.valueStr = DateFormater.formatDate(value);
	}

	/** Sets the date, and writes it to the text node it was read from. */
	public void setValue(Date value) {
		this.value = value;
		this.valueStr = DateFormater.formatDate(value);
		// Only a Node is written to; a value built from a Date has no XML.
		if (xmlRef instanceof org.w3c.dom.Node)
			((org.w3c.dom.Node) xmlRef).setNodeValue(DateFormater.formatDate(value));
	}

	public String getValueStr() {
		return valueStr;
	}

	@Override
	public int getValueType() {
		return TYPE_DATE;
	}

	static Date parse(String s) throws ParseException {
		// The pattern is cut to the string's length, so eight characters give yyyyMMdd.
		// Non-lenient parsing rejects out-of-range fields instead of rolling them over.
		String pattern = "yyyyMMddHHmmss".substring(0, Math.min(14, s.length()));
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f.parse(s);
	}
}
