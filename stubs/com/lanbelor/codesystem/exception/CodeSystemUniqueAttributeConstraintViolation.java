/* Stand-in for the host framework's configuration error "mutually exclusive settings" (com.lanbelor.codesystem); written from the callers. */
package com.lanbelor.codesystem.exception;

public class CodeSystemUniqueAttributeConstraintViolation extends CodeSystemException {

  private static final long serialVersionUID = 1L;

  public CodeSystemUniqueAttributeConstraintViolation(String msg) {
    super(msg);
  }
}
