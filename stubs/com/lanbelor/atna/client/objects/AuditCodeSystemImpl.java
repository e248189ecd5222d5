/* Stand-in for the maker's ATNA audit client (com.lanbelor.atna.client); written from the callers. */
package com.lanbelor.atna.client.objects;

/** The code system of an audit code: its id and name. */
public class AuditCodeSystemImpl {

  private final String id;
  private final String name;

  public AuditCodeSystemImpl(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
