/* Stand-in for the host framework's configuration error "object not configured" (com.lanbelor.codesystem); written from the callers. */
package com.lanbelor.codesystem.exception;

public class CodeSystemNotExistsException extends CodeSystemException {

  private static final long serialVersionUID = 1L;

  public CodeSystemNotExistsException(String msg) {
    super(msg);
  }
}
