/* Stand-in for the host framework's PDQ V3 client (com.lanbelor.susi.hl7); written from the callers. Not working yet: its issue is to come. */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

public class PdqV3ClientResource extends SusiResource {

  public enum PDQAlgorithm {
    QARA
  }

  public boolean active() {
    return isActive();
  }

  public PdqV3Consumer createConsumer(SusiTransactionInstance trans) {
    throw new UnsupportedOperationException("Patients (PIX/PDQ V3 stand-in, HL7 v2 receiver)");
  }
}
