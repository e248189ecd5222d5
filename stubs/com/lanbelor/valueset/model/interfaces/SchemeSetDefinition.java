/* Stand-in for the maker's scheme set names (com.lanbelor.valueset); written from the callers. */
package com.lanbelor.valueset.model.interfaces;

/** The scheme sets of a code system; the constant's name is the key of the scheme set in the configuration. */
public enum SchemeSetDefinition {
  AcquisitionModality,
  AnatomicRegion,
  ClassCodes,
  ConfidentialityCode,
  ContentTypeCodes,
  EventCodes,
  FormatCodes,
  HealthcareFacilityTypeCode,
  MimeTypes,
  PracticeSettingCode,
  TypeCodes
}
