/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3); written from the callers. The PDQ part is not working yet: its issue is to come. */
package com.lanbelor.hl7v3.ws.interfaces;

/** a patient of a PDQ V3 response */
public interface Patient {
}
