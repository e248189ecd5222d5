/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3): PIX V3 get identifiers query (ITI-45) and patient
 * identity feed (ITI-44), built from the callers' arguments and sent over SOAP. */
package com.lanbelor.hl7v3.clients;

import static com.lanbelor.hl7v3.ws.common.V3Message.add;
import static com.lanbelor.hl7v3.ws.common.V3Message.controlActProcess;
import static com.lanbelor.hl7v3.ws.common.V3Message.parameter;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.V3Message;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;

public class PixV3Consumer {

  public static final String ITI44 = "urn:hl7-org:v3:PRPA_IN201301UV02";
  public static final String ITI45 = "urn:hl7-org:v3:PRPA_IN201309UV02";

  private final WSE wse;
  private final Element[] assertions;
  private final STL stl;

  public PixV3Consumer(WSE wse, Element[] assertions, STL stl) {
    this.wse = wse;
    this.assertions = assertions;
    this.stl = stl;
  }

  /** the query for the patient's identifiers in the data sources (all domains when there are none) */
  public PRPAIN201309UV02 getIdentifiersQueryParse(II patientId, List<II> dataSources) {
    Element m = V3Message.create("PRPA_IN201309UV02");
    Element q = add(controlActProcess(m, "PRPA_TE201309UV02"), "queryByParameter");
    V3Message.ii(add(q, "queryId"), UUID.randomUUID().toString(), null);
    add(q, "statusCode").setAttribute("code", "new");
    add(q, "responsePriorityCode").setAttribute("code", "I");
    Element list = add(q, "parameterList");
    if (dataSources != null)
      for (II d : dataSources)
        parameter(list, "dataSource", d.getRoot(), null, "DataSource.id");
    parameter(list, "patientIdentifier", patientId.getRoot(), patientId.getExtension(), "Patient.id");
    return new PRPAIN201309UV02(m);
  }

  public PRPAIN201310UV02 getIdentifiersQuerySend(PRPAIN201309UV02 query) throws SException {
    return new PRPAIN201310UV02(PdqV3Consumer.send(wse, assertions, stl, query, ITI45));
  }

  /** the record added feed of the patient (the other arguments are not used) */
  public PRPAIN201301UV02 recordAddedParse(PRPAMT201301UV02Patient patient, Object provider, Object custodian, Object language) {
    Element m = V3Message.create("PRPA_IN201301UV02");
    patient.toXml(V3Message.subject1(controlActProcess(m, "PRPA_TE201301UV02")));
    return new PRPAIN201301UV02(m);
  }

  public MCCIIN000002UV01 recordAddedSend(PRPAIN201301UV02 feed) throws SException {
    return new MCCIIN000002UV01(PdqV3Consumer.send(wse, assertions, stl, feed, ITI44));
  }
}
