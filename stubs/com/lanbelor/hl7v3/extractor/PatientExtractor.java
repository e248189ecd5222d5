/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Address;
import com.lanbelor.hl7v3.ws.interfaces.EntityName;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

import java.util.ArrayList;
import java.util.List;

/** The values of a patient; the index picks a repetition, and the patient holds one of each. */
public final class PatientExtractor {

  private PatientExtractor() {
  }

  private static PRPAMT201301UV02Patient p(Patient p) {
    return (PRPAMT201301UV02Patient) p;
  }

  public static String extractPatientFamilyName(Patient p) {
    return p(p).family;
  }

  public static String extractPatientGivenName(Patient p) {
    return p(p).given;
  }

  public static String extractHL7BirthTime(Patient p) {
    return p(p).birthTime;
  }

  public static String extractAdministrativeGenderCode(Patient p) {
    return p(p).gender;
  }

  public static List<II> extractGroupedIDs(Patient p) {
    return new ArrayList<>(p(p).getId());
  }

  public static EntityName extractPatientName(Patient p, int index) {
    return index == 0 ? p(p).getName() : null;
  }

  public static Address extractPatientAddress(Patient p, int index) {
    return index == 0 ? p(p).addr : null;
  }

  public static String extractCitizenship(Patient p, int index) {
    return index == 0 ? p(p).citizenship : null;
  }
}
