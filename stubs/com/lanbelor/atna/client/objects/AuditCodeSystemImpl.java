/* Stand-in for the maker's ATNA audit client (com.lanbelor.atna.client); written from the callers. */
package com.lanbelor.atna.client.objects;

/** The code system of an audit code. The DICOM audit message names a code system only, so the id is not sent. */
public class AuditCodeSystemImpl {

  private final String name;

  public AuditCodeSystemImpl(String id, String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
