/* Stand-in for the maker's ATNA audit client (com.lanbelor.atna.client); written from the callers. */
package com.lanbelor.atna.client.objects;

import com.lanbelor.audit.client.AuditParticipantObjectDetail;
import com.lanbelor.audit.client.AuditParticipantObjectIdentification;

import java.util.ArrayList;
import java.util.List;

/** A document the audit is about (sent as ParticipantObjectTypeCode 2 "system object", role 3 "report"). */
public class AuditParticipantObjectIdentificationImpl implements AuditParticipantObjectIdentification {

  private String id;
  private AuditCodeValueImpl idTypeCode;
  private final List<AuditParticipantObjectDetail> details = new ArrayList<AuditParticipantObjectDetail>();

  public AuditParticipantObjectIdentificationImpl() {
  }

  @Override
  public void setParticipantObjectID(String id) {
    this.id = id;
  }

  @Override
  public void setParticipantObjectIDTypeCode(AuditCodeValueImpl code) {
    this.idTypeCode = code;
  }

  @Override
  public void addParticipantObjectDetail(AuditParticipantObjectDetail detail) {
    details.add(detail);
  }

  @Override
  public String getParticipantObjectID() {
    return id;
  }

  @Override
  public AuditCodeValueImpl getParticipantObjectIDTypeCode() {
    return idTypeCode;
  }

  @Override
  public List<AuditParticipantObjectDetail> getParticipantObjectDetails() {
    return details;
  }
}
