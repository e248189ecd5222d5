/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

public final class FindCandidatesResponseExtractor {

  private FindCandidatesResponseExtractor() {
  }

  public static int countPatient(PRPAIN201306UV02 rsp) {
    return rsp.patients().size();
  }

  public static Patient extractPatient(PRPAIN201306UV02 rsp, int index) {
    return PRPAMT201301UV02Patient.fromXml(rsp.patients().get(index));
  }
}
