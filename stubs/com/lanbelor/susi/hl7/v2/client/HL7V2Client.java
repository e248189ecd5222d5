/* Stand-in for the host framework's HL7 v2 client (com.lanbelor.susi.hl7.v2): a config object with the attributes
 * "host" and "port" of an MLLP receiver; sends a message with HAPI and reads its acknowledgement. */
package com.lanbelor.susi.hl7.v2.client;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.translog.log.msg.STL;

public class HL7V2Client extends SusiResource {

  /** Sends the encoded (ER7) message and returns the acknowledgement; with checkAck an ACK other than AA or CA fails. */
  public Message send(STL stl, String encodedMessage, boolean checkAck) throws Exception {
    try (HapiContext ctx = new DefaultHapiContext()) {
      Message ack = ctx.newClient(getAttrValNotNull("host"), getAttrValInt("port", 2575), false).getInitiator()
          .sendAndReceive(ctx.getPipeParser().parse(encodedMessage));
      String code = new Terser(ack).get("/MSA-1");
      stl.info("HL7 v2 message sent to " + this + ", acknowledgement " + code);
      if (checkAck && !"AA".equals(code) && !"CA".equals(code))
        throw new Exception("HL7 v2 message refused by " + this + ": " + ack.encode());
      return ack;
    }
  }

  @Override
  public String toString() {
    return getAttrVal("host") + ":" + getAttrVal("port");
  }
}
