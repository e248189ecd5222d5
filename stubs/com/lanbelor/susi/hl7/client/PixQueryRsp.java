/* Stand-in for the host framework's PIX V3 query answer (com.lanbelor.susi.hl7): the patient's
 * identifiers the PIX manager returned. */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.GetIdentifiersResponseExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;

import java.util.List;

public class PixQueryRsp {

  private final PRPAIN201310UV02 message;

  public PixQueryRsp(PRPAIN201310UV02 message) {
    this.message = message;
  }

  /** whether the PIX manager knows the queried id (it accepted the query) */
  public boolean patientExists() {
    return AcknowledgementExtractor.isSuccess(message);
  }

  /** the patient's identifiers the PIX manager returned */
  public List<II> identifiers() {
    return GetIdentifiersResponseExtractor.extractPatientIDs(message);
  }
}
