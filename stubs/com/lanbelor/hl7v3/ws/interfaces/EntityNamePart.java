/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.ws.interfaces;

public interface EntityNamePart {

  String getValue();
}
