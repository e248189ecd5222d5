/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.mapping.v3v2.datatype;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.ws.common.II;

public final class IdentifierSetter {

  private IdentifierSetter() {
  }

  /** Sets the CX field repetition from the II: CX-1 the extension, CX-4 the root as universal id of type ISO. */
  public static void setId(Segment seg, int field, int repetition, II id) throws HL7Exception {
    Terser.set(seg, field, repetition, 1, 1, id.getExtension());
    Terser.set(seg, field, repetition, 4, 2, id.getRoot());
    Terser.set(seg, field, repetition, 4, 3, "ISO");
  }
}
