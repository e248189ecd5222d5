/* Stand-in for the maker's audit client API (com.lanbelor.audit.client); written from the callers. */
package com.lanbelor.audit.client;

/** A type-value pair of a participant object (RFC 3881 ParticipantObjectDetail; the value is Base64). */
public interface AuditParticipantObjectDetail {

  String getType();

  String getValue();
}
