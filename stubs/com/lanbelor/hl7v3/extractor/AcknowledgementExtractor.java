/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.V3Message;

public final class AcknowledgementExtractor {

  private AcknowledgementExtractor() {
  }

  /** whether the acknowledgement accepts the message (AA or CA) */
  public static boolean isSuccess(V3Message rsp) {
    return "AA".equals(rsp.ackCode()) || "CA".equals(rsp.ackCode());
  }

  public static String extractErrorDetails(V3Message rsp) {
    return rsp.ackCode() + " " + rsp.errorDetails();
  }
}
