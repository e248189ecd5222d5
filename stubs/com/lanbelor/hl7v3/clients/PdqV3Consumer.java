/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3): a PDQ V3 (ITI-47) or XCPD (ITI-55) find candidates
 * query, built from the callers' ids and sent over SOAP. */
package com.lanbelor.hl7v3.clients;

import static com.lanbelor.hl7v3.ws.common.V3Message.add;
import static com.lanbelor.hl7v3.ws.common.V3Message.controlActProcess;
import static com.lanbelor.hl7v3.ws.common.V3Message.parameter;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Client;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.V3Message;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PdqV3Consumer {

  public static final String ITI47 = "urn:hl7-org:v3:PRPA_IN201305UV02";
  public static final String ITI55 = "urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery";

  private final WSE wse;
  private final Element[] assertions;
  private final STL stl;
  private final String action;
  private final List<II> ids = new ArrayList<>();
  private List<II> scopingOrganizations = List.of();
  private String matchAlgorithm;

  public PdqV3Consumer(WSE wse, Element[] assertions, STL stl, String action) {
    this.wse = wse;
    this.assertions = assertions;
    this.stl = stl;
    this.action = action;
  }

  public void addId(II id) {
    ids.add(id);
  }

  public void setOtherIDsScopingOrganization(List<II> orgs) {
    scopingOrganizations = orgs;
  }

  public void setMatchAlgorithm(String algorithm) {
    matchAlgorithm = algorithm;
  }

  public PRPAIN201305UV02 findCandidatesQueryParse() {
    Element m = V3Message.create("PRPA_IN201305UV02");
    Element q = add(controlActProcess(m, "PRPA_TE201305UV02"), "queryByParameter");
    V3Message.ii(add(q, "queryId"), UUID.randomUUID().toString(), null);
    add(q, "statusCode").setAttribute("code", "new");
    add(q, "responseModalityCode").setAttribute("code", "R");
    add(q, "responsePriorityCode").setAttribute("code", "I");
    if (matchAlgorithm != null)
      add(add(q, "matchAlgorithm"), "value").setTextContent(matchAlgorithm);
    Element list = add(q, "parameterList");
    for (II i : ids)
      parameter(list, "livingSubjectId", i.getRoot(), i.getExtension(), "LivingSubject.id");
    for (II o : scopingOrganizations)
      parameter(list, "otherIDsScopingOrganization", o.getRoot(), null, "OtherIDs.scopingOrganization.id");
    return new PRPAIN201305UV02(m);
  }

  public PRPAIN201306UV02 findCandidatesQuerySend(PRPAIN201305UV02 query) throws SException {
    return new PRPAIN201306UV02(send(wse, assertions, stl, query, action));
  }

  /** Sends the message as the body of a SOAP 1.2 request with that action; the answer's body element. */
  static Element send(WSE wse, Element[] assertions, STL stl, V3Message rq, String action) throws SException {
    try {
      SOAPMessage rsp = new SusiSoapClient(wse, assertions, stl).processSoap(rq.element(), action, true).soap();
      SOAPBody body = rsp == null ? null : rsp.getSOAPBody();
      if (body == null || body.hasFault())
        throw new SException(SExceptionInfoHl7V3Client.UnexpectedError, action + " to " + wse + ": "
            + (body == null ? "no answer" : body.getFault().getFaultString()), String.valueOf(wse));
      for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element) {
          Document d = V3Message.create("x").getOwnerDocument();
          d.replaceChild(d.importNode(n, true), d.getDocumentElement());
          return d.getDocumentElement();
        }
      throw new SException(SExceptionInfoHl7V3Client.UnexpectedError, action + " to " + wse + ": empty answer", String.valueOf(wse));
    } catch (javax.xml.soap.SOAPException e) {
      throw new SException(SExceptionInfoHl7V3Client.UnexpectedError, e.getMessage(), String.valueOf(wse), e);
    }
  }
}
