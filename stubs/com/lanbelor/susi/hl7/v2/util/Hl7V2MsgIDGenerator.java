/* Stand-in for the host framework's HL7 v2 helpers (com.lanbelor.susi.hl7.v2); written from the callers. */
package com.lanbelor.susi.hl7.v2.util;

import java.util.concurrent.atomic.AtomicLong;

/** message control ids (MSH-10), unique within the process: the start time and a counter */
public final class Hl7V2MsgIDGenerator {

  private static final Hl7V2MsgIDGenerator INSTANCE = new Hl7V2MsgIDGenerator();
  private final long start = System.currentTimeMillis();
  private final AtomicLong next = new AtomicLong();

  public static Hl7V2MsgIDGenerator instance() {
    return INSTANCE;
  }

  public String createNewMsgID() {
    return start + "." + next.incrementAndGet();
  }
}
