/* Stand-in for the maker's ATNA audit client (com.lanbelor.atna.client); written from the callers. */
package com.lanbelor.atna.client.objects;

import org.w3c.dom.Element;

/** A coded value of an audit message (code, display name, original text, code system). */
public class AuditCodeValueImpl {

  private final String code;
  private final String displayName;
  private final String originalText;
  private final AuditCodeSystemImpl codeSystem;

  public AuditCodeValueImpl(String code, String displayName, String originalText, AuditCodeSystemImpl codeSystem) {
    this.code = code;
    this.displayName = displayName;
    this.originalText = originalText;
    this.codeSystem = codeSystem;
  }

  /** Sets the DICOM audit code attributes on e; an empty original text is given the display name. */
  void writeTo(Element e) {
    e.setAttribute("csd-code", code);
    e.setAttribute("codeSystemName", codeSystem != null ? codeSystem.getName() : "");
    if (displayName != null)
      e.setAttribute("displayName", displayName);
    e.setAttribute("originalText", originalText != null && !originalText.isEmpty() ? originalText : displayName);
  }
}
