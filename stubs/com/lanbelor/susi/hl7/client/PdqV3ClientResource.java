/* Stand-in for the host framework's PDQ V3 client (com.lanbelor.susi.hl7): a config resource whose web service
 * endpoint is its child <wse> (or the endpoint its attribute "wse" names); sends ITI-47 find candidates queries. */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.PatID;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.response.PdqResponse;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class PdqV3ClientResource extends SusiResource {

  /** the match algorithm the query names */
  public enum PDQAlgorithm {
    QARA
  }

  public boolean active() {
    return isActive();
  }

  public WSE wse() {
    return PixV3ClientResource.wse(this);
  }

  public PdqV3Consumer createConsumer(SusiTransactionInstance trans) {
    return new PdqV3Consumer(wse(), PixV3ClientResource.assertions(trans, wse()), trans.stl(), PdqV3Consumer.ITI47);
  }

  /** the PDQ answer for the patient id */
  public PdqResponse queryPdq(PatIdImpl pid, Object unused, STL stl, Element[] assertions, PDQAlgorithm algorithm) throws SException {
    PdqV3Consumer c = new PdqV3Consumer(wse(), assertions, stl, PdqV3Consumer.ITI47);
    c.addId(new II(pid.getRoot(), pid.getExtension()));
    c.setMatchAlgorithm(algorithm.name());
    return new PdqResponse(c.findCandidatesQuerySend(c.findCandidatesQueryParse()));
  }

  /**
   * The ids of the patient PDQ finds for the id (the queried one first); empty when it finds none or several, or then
   * IHE_XDSUnknownPatientId when errorIfNot.
   */
  public List<PatID> queryPdqPatientExistsPID(PatID pid, Object unused, STL stl, Element[] assertions, PDQAlgorithm algorithm, boolean errorIfNot)
      throws SException {
    PdqResponse rsp = queryPdq(new PatIdImpl(pid.getID(), pid.getDomain(), null), unused, stl, assertions, algorithm);
    return checkPatientExists(rsp, new PatIdImpl(pid.getID(), pid.getDomain(), null), errorIfNot)
        ? PixV3ClientResource.ids(pid, FindCandidatesResponseExtractor.extractPatient(rsp.message(), 0).getId().stream().map(II.class::cast).toList())
        : new ArrayList<>();
  }

  /** whether the answer holds exactly one patient; if not and errorIfNot, IHE_XDSUnknownPatientId */
  public boolean checkPatientExists(PdqResponse rsp, PatIdImpl pid, boolean errorIfNot) throws SException {
    boolean ok = AcknowledgementExtractor.isSuccess(rsp.message()) && FindCandidatesResponseExtractor.countPatient(rsp.message()) == 1;
    if (!ok && errorIfNot)
      throw new SException(SExceptionInfoXDS.IHE_XDSUnknownPatientId, pid + ": " + AcknowledgementExtractor.extractErrorDetails(rsp.message())
          + ", " + FindCandidatesResponseExtractor.countPatient(rsp.message()) + " patients at " + wse(), buildCfgHierarchyInfo());
    return ok;
  }
}
