/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

/** Error infos of the security token service (STS) processing. */
public final class SExceptionInfoSTS {

  public static final SExceptionInfo PatientIDIsNull = error("STS-7001", "The patient ID is null.");
  public static final SExceptionInfo STSMultiplePoliciesFoundInBPPC = error("STS-7002", "Multiple policies were found in the BPPC.");
  public static final SExceptionInfo STSNOPolicyFoundInBPPC = error("STS-7003", "No policy was found in the BPPC.");
  public static final SExceptionInfo UnableToAccessConfigEntry = error("STS-7004", "Unable to access the configuration entry.");
  public static final SExceptionInfo UnableToConvertPolicyByteDataToXML = error("STS-7005", "Unable to convert the policy byte data to XML.");
  public static final SExceptionInfo UnableToPerformThreadedProcessing = error("STS-7006", "Unable to perform the threaded processing.");
  public static final SExceptionInfo UnexpectedError = error("STS-7007", "An unexpected STS error occurred.");
  public static final SExceptionInfo WrongServiceClassInstance = error("STS-7008", "The service is an instance of the wrong class.");

  private SExceptionInfoSTS() {
  }
}
