/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.II;

import java.util.List;

/** a patient of an HL7 v3 message */
public interface Patient {

  List<? extends II> getId();
}
