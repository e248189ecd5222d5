/* Stand-in for the maker's HL7 XON (organization) value (com.lanbelor.generalpurpose.utils.hl7); written from the callers. */
package com.lanbelor.generalpurpose.utils.hl7;

/**
 * An HL7 v2 XON value, components separated by '^': 1 organization name, ..., 6 assigning authority, ..., 10
 * organization identifier. E.g. {@code Example Hospital^^^^^^^^^1.2.40.0.10.1.6.1.1.1.382}.
 */
public class XONObj {

  private final String xon;
  private final String[] components;

  public XONObj(String xon) {
    this.xon = xon;
    this.components = xon == null ? new String[0] : xon.split("\\^", -1);
  }

  /** Component n (1 based), "" if absent. */
  private String component(int n) {
    return n <= components.length ? components[n - 1].trim() : "";
  }

  /** The organization name (component 1), "" if absent. */
  private String getOrganizationName() {
    return component(1);
  }

  /** The organization identifier (component 10), "" if absent. */
  public String getOrganizationIdentifier() {
    return component(10);
  }

  /**
   * The organization id (component 10), or null if it is empty, or if the organization name (the display, component
   * 1) is empty and allowNullDisplay is false.
   */
  public String getOrgID(boolean allowNullDisplay) {
    String id = getOrganizationIdentifier();
    if (id.isEmpty())
      return null;
    if (!allowNullDisplay && getOrganizationName().isEmpty())
      return null;
    return id;
  }

  @Override
  public String toString() {
    return xon;
  }
}
