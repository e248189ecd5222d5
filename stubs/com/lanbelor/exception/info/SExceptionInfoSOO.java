/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

/** Error infos of the SOO processing. */
public final class SExceptionInfoSOO {

  public static final SExceptionInfo EncounterIDNotFound = error("SOO-6001", "The encounter ID was not found.");
  public static final SExceptionInfo InternlServiceError = error("SOO-6002", "Internal service error.");
  public static final SExceptionInfo SOOValueValitationException = error("SOO-6003", "The SOO value validation failed.");

  private SExceptionInfoSOO() {
  }
}
