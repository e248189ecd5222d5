/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. The PDQ part is not working yet: its issue is to come. */
package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.ws.common.II;

public final class IdentifierCreator {

  private IdentifierCreator() {
  }

  public static II createIdentifier(String root, String extension) {
    throw new UnsupportedOperationException("Patients (PIX/PDQ V3 stand-in, HL7 v2 receiver)");
  }
}
