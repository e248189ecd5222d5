/* Stand-in for the maker's code system names (com.lanbelor.codesystem.model); written from the callers. */
package com.lanbelor.codesystem.model;

/** Code systems of the configuration named by constant (the key of the code system, see SchemeSetAccess). */
public enum CSDefinition {
  /** DICOM codes: scheme sets AcquisitionModality and AnatomicRegion */
  DCMCodes
}
