/* Stand-in for the host framework's PIX V3 client (com.lanbelor.susi.hl7): a config resource whose web service
 * endpoint is its child <wse> (or the endpoint its attribute "wse" names); sends ITI-45 queries and ITI-44 feeds. */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Client;
import com.lanbelor.generalpurpose.utils.hl7.PatID;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class PixV3ClientResource extends SusiResource {

  /** the endpoint: the child web service endpoint, or the one the attribute "wse" names */
  public WSE wse() {
    return wse(this);
  }

  static WSE wse(CodeObject resource) {
    for (CodeObject c : resource.getChilds())
      if (c instanceof WSE)
        return (WSE) c;
    try {
      return resource.getParent() == null ? null : resource.getParent().resolveHierarchical(resource.getAttrVal("wse", "-"));
    } catch (Exception e) {
      return null;
    }
  }

  public WSE getWSE() {
    return wse();
  }

  static Element[] assertions(SusiTransactionInstance trans, WSE wse) {
    return trans instanceof SusiSoapSecurityTransactionInstance ? ((SusiSoapSecurityTransactionInstance) trans).assertionElements4WSE(wse) : null;
  }

  public PixV3Consumer createConsumer(SusiSoapTransactionInstance trans) {
    return new PixV3Consumer(wse(), assertions(trans, wse()), trans.stl());
  }

  private PixQueryRsp query(PatID pid, STL stl, Element[] assertions) throws SException {
    PixV3Consumer c = new PixV3Consumer(wse(), assertions, stl);
    return new PixQueryRsp(c.getIdentifiersQuerySend(c.getIdentifiersQueryParse(new II(pid.getDomain(), pid.getID()), null)));
  }

  /** the PIX answer for the patient id */
  public PixQueryRsp queryForIdentfiers(PatIdImpl pid, Object unused, STL stl, Element[] assertions) throws SException {
    return query(pid, stl, assertions);
  }

  /** the patient's ids: the queried one first, then the others PIX knows; empty when PIX does not know it */
  public List<PatID> queryForIdentfiers(PatID pid, Object unused, STL stl, Element[] assertions) throws SException {
    PixQueryRsp rsp = query(pid, stl, assertions);
    return rsp.patientExists() ? ids(pid, rsp.identifiers()) : new ArrayList<>();
  }

  static List<PatID> ids(PatID first, List<II> others) {
    List<PatID> l = new ArrayList<>();
    l.add(first);
    for (II i : others)
      if (!(i.getRoot().equals(first.getDomain()) && i.getExtension().equals(first.getID())))
        l.add(new PatIdImpl(i.getExtension(), i.getRoot(), null));
    return l;
  }

  /** the PIX answer for the patient id, from the transaction's cache when cached and it is there */
  public PixQueryRsp queryCachedPix(PatID pid, boolean cached, SusiTransactionInstance trans) throws SException {
    String key = "PixQ-" + wse() + "-" + new PatIdImpl(pid.getID(), pid.getDomain(), null).getXdsCX();
    Object c = cached ? trans.data().cachedObjects().get(key) : null;
    return c instanceof PixQueryRsp ? (PixQueryRsp) c : query(pid, trans.stl(), assertions(trans, wse()));
  }

  /**
   * The patient's id in one of the insertable domains (the queried id when its domain is one); null when there is none,
   * or PatientNotFoundInPIX when errorIfNF, or when PIX does not know the patient and errorIfPatientNotInPIX.
   */
  public PatID getInsertableID(SusiTransactionInstance trans, PixQueryRsp rsp, PatID pid, Domains insertableDomains, boolean errorIfNF,
      boolean errorIfPatientNotInPIX) throws SException {
    if (!rsp.patientExists()) {
      if (errorIfPatientNotInPIX)
        throw new SException(SExceptionInfoHl7V3Client.PatientNotFoundInPIX, pid + " is unknown to " + wse(), buildCfgHierarchyInfo());
      return null;
    }
    try {
      for (PatID id : ids(pid, rsp.identifiers()))
        if (insertableDomains.domainExists(id.getDomain()))
          return id;
    } catch (Exception e) {
      throw new SException(SExceptionInfoHl7V3Client.UnexpectedError, e.getMessage(), buildCfgHierarchyInfo(), e);
    }
    if (errorIfNF)
      throw new SException(SExceptionInfoHl7V3Client.PatientNotFoundInPIX, pid + " has no id in the insertable domains at " + wse(), buildCfgHierarchyInfo());
    return null;
  }

  /** the PIX lookup of the patient's id in one of the domains (see getInsertableID) */
  public PatID query4InsertableIDInPix(SusiTransactionInstance trans, PatID pid, Domains domains, boolean errorIfNF, boolean errorIfPatientNotInPIX,
      Element[] assertions) throws SException {
    return getInsertableID(trans, query(pid, trans.stl(), assertions), pid, domains, errorIfNF, errorIfPatientNotInPIX);
  }
}
