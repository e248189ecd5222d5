/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.mapping.v2v3.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.v25.datatype.CX;
import ca.uhn.hl7v2.model.v25.datatype.XAD;
import ca.uhn.hl7v2.model.v25.segment.PID;

import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.messages.patient.creators.RecordAddedPatientCreator;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

import java.util.Map;

/** Maps an HL7 v2.5 PID segment to the HL7 v3 patient: ids, first name, birth time, sex, first address, citizenship. */
public final class PIDConverter {

  private PIDConverter() {
  }

  /** Fills the creator's patient; an id without assigning authority OID or a sex the mapping lacks is a MappingException. */
  public static PRPAMT201301UV02Patient convertPID(PID pid, RecordAddedPatientCreator creator, Map<String, String> genders)
      throws HL7Exception, MappingException {
    PRPAMT201301UV02Patient p = creator.getPatient();
    for (CX cx : pid.getPatientIdentifierList()) {
      String root = cx.getAssigningAuthority().getUniversalID().getValue();
      if (root == null)
        throw new MappingException("PID-3 '" + cx.encode() + "' has no assigning authority OID");
      p.getId().add(new II(root, cx.getIDNumber().getValue()));
    }
    if (pid.getPatientNameReps() > 0) {
      p.family = pid.getPatientName(0).getFamilyName().getSurname().getValue();
      p.given = pid.getPatientName(0).getGivenName().getValue();
    }
    p.birthTime = pid.getDateTimeOfBirth().getTime().getValue();
    String sex = pid.getAdministrativeSex().getValue();
    if (sex != null && (p.gender = genders.get(sex)) == null)
      throw new MappingException("PID-8 '" + sex + "' has no HL7 v3 administrative gender");
    if (pid.getPatientAddressReps() > 0 && !pid.getPatientAddress(0).isEmpty()) {
      XAD a = pid.getPatientAddress(0);
      p.addr = new PRPAMT201301UV02Patient.Addr();
      p.addr.streetAddressLine = a.getStreetAddress().getStreetOrMailingAddress().getValue();
      p.addr.city = a.getCity().getValue();
      p.addr.postalCode = a.getZipOrPostalCode().getValue();
      p.addr.country = a.getCountry().getValue();
    }
    if (pid.getCitizenshipReps() > 0)
      p.citizenship = pid.getCitizenship(0).getIdentifier().getValue();
    return p;
  }
}
