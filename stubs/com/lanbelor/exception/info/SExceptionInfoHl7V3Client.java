/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

/** Error infos of the HL7 V3 client processing. */
public final class SExceptionInfoHl7V3Client {

  public static final SExceptionInfo NOPixV3ClientConfigured = error("HL7C-4001", "No PIX V3 client is configured.");
  public static final SExceptionInfo NOPdqV3ClientConfigured = error("HL7C-4004", "No PDQ V3 client is configured.");
  public static final SExceptionInfo NOXcpdClientConfigured = error("HL7C-4005", "No XCPD client is configured.");
  public static final SExceptionInfo PatientNotFoundInPIX = error("HL7C-4002", "The patient was not found in the PIX manager.");
  public static final SExceptionInfo UnexpectedError = error("HL7C-4003", "An unexpected HL7 V3 client error occurred.");

  private SExceptionInfoHl7V3Client() {
  }
}
