/*
 * Gives an instance being imported into the cache the study UID as its patient ID, with no issuer.
 * The attributes up to the study UID come from the manipulator and are changed in place, after the
 * old ID^^^issuer pair has been logged.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.susi.soap.MyMimeBodyPartInputStream;
import com.lanbelor.translog.log.msg.STL;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * The patient of an instance in the cache: its patient id becomes the study UID, without an issuer, so that each
 * imported study stands for itself (the original id is kept among the other patient ids).
 */
public class PatientIdentification {

  public void changePatientID2StyUIDandIssuser2Null(DicomInstanceManibulator manibulator, MyMimeBodyPartInputStream mimebin, String styUID, STL stl) {
    Attributes a = manibulator.getDicomAttributesTillStyUID(mimebin, stl);
    stl.debug("patient id " + a.getString(Tag.PatientID) + "^^^" + a.getString(Tag.IssuerOfPatientID) + " -> " + styUID);
    a.setString(Tag.PatientID, VR.LO, styUID);
    a.remove(Tag.IssuerOfPatientID);
  }
}
