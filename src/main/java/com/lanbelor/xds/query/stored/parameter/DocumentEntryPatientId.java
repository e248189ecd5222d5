package com.lanbelor.xds.query.stored.parameter;

/**
 * The patient id parameter of a stored query.
 */
public class DocumentEntryPatientId {

  public DocumentEntryPatientId(String patientIdCx) {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }
}
