/* Stand-in for the maker's HL7 date/time helpers (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.hl7.datetime;

/** a value that is no valid HL7 date/time */
public class DataTypeException extends Exception {

  private static final long serialVersionUID = 1L;

  public DataTypeException(String message) {
    super(message);
  }
}
