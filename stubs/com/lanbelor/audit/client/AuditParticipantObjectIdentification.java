/* Stand-in for the maker's audit client API (com.lanbelor.audit.client); written from the callers. */
package com.lanbelor.audit.client;

import com.lanbelor.atna.client.objects.AuditCodeValueImpl;

import java.util.List;

/** An object an audit is about (RFC 3881 ParticipantObjectIdentification), e.g. a document. */
public interface AuditParticipantObjectIdentification {

  void setParticipantObjectID(String id);

  void setParticipantObjectIDTypeCode(AuditCodeValueImpl code);

  void addParticipantObjectDetail(AuditParticipantObjectDetail detail);

  String getParticipantObjectID();

  AuditCodeValueImpl getParticipantObjectIDTypeCode();

  List<AuditParticipantObjectDetail> getParticipantObjectDetails();
}
