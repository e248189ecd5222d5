/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. */
package com.lanbelor.hl7v3.ws.common;

import org.w3c.dom.Element;

/** an application acknowledgement */
public class MCCIIN000002UV01 extends V3Message {

  public MCCIIN000002UV01(Element root) {
    super(root);
  }
}
