/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public final class GetIdentifiersResponseExtractor {

  private GetIdentifiersResponseExtractor() {
  }

  /** the identifiers of the answer's patients */
  public static List<II> extractPatientIDs(PRPAIN201310UV02 rsp) {
    List<II> ids = new ArrayList<>();
    for (Element p : rsp.patients())
      ids.addAll(PRPAMT201301UV02Patient.fromXml(p).getId());
    return ids;
  }
}
