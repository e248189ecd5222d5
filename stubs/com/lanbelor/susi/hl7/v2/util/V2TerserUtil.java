/* Stand-in for the host framework's HL7 v2 helpers (com.lanbelor.susi.hl7.v2); written from the callers. */
package com.lanbelor.susi.hl7.v2.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.EncodingCharacters;

import java.util.regex.Pattern;

public final class V2TerserUtil {

  private V2TerserUtil() {
  }

  /** Sets the field from its encoded value (repetitions, components, subcomponents), with the message's MSH-1/MSH-2. */
  public static void setField(Segment seg, int field, String value) throws HL7Exception {
    EncodingCharacters ec = EncodingCharacters.getInstance(seg.getMessage());
    String[] reps = value.split(Pattern.quote(String.valueOf(ec.getRepetitionSeparator())), -1);
    for (int i = 0; i < reps.length; i++)
      seg.getField(field, i).parse(reps[i]);
  }
}
