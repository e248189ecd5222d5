/* Stand-in for the host framework's XCPD client (com.lanbelor.susi.hl7): a config resource whose web service endpoint
 * is its child <wse> (or the endpoint its attribute "wse" names); sends ITI-55 cross gateway patient discovery. */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.PatID;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.V3Message;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class XcpdClientResource extends SusiResource {

  public WSE wse() {
    return PixV3ClientResource.wse(this);
  }

  /**
   * The ids the responding gateway knows for the patient, each with the home community (the custodian) it names; empty
   * when it knows none, or then IHE_XDSUnknownPatientId when errorIfNot.
   */
  public List<PatID> queryXcpdPatientExistsPIDs(PatID pid, Object unused, STL stl, Element[] assertions, boolean errorIfNot) throws SException {
    PdqV3Consumer c = new PdqV3Consumer(wse(), assertions, stl, PdqV3Consumer.ITI55);
    c.addId(new II(pid.getDomain(), pid.getID()));
    PRPAIN201306UV02 rsp = c.findCandidatesQuerySend(c.findCandidatesQueryParse());
    List<PatID> ids = new ArrayList<>();
    for (Element p : rsp.patients()) {
      Element custodian = V3Message.path((Element) p.getParentNode().getParentNode(), "custodian", "assignedEntity", "id");
      for (II i : PRPAMT201301UV02Patient.fromXml(p).getId())
        ids.add(new PatIdImpl(i.getExtension(), i.getRoot(), custodian == null ? null : custodian.getAttribute("root")));
    }
    if (ids.isEmpty() && errorIfNot)
      throw new SException(SExceptionInfoXDS.IHE_XDSUnknownPatientId, pid + " is unknown to " + wse(), buildCfgHierarchyInfo());
    return ids;
  }
}
