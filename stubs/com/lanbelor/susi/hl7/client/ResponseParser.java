/* Stand-in for the host framework's HL7 V3 response check (com.lanbelor.susi.hl7); written from the callers. */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.ws.common.V3Message;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

public final class ResponseParser {

  private ResponseParser() {
  }

  /** whether the answer is accepted (AA or CA); a refusal is logged */
  public static boolean parseResponse(V3Message rsp, STL stl) {
    boolean ok = AcknowledgementExtractor.isSuccess(rsp);
    if (!ok)
      stl.warn("HL7 v3 answer refused: " + AcknowledgementExtractor.extractErrorDetails(rsp));
    return ok;
  }

  public static boolean parseResponse(V3Message rsp, SusiTransactionInstance trans) {
    return parseResponse(rsp, trans.stl());
  }
}
