/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.ws.common.II;

public final class IdentifierCreator {

  private IdentifierCreator() {
  }

  /** an II; the extension may be null */
  public static II createIdentifier(String root, String extension) {
    return new II(root, extension);
  }
}
