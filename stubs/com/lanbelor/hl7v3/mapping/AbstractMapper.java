/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.mapping;

import java.util.Map;

public abstract class AbstractMapper {

  /** the default mapping of HL7 v2 administrative sex (table 0001) to HL7 v3 AdministrativeGender */
  public static Map<String, String> getDefaultMapperConfiguration() {
    return Map.of("M", "M", "F", "F", "O", "UN", "U", "UN", "A", "UN", "N", "UN");
  }
}
