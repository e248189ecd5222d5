/* Stand-in for the host framework's error model (com.lanbelor.exception); written from the callers in src/main/java. */
package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfo;

/**
 * Wraps an internal error so that only the external info is reported to the client; the internal
 * exception stays available as cause (and for the log).
 */
public class InternalExternalException extends SException {

  private static final long serialVersionUID = 1L;

  public InternalExternalException(SException internal, SExceptionInfo external) {
    super(external, null, internal != null ? internal.getLocation() : null, internal);
  }
}
