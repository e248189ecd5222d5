/* Stand-in for the maker's HL7 patient identifier (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.hl7;

public interface PatID {

  /** the identifier as XDS CX: id^^^&domain&ISO */
  String getXdsCX() throws Exception;

  /** the id within its domain */
  String getID();

  /** the home community id the identifier was found in (XCPD), or null */
  String getHomeCommId();

  /** the assigning authority's universal id (OID) */
  String getDomain();
}
