/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. The PDQ part is not working yet: its issue is to come. */
package com.lanbelor.hl7v3.util;

public final class CommandUtils {

  private CommandUtils() {
  }

  public static String currentTime() {
    throw new UnsupportedOperationException("Patients (PIX/PDQ V3 stand-in, HL7 v2 receiver)");
  }
}
