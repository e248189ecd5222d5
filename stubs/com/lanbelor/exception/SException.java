/* Stand-in for the host framework's error model (com.lanbelor.exception); written from the callers in src/main/java. */
package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLException;

/**
 * The checked exception of the host: an error info (code, level, text) plus an optional detail
 * text, the location where it happened (handler / configuration path) and a cause.
 */
public class SException extends Exception {

  private static final long serialVersionUID = 1L;

  private final SExceptionInfo info;
  private final String text;
  private final String location;

  public SException(SExceptionInfo info, String text) {
    this(info, text, (String) null, null);
  }

  public SException(SExceptionInfo info, String text, Throwable cause) {
    this(info, text, null, cause);
  }

  public SException(SExceptionInfo info, String text, String location) {
    this(info, text, location, null);
  }

  public SException(SExceptionInfo info, String text, String location, Throwable cause) {
    super(cause);
    // An exception is mostly built on an error path; a missing info must not hide the error.
    this.info = info != null ? info : SExceptionInfo.UnexpectedError;
    this.text = text;
    this.location = location;
  }

  public SExceptionInfo getInfo() {
    return info;
  }

  /** The info this exception was created with (see InternalExternalException). */
  public SExceptionInfo getIntInfo() {
    return info;
  }

  /** The detail text, may be null. */
  public String getText() {
    return text;
  }

  /** Where the error happened, may be null. */
  public String getLocation() {
    return location;
  }

  /** true: the handler's error call back is not run for this exception (the stand-in host runs none). */
  public void suppressErrorCallBack(boolean suppress) {
  }

  @Override
  public String getMessage() {
    SExceptionInfo i = getInfo();
    return i.getCode() + " " + i.getText()
        + (text != null ? " [" + text + "]" : "")
        + (location != null ? " at " + location : "");
  }

  /** Writes the exception (code, text, location, cause) to the log at the level of its info. */
  public void log(STL stl) {
    if (stl != null) {
      stl.addException(getInfo().getLevel(), new STLException(getCause(), getMessage()));
    }
  }
}
