/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.mapping;

/** an HL7 v2 value that has no HL7 v3 form */
public class MappingException extends Exception {

  private static final long serialVersionUID = 1L;

  public MappingException(String message) {
    super(message);
  }
}
