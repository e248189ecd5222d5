/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. The PDQ part is not working yet: its issue is to come. */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

public final class FindCandidatesResponseExtractor {

  private FindCandidatesResponseExtractor() {
  }

  public static int countPatient(PRPAIN201306UV02 rsp) {
    throw new UnsupportedOperationException("Patients (PIX/PDQ V3 stand-in, HL7 v2 receiver)");
  }

  public static Patient extractPatient(PRPAIN201306UV02 rsp, int index) {
    throw new UnsupportedOperationException("Patients (PIX/PDQ V3 stand-in, HL7 v2 receiver)");
  }
}
