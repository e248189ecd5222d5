/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class CommandUtils {

  private CommandUtils() {
  }

  /** the time now, for log texts */
  public static String currentTime() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
  }
}
