/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.clients.response;

import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;

/** a PDQ answer, as the PDQ client resource hands it on */
public class PdqResponse {

  private final PRPAIN201306UV02 message;

  public PdqResponse(PRPAIN201306UV02 message) {
    this.message = message;
  }

  public PRPAIN201306UV02 message() {
    return message;
  }
}
