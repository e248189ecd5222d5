/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

/** Error infos of the HL7 V3 server processing. */
public final class SExceptionInfoHl7V3Server {

  public static final SExceptionInfo V3ProcessingFailed = error("HL7S-4501", "The HL7 V3 processing failed.");

  private SExceptionInfoHl7V3Server() {
  }
}
