/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. The PDQ part is not working yet: its issue is to come. */
package com.lanbelor.hl7v3.ws.common;

/** an HL7 v3 instance identifier */
public class II {

  public String getRoot() {
    throw new UnsupportedOperationException("Patients (PIX/PDQ V3 stand-in, HL7 v2 receiver)");
  }

  public String getExtension() {
    throw new UnsupportedOperationException("Patients (PIX/PDQ V3 stand-in, HL7 v2 receiver)");
  }
}
