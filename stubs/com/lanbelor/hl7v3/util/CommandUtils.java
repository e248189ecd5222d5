/* Stand-in for the maker's HL7 v3 library utilities (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class CommandUtils {

  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  private CommandUtils() {
  }

  /** the local time, as log lines start with it */
  public static String currentTime() {
    return LocalDateTime.now().format(TIME);
  }
}
