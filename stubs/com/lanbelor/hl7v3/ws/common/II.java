/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.ws.common;

/** an HL7 v3 instance identifier */
public class II {

  private final String root;
  private final String extension;

  public II(String root, String extension) {
    this.root = root;
    this.extension = extension;
  }

  public String getRoot() {
    return root;
  }

  public String getExtension() {
    return extension;
  }

  @Override
  public String toString() {
    return extension + "^^^&" + root + "&ISO";
  }
}
