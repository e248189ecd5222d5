/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.ws.common;

import org.w3c.dom.Element;

/** a patient registry record added (ITI-44 feed) */
public class PRPAIN201301UV02 extends V3Message {

  public PRPAIN201301UV02(Element root) {
    super(root);
  }
}
