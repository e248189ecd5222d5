/* Stand-in for the host framework's configuration error "item not found" (com.lanbelor.codesystem); written from the callers. */
package com.lanbelor.codesystem.exception;

public class CodeSystemItemNotFoundException extends CodeSystemException {

  private static final long serialVersionUID = 1L;

  public CodeSystemItemNotFoundException(String msg) {
    super(msg);
  }
}
