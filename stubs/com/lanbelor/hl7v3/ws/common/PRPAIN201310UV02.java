/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.ws.common;

import org.w3c.dom.Element;

/** a get identifiers answer (ITI-45 PIX) */
public class PRPAIN201310UV02 extends V3Message {

  public PRPAIN201310UV02(Element root) {
    super(root);
  }
}
