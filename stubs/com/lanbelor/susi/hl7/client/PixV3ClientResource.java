/* Stand-in for the host framework's PIX V3 client (com.lanbelor.susi.hl7); written from the callers. */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.hl7.PatID;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

public class PixV3ClientResource extends SusiResource {

  private static final String ISSUE = "Patients (PIX/PDQ V3 stand-in, HL7 v2 receiver)";

  public PixQueryRsp queryCachedPix(PatID pid, boolean cached, SusiTransactionInstance trans) throws SException {
    throw new UnsupportedOperationException(ISSUE);
  }

  public PatID getInsertableID(SusiTransactionInstance trans, PixQueryRsp rsp, PatID pid, Domains insertableDomains, boolean errorIfNF,
      boolean errorIfPatientNotInPIX) throws SException {
    throw new UnsupportedOperationException(ISSUE);
  }

  public WSE getWSE() {
    throw new UnsupportedOperationException(ISSUE);
  }
}
