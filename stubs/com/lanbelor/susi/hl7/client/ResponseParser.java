/* Stand-in for the host framework's HL7 V3 response check (com.lanbelor.susi.hl7); written from the callers. Not working yet: its issue is to come. */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.translog.log.msg.STL;

public final class ResponseParser {

  private ResponseParser() {
  }

  public static boolean parseResponse(PRPAIN201306UV02 rsp, STL stl) {
    throw new UnsupportedOperationException("Patients (PIX/PDQ V3 stand-in, HL7 v2 receiver)");
  }
}
