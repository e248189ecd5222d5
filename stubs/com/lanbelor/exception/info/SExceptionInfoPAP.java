/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

/** Error infos of the policy administration (PAP) processing. */
public final class SExceptionInfoPAP {

  public static final SExceptionInfo InvalidConsent = error("PAP-5001", "The consent is invalid.");
  public static final SExceptionInfo InvalidPolicySetCount = error("PAP-5002", "The number of policy sets is invalid.");
  public static final SExceptionInfo InvalidXACMLPolicySet = error("PAP-5003", "The XACML policy set is invalid.");
  public static final SExceptionInfo MissingPolicySetId = error("PAP-5004", "The policy set ID is missing.");
  public static final SExceptionInfo UnableToAccessConfigEntry = error("PAP-5005", "Unable to access the configuration entry.");
  public static final SExceptionInfo UnableToReadXACMLElement = error("PAP-5006", "Unable to read the XACML element.");
  public static final SExceptionInfo UnexpectedError = error("PAP-5007", "An unexpected PAP error occurred.");

  private SExceptionInfoPAP() {
  }
}
