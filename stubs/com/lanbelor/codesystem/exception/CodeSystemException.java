/* Stand-in for the host framework's configuration error (com.lanbelor.codesystem); written from the callers. */
package com.lanbelor.codesystem.exception;

public class CodeSystemException extends Exception {

  private static final long serialVersionUID = 1L;

  public CodeSystemException(String msg) {
    super(msg);
  }

  public CodeSystemException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
