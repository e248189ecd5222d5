/* Stand-in for the maker's ATNA audit client (com.lanbelor.atna.client); written from the callers. */
package com.lanbelor.atna.client.objects;

import com.lanbelor.audit.client.AuditParticipantObjectDetail;

public class AuditParticipantObjectDetailImpl implements AuditParticipantObjectDetail {

  private final String type;
  private final String value;

  /** @param value the detail, Base64 encoded */
  public AuditParticipantObjectDetailImpl(String type, String value) {
    this.type = type;
    this.value = value;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getValue() {
    return value;
  }
}
