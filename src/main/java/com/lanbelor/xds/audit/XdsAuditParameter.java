package com.lanbelor.xds.audit;

/**
 * The audit values of one registry or repository request.
 */
public class XdsAuditParameter {

  public XdsAuditParameter(String sourceUserId, String humanRequestor, String destinationUserId, String patientId) {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }
}
