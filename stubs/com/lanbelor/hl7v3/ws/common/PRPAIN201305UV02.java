/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.ws.common;

import org.w3c.dom.Element;

/** a find candidates query (ITI-47 PDQ, ITI-55 XCPD) */
public class PRPAIN201305UV02 extends V3Message {

  public PRPAIN201305UV02(Element root) {
    super(root);
  }
}
