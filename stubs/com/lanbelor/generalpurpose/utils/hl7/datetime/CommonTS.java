/* Stand-in for the maker's HL7 date/time helpers (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.hl7.datetime;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public final class CommonTS {

  private CommonTS() {
  }

  /** the HL7 TS form YYYYMMDDHHMMSS+ZZZZ of the calendar's time in its time zone */
  public static String toHl7TSFormat(GregorianCalendar gc) throws DataTypeException {
    if (gc == null)
      throw new DataTypeException("no time");
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ");
    f.setTimeZone(gc.getTimeZone());
    return f.format(gc.getTime());
  }
}
