/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import com.lanbelor.translog.log.obj.STLLevel;

/**
 * Describes one kind of error: severity, stable code and a readable text. The holder classes
 * (SExceptionInfoXDS, SExceptionInfoSoap, ...) declare the known infos as constants.
 */
public class SExceptionInfo {

  public static final SExceptionInfo EncodingException = error("GEN-0001", "Unable to encode or decode the data.");
  public static final SExceptionInfo GenericProcessingException = error("GEN-0002", "The processing failed.");
  public static final SExceptionInfo MandatoryValueToResolveIsNull = error("GEN-0003", "A mandatory value to resolve is null.");
  public static final SExceptionInfo UnableToLoadHandlerExecutionClass = error("GEN-0004", "Unable to load the handler execution class.");
  public static final SExceptionInfo UnexpectedError = error("GEN-0005", "An unexpected error occurred.");
  public static final SExceptionInfo UnsupportedAction = error("GEN-0006", "The action is not supported.");
  public static final SExceptionInfo WSEIsNull = error("GEN-0007", "The web service endpoint (WSE) is null.");
  public static final SExceptionInfo WrongTransactionDataClassInstance = error("GEN-0008", "The transaction data is an instance of the wrong class.");

  private final STLLevel level;
  private final String code;
  private final String text;

  public SExceptionInfo(STLLevel level, String code, String text) {
    this.level = level;
    this.code = code;
    this.text = text;
  }

  public String getCode() {
    return code;
  }

  public STLLevel getLevel() {
    return level;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return code + ": " + text;
  }

  /** an ERROR info; the holder classes of this package make theirs with it */
  static SExceptionInfo error(String code, String text) {
    return new SExceptionInfoBase(STLLevel.ERROR, code, text);
  }
}
