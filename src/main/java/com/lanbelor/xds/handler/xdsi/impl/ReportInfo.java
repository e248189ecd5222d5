/*
 * Holds one instance of a retrieve as plain public fields, filled by the constructors. The SOP
 * class and the cache patient are set later and stay null until then, and toString prints
 * everything for the log.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.xds.parser.obj.XdsRetrieveItem;

/** One DICOM instance of a retrieve: its UIDs, SOP class, repository and community, and its patient in the cache. */
public class ReportInfo {

  public String styUID;
  public String seqUID;
  public String sopInstUID;
  public String sopClass;
  public String repuid;
  public String hcid;
  public ComputeDiff.PatientData patID;

  public ReportInfo(String styUID, String seqUID, String sopInstUID, String repuid, String hcid) {
    this.styUID = styUID;
    this.seqUID = seqUID;
    this.sopInstUID = sopInstUID;
    this.repuid = repuid;
    this.hcid = hcid;
  }

  /** the instance a retrieve request names */
  public ReportInfo(String styUID, String serUID, XdsRetrieveItem item) {
    // The item's document UID becomes the SOP instance UID, and its repository UID and community
    // ID fill repuid and hcid.
    this(styUID, serUID, item.docUid(), item.repoUid(), item.hcID());
  }

  public void setSopClass(String sopClass) {
    this.sopClass = sopClass;
  }

  public void setPatID(ComputeDiff.PatientData patID) {
    this.patID = patID;
  }

  @Override
  public String toString() {
    return "study [" + styUID + "] series [" + seqUID + "] instance [" + sopInstUID + "] class [" + sopClass + "] repository [" + repuid
        + "] community [" + hcid + "]" + (patID != null ? " patient" + patID : "");
  }
}
