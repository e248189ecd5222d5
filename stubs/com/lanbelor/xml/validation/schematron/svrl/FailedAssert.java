/* Stand-in for the maker's SVRL model (com.lanbelor.xml.validation.schematron.svrl); written from the callers. */
package com.lanbelor.xml.validation.schematron.svrl;

/** An svrl:failed-assert: the assert's role, the location (XPath) of the node it failed on, and its text. */
public class FailedAssert {

  private final String role;
  private final String location;
  private final String text;

  public FailedAssert(String role, String location, String text) {
    this.role = role;
    this.location = location;
    this.text = text;
  }

  public String getRole() {
    return role;
  }

  public String getLocation() {
    return location;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return role + " " + location + ": " + text;
  }
}
