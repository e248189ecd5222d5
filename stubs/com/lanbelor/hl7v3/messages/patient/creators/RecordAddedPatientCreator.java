/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

/** the patient of a record added feed, as a mapper fills it */
public class RecordAddedPatientCreator {

  private final PRPAMT201301UV02Patient patient = new PRPAMT201301UV02Patient();

  public PRPAMT201301UV02Patient getPatient() {
    return patient;
  }
}
