/* Stand-in for the maker's HL7 patient identifier (com.lanbelor.generalpurpose): parses an HL7 CX value. */
package com.lanbelor.generalpurpose.utils.hl7;

public class PatIdImpl implements PatID {

  private final String id;
  private final String domain;
  private String homeCommId;

  /** From a CX value such as "123^^^&1.2.3&ISO". */
  public PatIdImpl(String cx) throws Exception {
    if (cx == null)
      throw new Exception("patient id is null");
    String[] comp = cx.split("\\^", -1);
    String[] auth = comp.length > 3 ? comp[3].split("&", -1) : new String[0];
    if (comp[0].isEmpty() || auth.length < 2 || auth[1].isEmpty())
      throw new Exception("'" + cx + "' is no CX id^^^&domain&ISO");
    this.id = comp[0];
    this.domain = auth[1];
  }

  /** From the id, its domain (OID) and the home community it was found in (null: none). */
  public PatIdImpl(String id, String domain, String homeCommId) {
    this.id = id;
    this.domain = domain;
    this.homeCommId = homeCommId;
  }

  @Override
  public String getHomeCommId() {
    return homeCommId;
  }

  /** the assigning authority (OID), as HL7 v3 II root */
  public String getRoot() {
    return domain;
  }

  /** the id, as HL7 v3 II extension */
  public String getExtension() {
    return id;
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public String getDomain() {
    return domain;
  }

  @Override
  public String getXdsCX() {
    return id + "^^^&" + domain + "&ISO";
  }

  /** the XDS patient id (CX) */
  public String createXdsPatId() {
    return getXdsCX();
  }

  @Override
  public String toString() {
    return getXdsCX();
  }
}
