/*
 * Stand-in for the HL7 v2 receivers the ORU^R01 notifications go to: HAPI's own MLLP server (HapiContext.newServer)
 * on a port, answering every message with an ACK and keeping it; the command-line start prints each message.
 */
package com.lanbelor.standin;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.protocol.ReceivingApplication;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Hl7v2ReceiverStandIn implements ReceivingApplication<Message> {

  /** the messages received, in order */
  public final List<Message> received = new CopyOnWriteArrayList<>();
  private final HL7Service server;
  private final boolean print;

  public Hl7v2ReceiverStandIn(int port, boolean print) {
    this.print = print;
    server = new DefaultHapiContext().newServer(port, false);
    server.registerApplication("*", "*", this);
  }

  public void start() throws InterruptedException {
    server.startAndWait();
  }

  public void stop() {
    server.stopAndWait();
  }

  @Override
  public Message processMessage(Message m, Map<String, Object> metadata) throws HL7Exception {
    received.add(m);
    if (print)
      System.out.println(m.encode().replace('\r', '\n'));
    try {
      // Every message is acknowledged as accepted, with the AA code that generateACK gives,
      // whatever its content. A real receiver may answer AE or AR.
      return m.generateACK();
    } catch (IOException e) {
      throw new HL7Exception(e);
    }
  }

  @Override
  public boolean canProcess(Message m) {
    return true;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 2575;
    new Hl7v2ReceiverStandIn(port, true).start();
    System.out.println("HL7 v2 receiver listening on 127.0.0.1:" + port);
  }
}
