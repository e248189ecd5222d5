/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

/** Error infos of the WS-Security processing. */
public final class SExceptionInfoWSSE {

  public static final SExceptionInfo NOAssertionAvailableToValidate = error("WSSE-8001", "No assertion is available to validate.");
  public static final SExceptionInfo SAMLAssertionContainerIsNull = error("WSSE-8002", "The SAML assertion container is null.");
  public static final SExceptionInfo WSSE_InvalidSecurity = error("WSSE-8003", "The security header is invalid.");

  private SExceptionInfoWSSE() {
  }
}
